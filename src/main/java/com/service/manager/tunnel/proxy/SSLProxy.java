/*
 * Wraps the plain connection that HttpCustom makes in TLS before the payload is written, so both
 * the payload and the SSH traffic travel inside the TLS session. A null or empty sni leaves the
 * server name unset; any other value is sent in the handshake.
 */
package com.service.manager.tunnel.proxy;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS with SNI to the front, then the payload. The front's certificate is taken as it is: SSH checks the host key.
 */
public class SSLProxy extends HttpCustom {
    private final String sni;

    public SSLProxy(String proxyHost, int proxyPort, String sni, String payload) {
        super(proxyHost, proxyPort, payload);
        this.sni = sni;
    }

    @Override
    protected Socket createSocket(String host, int port, int connectTimeout) throws IOException {
        Socket plain = super.createSocket(host, port, connectTimeout);
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
        } catch (GeneralSecurityException e) {
            // Setup errors are rethrown as IOException, so callers handle them the same way as
            // connection failures.
            throw new IOException(e);
        }
        // The TLS socket is layered over the connected plain socket. autoClose true means closing
        // the TLS socket also closes the plain one.
        SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(plain, host, port, true);
        if (sni != null && !sni.isEmpty()) {
            SSLParameters sslParameters = socket.getSSLParameters();
            // This replaces any server names the default parameters held with the single given
            // name.
            sslParameters.setServerNames(List.of(new SNIHostName(sni)));
            socket.setSSLParameters(sslParameters);
        }
        // The handshake runs here, so a TLS failure surfaces as an IOException before any payload
        // is written.
        socket.startHandshake();
        return socket;
    }
}
