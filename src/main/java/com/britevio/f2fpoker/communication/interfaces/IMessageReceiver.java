package com.britevio.f2fpoker.communication.interfaces;

import com.britevio.f2fpoker.communication.DeviceMessage;

/**
 * Interface for any class that wants to handle incoming messages
 */
public interface IMessageReceiver {
	
	/**
	 * Handles an incoming DeviceMessage
	 * @param message {@link DeviceMessage} that has been received
	 */
	void messageReceived(DeviceMessage message);
}
