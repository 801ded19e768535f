/*
 * Supplies the currently connected devices, either as device objects or as names.
 */
package com.britevio.f2fpoker.communication.interfaces;

import java.util.List;

public interface IConnectedDeviceProvider {
	public List<IDevice> getConnectedDevices();
	public List<String> getConnectedDeviceNames();
}
