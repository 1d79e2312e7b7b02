/*
 * Turns the SSHManager's server and proxy addresses, plus a payload, SNI and mode string, into the
 * trilead ProxyData that routes the SSH connection. getProxy first builds the payload text, then
 * picks a ProxyData type by comparing the mode with four Config constants. A mode that matches
 * none of them falls back to a plain HTTP proxy.
 */
package com.service.manager;

import com.config.models.Config;
import com.service.manager.tunnel.TunnelUtils;
import com.service.manager.tunnel.proxy.Direct;
import com.service.manager.tunnel.proxy.HttpCustom;
import com.service.manager.tunnel.proxy.SSLDirect;
import com.service.manager.tunnel.proxy.SSLProxy;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.ProxyData;

public class SSHProxyManager {
    private final SSHManager sshManager;
    private final String payload, sni, configMode;

    public SSHProxyManager(SSHManager sshManager, String payload, String sni, String configMode) {
        this.sshManager = sshManager;
        this.payload = payload;
        this.sni = sni;
        this.configMode = configMode;
    }

    private String parsePayload() {
        String hostname = sshManager.hostname;
        int port = sshManager.port;
        // A null or empty payload falls back to a standard CONNECT request. For example, host h
        // with port 22 gives CONNECT h:22 HTTP/1.0 followed by a blank line.
        if (payload != null && !payload.isEmpty()) {
            return TunnelUtils.formatCustomPayload(hostname, port, payload);
        }
        // http connect
        return "CONNECT " + hostname + ":" + port + " HTTP/1.0\r\n\r\n";
    }

    public ProxyData getProxy() {
        String tempPayload = parsePayload();
        // configMode must not be null, or equals throws. The two direct modes target the SSH
        // server itself and the two proxy modes target the proxy host. SSLDirect receives no
        // payload.
        if (configMode.equals(Config.SSH_DIRECT)) {
            return new Direct(tempPayload, sshManager.hostname, sshManager.port);
        } else if (configMode.equals(Config.SSH_PROXY)) {
            return new HttpCustom(sshManager.proxy_hostname, sshManager.proxy_port, tempPayload);
        } else if (configMode.equals(Config.SSL_DIRECT)) {
            return new SSLDirect(sshManager.hostname, sshManager.port, this.sni);
        } else if (configMode.equals(Config.SSL_PROXY)) {
            return new SSLProxy(sshManager.proxy_hostname, sshManager.proxy_port, this.sni, tempPayload);
        } else {
            // HTTP proxy
            return new HTTPProxyData(sshManager.proxy_hostname, sshManager.proxy_port);
        }
    }
}
