package com.service.manager.tunnel.proxy;

/**
 * TLS with SNI to the SSH server's host:port, then SSH inside TLS; no payload.
 */
public class SSLDirect extends SSLProxy {

    public SSLDirect(String host, int port, String sni) {
        super(host, port, sni, null);
    }
}
