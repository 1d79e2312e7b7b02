/*
 * Provides loopback servers for the tests. The first is an SSH server, built with Apache MINA
 * SSHD, that accepts only the fixed user and password and allows all port forwarding. The second
 * is Front, which sits between a client and a target port. Every server loop and connection runs
 * on a daemon thread made by thread(). That thread swallows any exception, so a failed connection
 * only ends its own thread, and the JVM can exit while these threads still run.
 */
package com.service;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Servers on loopback: an SSH server with a password, and a front standing in for an HTTP proxy or a TLS front.
 */
public class TestServers {
    public static final String USER = "user", PASSWORD = "secret";

    public static SshServer startSsh() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        // No port is set here; tests read the bound port back with getPort().
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((username, password, session) -> USER.equals(username) && PASSWORD.equals(password));
        // Forwarding must be allowed for the SOCKS check in VPNServiceTest, which opens a channel
        // through the SSH session.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        return sshd;
    }

    /**
     * Accepts (over TLS, noting the SNI, when tls), reads a request head and answers it with status (when status
     * is given), then pipes to the target port. What it saw goes to seen.
     */
    public static class Front {
        /**
         * The list is copy-on-write because handler threads append while the test thread reads.
         * Entries arrive in order: the SNI list first when tls is set, then the request head.
         */
        public final List<String> seen = new CopyOnWriteArrayList<>();
        public final int port;

        public Front(int targetPort, boolean tls, String status) throws Exception {
            // Port 0 takes a free port, with a backlog of 50, bound to loopback only.
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // The keystore is loaded for every Front but is used only when tls is set.
            keyStore.load(TestServers.class.getResourceAsStream("/front.p12"), PASSWORD.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            keyManagerFactory.init(keyStore, PASSWORD.toCharArray());
            // Passing null for the trust managers and the random source selects the platform
            // defaults.
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            port = server.getLocalPort();
            thread(() -> {
                while (true) {
                    Socket accepted = server.accept();
                    thread(() -> {
                        Socket client = accepted;
                        if (tls) {
                            // This overload creates a server-mode TLS socket; null means no bytes
                            // were read ahead of the handshake.
                            client = sslContext.getSocketFactory().createSocket(client, null, false);
                            // getSession completes the handshake, after which the requested SNI is
                            // recorded, e.g. [type=host_name (0), value=front.test].
                            seen.add(((ExtendedSSLSession) ((SSLSocket) client).getSession()).getRequestedServerNames().toString());
                        }
                        if (status != null) {
                            // The head is read byte by byte up to the blank line, so the SSH bytes
                            // that follow stay in the stream for the pipe.
                            StringBuilder head = new StringBuilder();
                            while (head.indexOf("\r\n\r\n") < 0) head.append((char) client.getInputStream().read());
                            seen.add(head.toString());
                            // The reply is only a status line and a blank line, e.g. HTTP/1.1 200
                            // OK, which HttpCustom reads as a complete head.
                            client.getOutputStream().write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes());
                        }
                        // Client and target are joined with one pipe per direction. Without a
                        // status, the client's bytes reach the target untouched.
                        Socket target = new Socket(InetAddress.getLoopbackAddress(), targetPort);
                        pipe(client.getInputStream(), target.getOutputStream());
                        pipe(target.getInputStream(), client.getOutputStream());
                    });
                }
            });
        }
    }

    /**
     * Copies until in reaches end of stream, then closes out so the far side also sees the end.
     */
    private static void pipe(InputStream in, OutputStream out) {
        thread(() -> {
            try (out) {
                in.transferTo(out);
            }
        });
    }

    /**
     * Runs task on a daemon thread and discards any exception it throws.
     */
    private static void thread(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private interface Task {
        void run() throws Exception;
    }
}
