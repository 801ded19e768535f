/*
 * Builds a Bluetooth poker device for each DeviceInfo, taking the device's name and MAC address
 * from it.
 */
package com.britevio.f2fpoker.communication;

import com.britevio.f2fpoker.communication.interfaces.IDevice;
import com.britevio.f2fpoker.communication.interfaces.IDeviceProducer;

public class BluetoothDeviceProducer implements IDeviceProducer {

    @Override
    public IDevice produce(DeviceInfo deviceInfo) {
        return new BluetoothPokerDevice(deviceInfo.getName(), deviceInfo.getMac());
    }
}
