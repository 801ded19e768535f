/*
 * Represents one remote player's device, addressed by MAC, and sends messages to it over RFCOMM.
 * sendMessage pushes DeviceMessages onto the front of a deque. A lazily started
 * MessageSendingThread takes them from the back, opens the socket and object stream when needed,
 * writes each object, and waits for one OK byte. When a send fails, the thread fires a
 * lost-message event. getConnectionState probes with its own short-lived socket carrying a PING.
 * stop and forceDisconnect close the shared socket, which the sending thread reopens when the next
 * message comes.
 */
package com.britevio.f2fpoker.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.britevio.f2fpoker.communication.interfaces.IDevice;
import com.britevio.f2fpoker.core.Constants;
import com.britevio.f2fpoker.core.DependencyContainer;
import com.britevio.f2fpoker.core.MetaHelper;
import com.britevio.f2fpoker.core.Tuples;
import com.britevio.f2fpoker.core.interfaces.IEventManager;
import com.britevio.f2fpoker.core.interfaces.ILogManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingDeque;

public class BluetoothPokerDevice implements IDevice {

    /**
     * Transient fields are not serialized. The device is rebuilt from mac by createBtDevice when
     * it is needed.
     */
    private transient BluetoothDevice device;
    private transient BluetoothSocket socket;
    private ILogManager logger = DependencyContainer.getInstance().resolve(ILogManager.class);
    private String name;
    private String mac;
    private transient ObjectOutputStream out;
    private transient boolean disconnected;
    /**
     * Counts raw byte sends in progress; forceDisconnect waits briefly while it is above zero.
     */
    private int msgCount = 0;
    private transient MessageSendingThread msgThread;
    /**
     * Counts probe timeouts in a row that were still reported as connected; a successful probe
     * resets it to zero.
     */
    private int reconnectAttempts = 0;
    private boolean disconnectForced = false;
    private LinkedBlockingDeque<DeviceMessage> messageQueue = new LinkedBlockingDeque<>();
    int pingCount = 0;

    public BluetoothPokerDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    /**
     * Looks up the remote device by MAC on the default adapter. Callers invoke it only when device
     * is still null.
     */
    private void createBtDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(mac);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized void sendMessage(DeviceMessage msg) {
        logger.info("BtPokerDevice: Sending Message " + msg.getType() + " to " + name);
        try {
            if (msgThread == null) {
                logger.info("BtPokerDevice: No MessageSending Thread, creating one (" + name + ")");
                msgThread = new MessageSendingThread();
                msgThread.start();
            }
            // Put at the front and taken from the back, so order is first in, first out. Send A
            // then B: the deque is [B, A], and takeLast returns A first.
            messageQueue.putFirst(msg);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void sendMessage(byte[] msg) {
        msgCount++;

        try {
            if ((socket == null) || !socket.isConnected()) {
                if (device == null) {
                    createBtDevice();
                }
                socket = device.createInsecureRfcommSocketToServiceRecord(Constants.DEFAULT_UUID);
                socket.connect();
            }

            socket.getOutputStream().write(msg);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Decremented in finally, so a failed write still brings the in-flight count back
            // down.
            msgCount--;
        }

    }

    @Override
    public void sendBlockingMessage(DeviceMessage msg) {

    }

    @Override
    public synchronized ConnectionState getConnectionState() {
        boolean success = false;
        if (device == null) {
            createBtDevice();
        }
        BluetoothSocket s = null;
        try {
            s = device.createInsecureRfcommSocketToServiceRecord(Constants.DEFAULT_UUID);
            s.connect();
            // the listener acknowledges a message, so the probe sends one: a PING
            ObjectOutputStream probe = new ObjectOutputStream(s.getOutputStream());
            probe.writeObject(new DeviceMessage(MessageType.PING, null, null));
            probe.flush();
            // read returns one byte, or -1 when the stream ends. Anything other than the OK byte
            // counts as a bad answer.
            if (s.getInputStream().read() == Constants.OK_BYTE) {
                success = true;
                reconnectAttempts = 0;
            } else {
                logger.error("BtPokerDevice: Device " + getName() + " disconnected, the answer was incorrect");
            }
            s.close();
        } catch (IOException e) {
            try {
                if (s != null) {
                    s.close();
                }
            } catch (IOException e1) {
            }
            logger.error("BtPokerDevice: " + getName() + " disconnected, there was an exception. RC attempts: " + reconnectAttempts);
            // Only timeouts are tolerated. Starting from zero, each timeout reports CONNECTED and
            // adds one, up to MAX_RECONNECT_ATTEMPTS in a row. After that a timeout reports
            // DISCONNECTED. Any other IOException reports DISCONNECTED at once.
            if (e instanceof SocketTimeoutException && reconnectAttempts < Constants.MAX_RECONNECT_ATTEMPTS) {
                reconnectAttempts++;
                success = true;
            } else {
                success = false;
            }
        }

        return success ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public void stop() {
        if (msgThread != null) {
            msgThread.interrupt();
            msgThread = null;
        }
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
            if (msgCount > 0) {
                Thread.sleep(200);
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException | InterruptedException e) {
            logger.error("BtPokerDevice: " + MetaHelper.getExceptionText(e));
        }
        socket = null;
        disconnectForced = true;
    }

    @Override
    public boolean disconnectForced() {
        return disconnectForced;
    }

    private class MessageSendingThread extends Thread {

        private boolean stopped = false;
        /**
         * True from the moment a message is taken until its send attempt has finished.
         */
        private boolean currentlySending = false;

        public boolean isSending() {
            return currentlySending;
        }

        @Override
        public void run() {
            logger.info("BtPokerDevice: Started Message sending Thread");
            while (!stopped) {
                boolean success = false;
                DeviceMessage msg = null;
                try {
                    // Blocks until a message is queued. An interrupt from stop makes this throw,
                    // and the generic catch below swallows it.
                    msg = messageQueue.takeLast();
                    currentlySending = true;
                    // A new socket needs a new ObjectOutputStream, because the stream header has
                    // to be the first thing sent on each connection.
                    if (socket == null || out == null || !socket.isConnected()) {
                        if (device == null) {
                            createBtDevice();
                        }
                        socket = device.createRfcommSocketToServiceRecord(Constants.DEFAULT_UUID);
                        socket.connect();
                        out = new ObjectOutputStream(socket.getOutputStream());
                        disconnectForced = false;
                    }
                    out.writeObject(msg);

                    out.flush();
                    // reset clears the stream's back-reference table. A message object sent again,
                    // possibly changed, then goes out in full and not as a reference to the
                    // earlier copy.
                    out.reset();
                    // Waits for the single OK byte that the listener's reader writes after it has
                    // read the object.
                    if (socket != null && socket.getInputStream().read() == Constants.OK_BYTE) {
                        success = true;
                    }
                } catch (IOException e) {
                    logger.error("BtPokerDevice: Caught Exception while sending Message: " + MetaHelper.getExceptionText(e));
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e1) {
                    }
                    // Nulling the socket makes the next message open a fresh connection and
                    // stream.
                    socket = null;
                } catch (Exception e) {
                }
                // msg stays null when takeLast was interrupted, so stopping the thread fires no
                // lost-message event.
                if (msg != null && !success) {
                    logger.error("BtPokerDevice: Lost Message " + msg.getType() + " to " + getName());
                    DependencyContainer.getInstance().resolve(IEventManager.class).fireEvent(Constants.EVENT_LOSTMESSAGE,
                        Tuples.tuple2(name, msg));
                }
                currentlySending = false;
            }
            logger.info("BtPokerDevice: Ending MessageSendingThread");
        }

        @Override
        public void interrupt() {
            stopped = true;
            super.interrupt();
        }
    }
}
