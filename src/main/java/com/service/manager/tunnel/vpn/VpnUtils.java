/*
 * Lists the DNS servers of the device's active network as text addresses.
 */
package com.service.manager.tunnel.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class VpnUtils {

    /**
     * List => DNS servers of the active network
     */
    public static List<String> getNetworkDnsServer(Context context) {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
        List<String> dnsServers = new ArrayList<>();
        // Null link properties give an empty list rather than null.
        if (linkProperties != null) {
            for (InetAddress address : linkProperties.getDnsServers()) dnsServers.add(address.getHostAddress());
        }
        return dnsServers;
    }
}
