/*
 * Holds one connection profile, filled by Gson from JSON whose keys match the field names. Each
 * getter returns its field unchanged. A key missing from the JSON leaves its string null and its
 * port 0.
 */
package com.config.models;

/**
 * The connection profile; its field names are the JSON keys.
 */
public class Config {
    /**
     * These are the mode values the tests set in config_mode. SSHProxyManagerTest also passes the
     * string HTTP, which is none of these four.
     */
    public static final String SSH_DIRECT = "SSH_DIRECT";
    public static final String SSH_PROXY = "SSH_PROXY";
    public static final String SSL_DIRECT = "SSL_DIRECT";
    public static final String SSL_PROXY = "SSL_PROXY";

    /**
     * A string stays null when its key is absent from the JSON.
     */
    private String server_hostname, proxy_hostname, username, password, payload, sni, config_mode;
    private String primary_dns_server, secondary_dns_server;
    private int server_port, proxy_port, udp_port;

    public String getServer_hostname() {
        return server_hostname;
    }

    public int getServer_port() {
        return server_port;
    }

    public String getProxy_hostname() {
        return proxy_hostname;
    }

    public int getProxy_port() {
        return proxy_port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPayload() {
        return payload;
    }

    public String getSni() {
        return sni;
    }

    public String getConfig_mode() {
        return config_mode;
    }

    public int getUdp_port() {
        return udp_port;
    }

    public String getPrimary_dns_server() {
        return primary_dns_server;
    }

    public String getSecondary_dns_server() {
        return secondary_dns_server;
    }
}
