/*
 * Link states; BluetoothPokerDevice's probe reports only CONNECTED or DISCONNECTED.
 */
package com.britevio.f2fpoker.communication;

public enum ConnectionState {
    CONNECTED, RECONNECTED, DISCONNECTED, UNAVAILABLE
}
