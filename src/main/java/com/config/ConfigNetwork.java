package com.config;

/**
 * Network settings of the tunnel.
 */
public class ConfigNetwork {
    private final boolean dns_forward = true;
    private final boolean udp_forward = true;
    // udpgw host, as seen from the SSH server
    private final String udp_resolver = "127.0.0.1";
    private final String[] dns_resolver = {"8.8.8.8", "8.8.4.4"};

    public boolean isDns_forward() {
        return dns_forward;
    }

    public boolean isUdp_forward() {
        return udp_forward;
    }

    public String getUdp_resolver() {
        return udp_resolver;
    }

    public String[] getDns_resolver() {
        return dns_resolver;
    }
}
