/*
 * Factory that builds an IDevice from a DeviceInfo description.
 */
package com.britevio.f2fpoker.communication.interfaces;

import com.britevio.f2fpoker.communication.DeviceInfo;

public interface IDeviceProducer {
	IDevice produce(DeviceInfo info);
}
