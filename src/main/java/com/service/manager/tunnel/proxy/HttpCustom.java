/*
 * Serves as the ProxyData that SSH opens its socket through. It connects to the front given in the
 * constructor, writes the payload and reads the reply head, then returns that same socket for SSH
 * to carry on over. Subclasses override createSocket to wrap the connection, as SSLProxy does with
 * TLS.
 */
package com.service.manager.tunnel.proxy;

import com.trilead.ssh2.ProxyData;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends the payload to the front (an HTTP proxy) and hands the socket on to SSH once it answers 2xx or 101.
 */
public class HttpCustom implements ProxyData {
    private final String proxyHost, payload;
    private final int proxyPort;

    public HttpCustom(String proxyHost, int proxyPort, String payload) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.payload = payload;
    }

    /**
     * Socket => plain connection to the front
     */
    protected Socket createSocket(String host, int port, int connectTimeout) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), connectTimeout);
        return socket;
    }

    @Override
    public Socket openConnection(String hostname, int port, int connectTimeout) throws IOException {
        // The hostname and port that SSH passes in are not used; the target is always
        // proxyHost:proxyPort.
        Socket socket = createSocket(proxyHost, proxyPort, connectTimeout);
        // A null payload sends nothing and reads no reply, so SSH starts directly on the raw
        // connection.
        if (payload == null) return socket;
        // ISO-8859-1 turns each char below 256 into exactly one byte.
        socket.getOutputStream().write(payload.getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().flush();
        // reply head, up to the empty line
        InputStream in = socket.getInputStream();
        StringBuilder head = new StringBuilder();
        // The head is read one byte at a time, so nothing after the blank line is consumed; those
        // bytes belong to SSH.
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) {
                socket.close();
                throw new IOException("front closed before replying");
            }
            head.append((char) c);
        }
        String statusLine = head.substring(0, head.indexOf("\r\n"));
        String[] status = statusLine.split(" ");
        // The check takes the second space-separated token. "HTTP/1.1 200 OK" and "HTTP/1.1 101
        // Switching Protocols" pass. "HTTP/1.1 403 Forbidden" closes the socket and throws with
        // the status line as the message.
        if (status.length < 2 || !(status[1].matches("2\\d\\d") || status[1].equals("101"))) {
            socket.close();
            throw new IOException(statusLine);
        }
        return socket;
    }
}
