/*
 * Holds how to reach one device (preferred connection modes, name, IP and MAC) in final fields of
 * a serializable value, with a fallback to the default connection mode when no modes were given.
 */
package com.britevio.f2fpoker.communication;

import com.britevio.f2fpoker.core.Constants;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * How to reach a device. Without preferred connection modes the default mode is used.
 */
public class DeviceInfo implements Serializable {

    private final List<ConnectionMode> preferredModes;
    private final String name;
    private final String ip;
    private final String mac;

    public DeviceInfo(List<ConnectionMode> preferredModes, String name, String ip, String mac) {
        this.preferredModes = preferredModes;
        this.name = name;
        this.ip = ip;
        this.mac = mac;
    }

    public List<ConnectionMode> getPreferredConnectionModes() {
        // A null list and an empty list both give a one-element list of
        // Constants.DEFAULT_CONNECTION_MODE, so callers get at least one mode to try.
        if (preferredModes == null || preferredModes.isEmpty())
            return Collections.singletonList(Constants.DEFAULT_CONNECTION_MODE);
        return preferredModes;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }
}
