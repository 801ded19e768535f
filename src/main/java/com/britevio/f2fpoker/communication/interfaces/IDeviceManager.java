/*
 * Joins message receiving, save/restore and connected-device listing with control over a set of
 * devices addressed by name. It can create a server device from DeviceInfo, send to one device or
 * broadcast, and send and wait for a result object with an optional timeout in milliseconds. It
 * can also release pending requests, and stop, remove, terminate or restart connections.
 */
package com.britevio.f2fpoker.communication.interfaces;

import com.britevio.f2fpoker.communication.DeviceInfo;
import com.britevio.f2fpoker.communication.DeviceMessage;
import com.britevio.f2fpoker.core.interfaces.IRestorable;

public interface IDeviceManager extends IMessageReceiver, IRestorable, IConnectedDeviceProvider {

	boolean allDevicesConnected();

	void terminateConnections();

	void restartConnections();

	boolean createServerDevice(DeviceInfo deviceInfo);

	String getServername();

	boolean broadcastMessage(DeviceMessage message);

	String getCurrentDeviceName();

	void setCurrentDeviceName(String deviceName);

	void sendMessage(String deviceName, DeviceMessage message);

	Object sendMessageForResult(String deviceName, DeviceMessage message);

	Object sendMessageForResult(String deviceName, DeviceMessage message, long timeoutInMilliseconds);

	void releaseAllCurrentRequests();

	void stopDevice(String deviceName);

	void removeDevice(String deviceName);

	void removeDevices();

}
