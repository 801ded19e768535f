/*
 * Accepts TCP connections on a fixed server port, reads serialized DeviceMessage objects from each
 * one, answers each with an OK byte and hands it to every registered receiver. startListening
 * takes a high-performance Wi-Fi lock and starts an accept-loop thread. Each accepted socket gets
 * its own ClientSocketThread, kept in a synchronized list. stopListening clears the flag, releases
 * the lock, closes every client socket and then the server socket, which makes the blocked accept
 * throw and ends the loop. Each message reaches the receivers on its own new thread, so the order
 * in which messages are handled is not fixed.
 */
package com.britevio.f2fpoker.communication;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.britevio.f2fpoker.communication.interfaces.IConnectedDeviceProvider;
import com.britevio.f2fpoker.communication.interfaces.IMessageManager;
import com.britevio.f2fpoker.communication.interfaces.IMessageReceiver;
import com.britevio.f2fpoker.core.Constants;
import com.britevio.f2fpoker.core.DependencyContainer;
import com.britevio.f2fpoker.core.MetaHelper;
import com.britevio.f2fpoker.core.interfaces.ILogManager;
import com.britevio.f2fpoker.core.interfaces.IPersistenceManager;
import com.britevio.f2fpoker.core.interfaces.IRestorable;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class WifiMessageManager implements IMessageManager, IRestorable {

	/**
	 * Static and shared by every manager instance: it is raised when each ClientSocketThread is
	 * built and lowered when its run ends.
	 */
	private static int clientThreadCounter = 0;
	
	private ILogManager logger = DependencyContainer.getInstance().resolve(ILogManager.class);
	private Vector<IMessageReceiver> receivers = new Vector<IMessageReceiver>();
	/**
	 * Synchronized because the accept thread adds to it, client threads remove themselves from it,
	 * and stopListening walks it while holding its lock.
	 */
	private List<ClientSocketThread> clientThreads = Collections.synchronizedList(new LinkedList<ClientSocketThread>());
	
	private List<String> clientIPs = new ArrayList<String>();
	private IConnectedDeviceProvider connectedDeviceProvider;
	/**
	 * Blocks startListening from starting a second accept loop; it is set to true on the accept
	 * thread itself.
	 */
	private boolean listening;	
	/**
	 * Volatile because it is assigned on the accept thread but closed from whichever thread calls
	 * stopListening.
	 */
	private volatile ServerSocket socket;
	// Kept so that stopListening releases the same lock that startListening acquired
	private WifiManager.WifiLock wifiLock;
	
	public WifiMessageManager(ILogManager logger){
		this.logger = logger;
	}
	
	public void registerReceiver(IMessageReceiver receiver) {
		if(!receivers.contains(receiver))
			receivers.add(receiver);
	}

	public void unregisterReceiver(IMessageReceiver receiver) {
		if(receivers.contains(receiver))
			receivers.remove(receiver);
	}
	
	public void startListening() {
		
		if(!listening){
			
			WifiManager wifiManager = (WifiManager) DependencyContainer.getInstance().resolve(Context.class).getSystemService(Context.WIFI_SERVICE);

			// Created once and reused, so repeated start/stop cycles acquire and release the same
			// lock.
			if(wifiLock == null)
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WifiMessageManagerLock");
			
            // Android Wi-Fi locks are reference-counted by default, so this check keeps at most
            // one hold, which a single release in stopListening undoes.
            if(!wifiLock.isHeld())
            	wifiLock.acquire();
			
			Thread mainListeningThread = new Thread(new Runnable(){public void run(){
				try {
					listening = true;
					socket = new ServerSocket(Constants.SERVER_PORT);
					while(listening) {
						
						// Blocks until a client connects; closing the server socket in
						// stopListening makes this throw, and that exception is logged as an
						// error.
						Socket s = socket.accept();
						logger.info("WifiMessageManager: creating new ClientSocketThread");
						ClientSocketThread clientThread = new ClientSocketThread(s);
						clientThreads.add(clientThread);
						clientThread.start();
				    }
				}catch(IOException e){
					logger.error("WifiMessageManager: " + MetaHelper.getExceptionText(e));
				}
			}});
			
			mainListeningThread.start();
		}
	}

	public void stopListening() {
		// Cleared first so the accept loop stops once its blocked call returns.
		listening = false;

	    if (wifiLock != null && wifiLock.isHeld())
	        wifiLock.release();
		
		synchronized(clientThreads){
			// Goes from the end because entries are removed during the loop; a client thread that
			// finishes waits on this list's lock, and its own remove then finds nothing.
			for(int i = clientThreads.size() -1 ; i >= 0; i--){
				ClientSocketThread clientThread = clientThreads.get(i);
				clientThread.stopListening();
				clientThreads.remove(clientThread);
			}
		}
		if(socket != null)
			try {
				socket.close();
			} catch (IOException e) {
				logger.error("WifiMessageManager: Error closing ServerSocket");
			}
	}
	
	/**
	 * Reads exactly one message, acknowledges it and closes the socket before notifying receivers
	 * on the calling thread.
	 */
	private void handleMessage(Socket s){
		try {
			ObjectInputStream in = new MessageInputStream(s.getInputStream());
			DeviceMessage msg = (DeviceMessage)in.readObject();
			s.getOutputStream().write(Constants.OK_BYTE);
			s.close();
			
			for(IMessageReceiver receiver : receivers)
				receiver.messageReceived(msg);

		} catch (StreamCorruptedException e) {
			logger.error("WifiMessageManager: " +MetaHelper.getExceptionText(e));
		} catch (IOException e) {
			logger.error("WifiMessageManager: " + MetaHelper.getExceptionText(e));
		} catch (ClassNotFoundException e) {
			logger.error("WifiMessageManager: " + MetaHelper.getExceptionText(e));
		}
	}
	
	private class ClientSocketThread extends Thread{
		private ObjectInputStream input;
		private Socket socket;
		/**
		 * Pre-increment, so with the counter at 0 the first thread gets number 1.
		 */
		private int instanceNumber = ++clientThreadCounter;
		boolean listening = true;
		private int msgCount = 0;
		
		public ClientSocketThread(Socket socket){
			this.socket = socket;
		}
		
		/**
		 * Closing the socket makes the readObject blocked in run throw, which ends that thread.
		 */
		public void stopListening(){
			if(socket != null)
				try {
					socket.close();
				} catch (IOException e) {
					logger.error("WifiMessageManager: " + MetaHelper.getExceptionText(e));
				}
		}
		
		public void run(){
			if(socket != null)
				try {
					input = new MessageInputStream(socket.getInputStream());
					// The loop ends only through an exception from readObject, such as
					// EOFException when the client closes, or a failure after stopListening closes
					// the socket.
					while(listening){
						final DeviceMessage msg = (DeviceMessage)input.readObject();
						logger.info("WifiMessageManager: Received Message " + msg.getType());
						// The acknowledgement is written before any receiver runs, so the sender
						// does not wait for message handling.
						socket.getOutputStream().write(Constants.OK_BYTE);
						// A new thread per message keeps a slow receiver from delaying the read of
						// the next message.
						new Thread(new Runnable(){public void run(){
							for(int i = 0; i < receivers.size(); i++)
								receivers.get(i).messageReceived(msg);
						}}).start();
					}
				} catch (IOException | ClassNotFoundException e) {
					if(e instanceof EOFException)
						logger.warning("WifiMessageManager: End of file. The socket was probably closed by the client device");
					else
						logger.error("WifiMessageManager: " + MetaHelper.getExceptionText(e));
				}

			// the connection is over: its socket is closed and the thread leaves the list
			stopListening();
			clientThreads.remove(this);
			// Balances the increment made when this thread was built.
			clientThreadCounter--;
		}
	};

	@Override
	public void unregisterAll() {
		// Removes by index from the end so that the indices still to be removed stay valid.
		for(int i = receivers.size() - 1; i >= 0; i--)
			receivers.remove(i);
	}
	
	private void createClientListeningThread(String ip) {
		
	}

	@Override
	public void registerConnectedDeviceProvider(IConnectedDeviceProvider connectedDeviceProvider) {
		this.connectedDeviceProvider = connectedDeviceProvider;
	}
	
	@Override
	public boolean save() {
		return false;
	}
	
	@Override
	public boolean restore() {
		return false;
	}
	
	@Override
	public void clean() {
		// Deletes whatever is stored under the message-manager client key in the persistence
		// manager.
		DependencyContainer.getInstance().resolve(IPersistenceManager.class).delete(Constants.KEY_PERSISTENCE_MSGMNGR_CLIENTS);
	}
}
