package com.britevio.f2fpoker.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class NetworkHelper {

    public enum CONNECTION_STATE {
        ENABLED, DISABLED
    }

    /**
     * This device's first non-loopback address of the wanted family, or an empty string if it has
     * none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        String text = address.getHostAddress();
                        // IPv6 addresses lose their zone suffix
                        return useIPv4 ? text : text.split("%")[0];
                    }
                }
            }
        } catch (SocketException e) {
            // no address
        }
        return "";
    }

    /**
     * The name of the Wi-Fi network without quotes, or whenNone when there is none.
     */
    public static String getSSID(Context context, String whenNone) {
        WifiManager wifiManager = wifiManager(context);
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.isEmpty() || ssid.equals(WifiManager.UNKNOWN_SSID))
            return whenNone;
        return ssid.replace("\"", "");
    }

    /**
     * The query of a URL (or a bare query) as a map of decoded values.
     */
    public static Map<String, String> splitQuery(String url) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        String query = url.contains("?") ? url.substring(url.indexOf('?') + 1) : url;
        for (String pair : query.split("&")) {
            int separator = pair.indexOf('=');
            if (separator < 0)
                continue;
            try {
                values.put(URLDecoder.decode(pair.substring(0, separator), "UTF-8"),
                        URLDecoder.decode(pair.substring(separator + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always there
            }
        }
        return values;
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static CONNECTION_STATE getWifiState(Context context) {
        WifiManager wifiManager = wifiManager(context);
        return wifiManager.isWifiEnabled() ? CONNECTION_STATE.ENABLED : CONNECTION_STATE.DISABLED;
    }

    /**
     * Whether the device's hotspot is on; the platform keeps this method hidden, so it is called
     * by name.
     */
    public static CONNECTION_STATE getWifiApState(Context context) {
        WifiManager wifiManager = wifiManager(context);
        try {
            Object enabled = wifiManager.getClass().getMethod("isWifiApEnabled").invoke(wifiManager);
            return Boolean.TRUE.equals(enabled) ? CONNECTION_STATE.ENABLED : CONNECTION_STATE.DISABLED;
        } catch (Exception e) {
            return CONNECTION_STATE.DISABLED;
        }
    }
}
