/*
 * Checks each connection mode end to end, without Android. An SSHManager for the loopback SSH
 * server gets an SSHProxyManager for the mode and a Front that pipes on to the SSH server, then
 * connects and authenticates. What the front recorded, the SNI and the request head, shows what
 * each mode put on the wire.
 */
package com.service.manager;

import com.config.models.Config;
import com.service.TestServers;
import com.service.TestServers.Front;
import com.service.manager.tunnel.TunnelUtils;

import org.apache.sshd.server.SshServer;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.service.TestServers.PASSWORD;
import static com.service.TestServers.USER;
import static org.junit.Assert.*;

/**
 * Each connection mode carries an SSH session to the SSH server through a front on loopback.
 */
public class SSHProxyManagerTest {
    /**
     * This is the text the front records for the requested server name front.test.
     */
    private static final String SNI = "[type=host_name (0), value=front.test]";
    private static SshServer sshd;

    @BeforeClass
    public static void startSsh() throws Exception {
        sshd = TestServers.startSsh();
    }

    /**
     * boolean => connected and authenticated; in the direct modes the front stands at the SSH server's address
     */
    private static boolean connect(Front front, String mode, String payload) throws Exception {
        boolean direct = mode.endsWith("DIRECT");
        // In the direct modes the server port is the front's, so the front takes the SSH server's
        // place. In the other modes SSH targets the real server port and the front's port is
        // passed as the proxy.
        SSHManager sshManager = new SSHManager("127.0.0.1", direct ? front.port : sshd.getPort(), "127.0.0.1", front.port, USER, PASSWORD);
        sshManager.createConnection();
        // front.test is the SNI used by the TLS modes.
        sshManager.addProxy(new SSHProxyManager(sshManager, payload, "front.test", mode));
        // authenticate runs only if connect succeeds, since && short-circuits.
        boolean connected = sshManager.connect() && sshManager.authenticate();
        // The session is closed before returning, so no session carries over between tests.
        sshManager.close();
        return connected;
    }

    @Test
    public void sshDirectSendsPayloadToServerAddress() throws Exception {
        Front front = new Front(sshd.getPort(), false, "101 Switching Protocols");
        assertTrue(connect(front, Config.SSH_DIRECT, "GET / HTTP/1.1[crlf]Host: [host_port][crlf][crlf]"));
        // [host_port] became the front's address, which is the server address in this mode.
        assertEquals("GET / HTTP/1.1\r\nHost: 127.0.0.1:" + front.port + "\r\n\r\n", front.seen.get(0));
    }

    @Test
    public void sshProxySendsConnectWhenNoPayload() throws Exception {
        Front front = new Front(sshd.getPort(), false, "200 OK");
        assertTrue(connect(front, Config.SSH_PROXY, ""));
        // An empty payload leads the mode to send its own HTTP/1.0 CONNECT.
        assertEquals("CONNECT 127.0.0.1:" + sshd.getPort() + " HTTP/1.0\r\n\r\n", front.seen.get(0));
    }

    @Test
    public void sslDirectSendsSniOnly() throws Exception {
        Front front = new Front(sshd.getPort(), true, null);
        // A payload is given, but this front reads no head and SSH still succeeds, so nothing was
        // sent ahead of SSH.
        assertTrue(connect(front, Config.SSL_DIRECT, "unused[crlf][crlf]"));
        // The only entry is the SNI, because a front without a status records no head.
        assertEquals(SNI, front.seen.get(0));
    }

    @Test
    public void sslProxySendsSniThenPayload() throws Exception {
        Front front = new Front(sshd.getPort(), true, "200 Connection established");
        assertTrue(connect(front, Config.SSL_PROXY, "CONNECT [host]:[port] HTTP/1.1[crlf][crlf]"));
        assertEquals(SNI, front.seen.get(0));
        // The second entry is the payload, with [host] and [port] filled in with the real SSH
        // server's address, sent inside TLS after the SNI.
        assertEquals("CONNECT 127.0.0.1:" + sshd.getPort() + " HTTP/1.1\r\n\r\n", front.seen.get(1));
    }

    @Test
    public void otherModeIsHttpProxy() throws Exception {
        Front front = new Front(sshd.getPort(), false, "200 OK");
        // The mode string HTTP is none of the four constants; the front then sees a CONNECT in
        // place of the given payload.
        assertTrue(connect(front, "HTTP", "unused"));
        assertTrue(front.seen.get(0).startsWith("CONNECT 127.0.0.1:" + sshd.getPort() + " HTTP/1.0\r\n"));
    }

    @Test
    public void refusedReplyFailsConnect() throws Exception {
        // A 403 reply makes HttpCustom throw, so connect returns false.
        assertFalse(connect(new Front(sshd.getPort(), false, "403 Forbidden"), Config.SSH_PROXY, null));
    }

    @Test
    public void placeholdersAreReplaced() {
        // [host_port] becomes h:22, [host] becomes h, [port] becomes 22, and [crlf] becomes CR LF.
        assertEquals("h:22 h 22\r\n", TunnelUtils.formatCustomPayload("h", 22, "[host_port] [host] [port][crlf]"));
    }
}
