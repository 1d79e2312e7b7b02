package com.service.manager.tunnel.proxy;

/**
 * Sends the payload to the SSH server's own host:port, then SSH.
 */
public class Direct extends HttpCustom {

    public Direct(String payload, String host, int port) {
        super(host, port, payload);
    }
}
