/*
 * Builds a WifiDevice from a DeviceInfo's name and IP; DeviceManager uses it for peers whose first
 * usable connection mode is WIFI.
 */
package com.britevio.f2fpoker.communication;

import com.britevio.f2fpoker.communication.interfaces.IDevice;
import com.britevio.f2fpoker.communication.interfaces.IDeviceProducer;

public class WifiDeviceProducer implements IDeviceProducer {

	public IDevice produce(DeviceInfo info) {
		return new WifiDevice(info.getName(), info.getIp());
	}

}
