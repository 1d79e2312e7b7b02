package com.service.manager.tunnel.vpn;

/**
 * What the VPN interface is built from: the local SOCKS5 address, DNS and udpgw settings.
 */
public record TunnelVpnSettings(String socksServerAddress, boolean dnsForward, String[] dnsResolvers,
                                boolean transparentDns, String udpgwServerAddress, String[] proxyAddresses,
                                boolean allowBypass, boolean ipv6, String[] excludedApps, boolean debug) {
}
