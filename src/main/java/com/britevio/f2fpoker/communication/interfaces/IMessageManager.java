package com.britevio.f2fpoker.communication.interfaces;

public interface IMessageManager {
	
	/**
	 * Registers the given IMessageReceiver for any incoming messages
	 * Does nothing if already registered
	 * @param handler {@link IMessageReceiver} to register
	 */
	void registerReceiver(IMessageReceiver handler);
	
	/**
	 * Unregisters the given IMessageReceiver so that it no longer receives incoming messages
	 * Does nothing if not registered
	 * @param handler {@link IMessageReceiver} to unregister
	 */
	void unregisterReceiver(IMessageReceiver handler);
	
	/**
	 * Unregisters all IMessageReceivers so that they no longer receive incoming messages
	 */
	void unregisterAll();
	
	/**
	 * Allows for the listening for incoming messages							
	 */
	void startListening();
	
	/**
	 * Stops listening for incoming messages
	 */
	void stopListening();

	void registerConnectedDeviceProvider(IConnectedDeviceProvider deviceManager);
}
