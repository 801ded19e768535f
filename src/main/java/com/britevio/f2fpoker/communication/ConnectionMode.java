/*
 * Transport a connection uses: WiFi or Bluetooth.
 */
package com.britevio.f2fpoker.communication;

public enum ConnectionMode {
    WIFI, BLUETOOTH;
}
