/*
 * Wraps one trilead SSH connection to the server. createConnection builds it, addProxy and
 * addConnectionMonitor configure it, then connect and authenticate open it, and
 * createDynamicPortForwarder opens a local SOCKS forwarder over it. The instance is also its own
 * host key verifier: it reports each key's hex fingerprint through an optional callback and
 * accepts the key. Each method that dereferences the connection needs createConnection to have run
 * first, and close releases both the connection and the forwarder.
 */
package com.service.manager;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.io.IOException;
import java.util.Objects;

public class SSHManager implements ServerHostKeyVerifier {

    // Constants
    private static final String AUTH_PASSWORD = "password";
    // Vars
    public String hostname, username, password, proxy_hostname;
    public int port, proxy_port;
    // Objects
    private Connection connection;
    private DynamicPortForwarder dynamicPortForwarder;
    private OnFingerPrint onFingerPrint;

    public SSHManager(String hostname, int port, String proxy_hostname, int proxy_port, String username, String password) {
        this.hostname = hostname;
        this.port = port;
        this.proxy_hostname = proxy_hostname;
        this.proxy_port = proxy_port;
        this.username = username;
        this.password = password;
    }

    /**
     * void => create Connection to SSH server
     */
    public void createConnection() {
        // Closing first means a repeated call drops the previous connection and forwarder instead
        // of leaving them open.
        if (this.connection != null) close();
        this.connection = new Connection(hostname, port);
    }

    /**
     * bolean => returns connect(true) or(false) ssh connection
     */
    public boolean connect() {
        Objects.requireNonNull(this.connection, "connection");
        try {
            // Passes this instance as the host key verifier, with a 10000 ms connect timeout and a
            // 20000 ms key exchange timeout. Any failure, a timeout included, becomes false.
            this.connection.connect(this, 10000, 20000);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * bolean => returns boolean accepted(true) or rejected(false) authentication
     */
    public boolean authenticate() throws IOException {
        Objects.requireNonNull(this.connection, "connection");
        // Asks the server which methods it offers this user, so a server without password login
        // yields false and the password is never sent.
        if (!this.connection.isAuthMethodAvailable(this.username, AUTH_PASSWORD)) {
            return false;
        }
        return this.connection.authenticateWithPassword(this.username, this.password);
    }

    /**
     * void => add tunnel to connection
     */
    public void addProxy(SSHProxyManager sshProxyManager) {
        Objects.requireNonNull(this.connection, "connection");
        this.connection.setProxyData(sshProxyManager.getProxy());
    }

    public boolean createDynamicPortForwarder(int localPort, int localMaxPort) {
        Objects.requireNonNull(this.connection, "connection");
        try {
            // Only localPort is used. An IOException, such as the port being already bound, is
            // reported as false.
            this.dynamicPortForwarder = connection.createDynamicPortForwarder(localPort);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * void => simple close thread
     */
    private void closeFromThread() {
        // This is the fallback close uses when closing directly throws. It retries on a new thread
        // and only prints a second failure.
        new Thread(() -> {
            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * void => close ssh connection and close dynamic port forwarder
     */
    public void close() {
        try {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (Exception e) {
            closeFromThread();
        }

        try {
            // This runs even when closing the connection failed, so the forwarder is released in
            // either case.
            if (this.dynamicPortForwarder != null) this.dynamicPortForwarder.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * void => register a monitor that is notified when the ssh connection is lost
     */
    public void addConnectionMonitor(ConnectionMonitor connectionMonitor) {
        // Does nothing while no connection exists, so callers must add the monitor again after
        // createConnection.
        if (this.connection != null) connection.addConnectionMonitor(connectionMonitor);
    }

    public void setOnFingerPrint(OnFingerPrint onFingerPrint) {
        this.onFingerPrint = onFingerPrint;
    }

    /**
     * boolean => server host key verifier
     */
    @Override
    public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) {
        String hexFingerprint = KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey);
        if (onFingerPrint != null) onFingerPrint.onFinger(hexFingerprint);
        // The key is accepted whatever its fingerprint; the callback only gets to see it.
        return true;
    }

    public interface OnFingerPrint {
        void onFinger(String hexFingerprint);
    }
}
