/*
 * Delivers messages to one peer over TCP at a stored IP address. DeviceMessage objects are queued
 * and drained by a background thread, which opens the socket lazily, writes one serialized object,
 * and waits for a one-byte acknowledgement. A message that fails is reported as a lost-message
 * event. Raw byte arrays are written directly on the caller's thread using the same socket field,
 * and connection health is probed over a separate ping port. The socket, stream, thread and logger
 * are transient, so a persisted copy keeps its name and address and builds a new sending thread on
 * its next send.
 */
package com.britevio.f2fpoker.communication;

import android.util.Log;

import com.britevio.f2fpoker.communication.interfaces.IDevice;
import com.britevio.f2fpoker.core.Constants;
import com.britevio.f2fpoker.core.DependencyContainer;
import com.britevio.f2fpoker.core.MetaHelper;
import com.britevio.f2fpoker.core.Tuples;
import com.britevio.f2fpoker.core.interfaces.IEventManager;
import com.britevio.f2fpoker.core.interfaces.ILogManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

public class WifiDevice implements IDevice {
	/**
	 * Counts raw byte sends in progress; forceDisconnect pauses briefly when it is non-zero.
	 */
	private int msgCount = 0;
	/**
	 * Consecutive ping timeouts tolerated so far; a correct ping answer resets it to 0.
	 */
	private int reconnectAttempts = 0;
	private boolean disconnectForced = false;
	/**
	 * Messages are put at the head and taken from the tail, which makes the deque first-in
	 * first-out. For example, putting A then B gives [B, A], and takeLast returns A first.
	 */
	private LinkedBlockingDeque<DeviceMessage> messageQueue = new LinkedBlockingDeque<DeviceMessage>();
	// the messages queued or being sent: a message taken from the queue counts until it is sent or lost
	private final AtomicInteger unsentMessages = new AtomicInteger();

	private String name;
	private String ip;
	private transient Socket socket;
	private transient ObjectOutputStream out;
	private transient MessageSendingThread msgThread;
	private transient boolean disconnected;
	private transient ILogManager logger;

	int pingCount = 0;

	public WifiDevice(String name, String ip) {
		this.name = name;
		this.ip = ip;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public synchronized void sendMessage(DeviceMessage msg) {
		getLogManager().info("WifiDevice: Sending Message " + msg.getType()+ " to " + name);
		try {
			// The thread is created on the first send and again after stop has cleared it.
			if (msgThread == null) {
				getLogManager().info("WifiDevice: No MessageSending Thread, creating one (" + name + ")");
				msgThread = new MessageSendingThread();
				msgThread.start();
			}
			// The count rises before the message is queued, so stop never sees zero while a
			// message is waiting.
			unsentMessages.incrementAndGet();
			messageQueue.putFirst(msg);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void sendMessage(byte[] msg) {
		// Both the connect and later reads use NETWORK_TIMEOUT, and the socket field is shared
		// with the sending thread.
		msgCount += 1;
		try {
			if (socket == null || socket.isClosed()) {
				socket = new Socket();
				socket.setSoTimeout(Constants.NETWORK_TIMEOUT);
				socket.connect(new InetSocketAddress(ip, Constants.SERVER_PORT), Constants.NETWORK_TIMEOUT);
			}

			socket.getOutputStream().write(msg);
		} catch (IOException e) {
			e.printStackTrace();
			// a socket that failed, connected or not, is dropped so that the next send connects anew
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e1) {
			}
			socket = null;
		} finally {
			msgCount -= 1;
		}
	}

	@Override
	public void sendBlockingMessage(DeviceMessage msg) {
	}

	@Override
	public synchronized ConnectionState getConnectionState() {
		boolean success;
		// Each probe uses a fresh socket on the ping port and expects a single byte equal to
		// OK_BYTE.
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(ip, Constants.SERVER_PORT_PING), Constants.NETWORK_TIMEOUT);
			s.setSoTimeout(Constants.NETWORK_TIMEOUT);

			// read returns -1 at end of stream, which does not match and counts as disconnected.
			if (s.getInputStream().read() == Constants.OK_BYTE) {
				success = true;
				reconnectAttempts = 0;
			} else {
				Log.e(Constants.APP_NAME, "Device " + getName() + " disconnected, the answer was incorrect");
				success = false;
			}
			s.close();
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException e1) {
			}
			Log.e(Constants.APP_NAME, "Device " + getName() + " disconnected, there was an exception. RC attempts: " + reconnectAttempts);
			// timeouts are tolerated a few times before the device counts as disconnected
			if (e instanceof SocketTimeoutException && reconnectAttempts < Constants.MAX_RECONNECT_ATTEMPTS) {
				reconnectAttempts++;
				success = true;
			} else
				success = false;
		}

		return success ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
	}

	public String getIp() {
		return this.ip;
	}

	@Override
	public void stop() {
		if (msgThread != null) {
			// messages already queued, such as a KICKED, go out before the thread stops
			long end = System.currentTimeMillis() + Constants.MESSAGE_RESULT_TIMEOUT;
			// Polls every 10 ms until every queued message is sent or lost, or the deadline
			// passes; an interrupt of the calling thread cuts the wait short.
			while (unsentMessages.get() > 0 && System.currentTimeMillis() < end) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
			// The overridden interrupt also sets the stop flag, so the loop exits even if the
			// interrupt lands outside takeLast.
			msgThread.interrupt();
			msgThread = null;
		}

		// Clearing the stream makes the next sending thread build a new one on a fresh socket.
		out = null;

		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		socket = null;

		disconnected = true;
	}

	public boolean isDisconnected() {
		return disconnected;
	}

	public void setDisconnected(boolean disconnected) {
		this.disconnected = disconnected;
	}

	@Override
	public void forceDisconnect() {
		try {
			// Gives an in-progress raw send a short pause before the socket is closed.
			if (msgCount > 0)
				Thread.sleep(200L);

			if (socket != null)
				socket.close();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		socket = null;
		// The sending thread clears this flag again when it opens a new connection.
		disconnectForced = true;
	}

	@Override
	public boolean disconnectForced() {
		return disconnectForced;
	}

	private ILogManager getLogManager() {
		if (logger == null) {
			logger = DependencyContainer.getInstance().resolve(ILogManager.class);
		}
		return logger;
	}


	private class MessageSendingThread extends Thread {
		private boolean stopped = false;
		private boolean currentlySending = false;

		public boolean isSending() {
			return currentlySending;
		}

		public void run() {
			getLogManager().info("WifiDevice: Started Message sending Thread");
			while (!stopped) {
				boolean success;

				DeviceMessage msg = null;
				try {
					// Blocks until a message arrives; an interrupt here leaves msg null, so the
					// generic catch reports no loss and the loop rechecks stopped.
					msg = messageQueue.takeLast();
					currentlySending = true;

					// A new connection is opened whenever the socket or stream is missing or the
					// socket is closed; this connect passes no timeout.
					if (socket == null || out == null || socket.isClosed())
					{
						socket = new Socket();
						socket.connect(new InetSocketAddress(ip, Constants.SERVER_PORT));
						out = new ObjectOutputStream(socket.getOutputStream());

						disconnectForced = false;
					}

					out.writeObject(msg);
					out.flush();
					// reset clears the stream's record of objects already written, so a message
					// object sent again is serialized in full with its current state instead of as
					// a back-reference.
					out.reset();

					// the receiver acknowledges each message with a single byte; a connection that
					// gives none is dropped like a failed one, so the next message opens a new one
					if (socket == null || socket.getInputStream().read() != Constants.OK_BYTE)
						throw new IOException("no acknowledgement");
					success = true;
				} catch (IOException e) {
					success = false;
					getLogManager().error("WifiDevice: Caught Exception while sending Message: " + MetaHelper.getExceptionText(e));
					try {
						if (socket != null)
							socket.close();
					} catch (IOException e1) {
					}
					socket = null;
				} catch (Exception e) {
					// other exceptions, mainly when something else interrupts the thread
					success = false;
				}

				// The event carries the device name and the message, so listeners know what failed
				// and to whom.
				if (msg != null && !success) {
					getLogManager().error("WifiDevice: Lost Message " + msg.getType() + " to " + name);

					DependencyContainer.getInstance().resolve(IEventManager.class)
							.fireEvent(Constants.EVENT_LOSTMESSAGE, Tuples.tuple2(name, msg));
				}

				// Decremented only when a message was actually taken, matching the increment in
				// sendMessage.
				if (msg != null)
					unsentMessages.decrementAndGet();
				currentlySending = false;
			}

			getLogManager().info("WifiDevice: Ending MessageSendingThread");
		}

		public void interrupt() {
			// The flag is set before the interrupt, so the loop ends even when the interrupt
			// arrives during a send.
			stopped = true;
			super.interrupt();
		}
	}
}
