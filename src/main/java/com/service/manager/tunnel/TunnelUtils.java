/*
 * Holds static helpers for the tunnel: one expands placeholders in a custom payload, and one
 * reports whether the device has a connected network.
 */
package com.service.manager.tunnel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class TunnelUtils {

    /**
     * String => payload with [host], [port], [host_port] and [crlf] replaced
     */
    public static String formatCustomPayload(String hostname, int port, String payload) {
        // Every occurrence of each placeholder is replaced. For example, host h, port 22 and
        // "[host_port] [host] [port][crlf]" give "h:22 h 22\r\n".
        return payload.replace("[host_port]", hostname + ":" + port)
                .replace("[host]", hostname)
                .replace("[port]", String.valueOf(port))
                .replace("[crlf]", "\r\n");
    }

    /**
     * boolean => true when the active network is connected
     */
    public static boolean isNetworkOnline(Context context) {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
