/*
 * Declares the operations on one remote device: sending a DeviceMessage (blocking or not) or raw
 * bytes, reading its connection state and name, and stopping or force-disconnecting it. It is
 * Serializable.
 */
package com.britevio.f2fpoker.communication.interfaces;

import com.britevio.f2fpoker.communication.ConnectionState;
import com.britevio.f2fpoker.communication.DeviceMessage;

import java.io.Serializable;

public interface IDevice extends Serializable{
	boolean disconnectForced();

	void sendBlockingMessage(DeviceMessage message);

	void sendMessage(DeviceMessage message);

	void forceDisconnect();

	ConnectionState getConnectionState();

	void sendMessage(byte[] data);

	void stop();

	String getName();
}
