/*
 * Runs VPNService under Robolectric against the loopback SSH server, reached through an HTTP front
 * that answers 200 OK. Each test writes a profile through ConfigHelper, starts a RecordingService,
 * and watches three outputs: the settings queue filled on each establish call, the VpnStatus log
 * lines Robolectric captures, and whether the service stopped itself. The SSH server and front are
 * started once and shared by every test.
 */
package com.service;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import com.config.helper.ConfigHelper;
import com.service.TestServers.Front;
import com.service.manager.tunnel.vpn.TunnelVpnSettings;

import org.apache.sshd.server.SshServer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * VPNService as Android starts it, against an SSH server behind an HTTP front on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class VPNServiceTest {
    private static SshServer sshd;
    private static Front front;
    /**
     * Tests change this manager through its Robolectric shadow to remove the active network or set
     * its DNS servers.
     */
    private final ConnectivityManager connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);

    // the service, keeping the settings it receives
    public static class RecordingService extends VPNService {
        /**
         * The queue gets one entry per establish call, so a reconnect adds a second entry.
         */
        final BlockingQueue<TunnelVpnSettings> settings = new LinkedBlockingQueue<>();

        @Override
        protected void establish(TunnelVpnSettings tunnelVpnSettings) {
            // The real establish runs first, so the interface is still built as in the service.
            super.establish(tunnelVpnSettings);
            settings.add(tunnelVpnSettings);
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        sshd = TestServers.startSsh();
        // The front answers each request head with 200 OK and then pipes to the SSH server.
        front = new Front(sshd.getPort(), false, "200 OK");
    }

    private static ServiceController<RecordingService> start(String moreConfig) {
        // The tests rely on Gson accepting single quotes and keeping the later value of a repeated
        // key. That lets moreConfig, which begins with a comma, override password, config_mode,
        // ports or the proxy host.
        ConfigHelper.setConfigDefault(String.format("{'server_hostname':'127.0.0.1','server_port':%d,'proxy_hostname':'127.0.0.1','proxy_port':%d,'username':'%s',"
                + "'password':'%s','config_mode':'SSH_PROXY','udp_port':7300%s}", sshd.getPort(), front.port, TestServers.USER, TestServers.PASSWORD, moreConfig));
        // startCommand(0, 1) calls onStartCommand with flags 0 and startId 1. That call returns at
        // once while the manager runs on its own thread.
        return Robolectric.buildService(RecordingService.class).create().startCommand(0, 1);
    }

    private static TunnelVpnSettings settings(ServiceController<RecordingService> service) throws InterruptedException {
        // Waits up to 30 seconds for the next establish call and returns null on timeout.
        return service.get().settings.poll(30, TimeUnit.SECONDS);
    }

    private static String[] dnsServersFor(String moreConfig) throws InterruptedException {
        ServiceController<RecordingService> service = start(moreConfig);
        TunnelVpnSettings settings = settings(service);
        stop(service);
        assertEquals("127.0.0.1:7300", settings.udpgwServerAddress());
        return settings.dnsResolvers();
    }

    private static boolean logged(String text) {
        // Searches every line Robolectric captured under the VpnStatus tag, including state lines
        // written as "STATE: message".
        return ShadowLog.getLogsForTag("VpnStatus").stream().anyMatch(log -> log.msg.contains(text));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The flag is cleared first, because Thread.sleep on an interrupted thread throws at once.
        Thread.interrupted(); // VPNThreadManager.stopManager() interrupts its caller's thread
        // Polls every 100 ms for up to 300 tries, about 30 seconds, then asserts once more so a
        // timeout fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    // the SOCKS port 8888 carries a connection through SSH (to the SSH server, which greets first)
    private static void assertSocks() throws Exception {
        // The socket connects through the SOCKS proxy on local port 8888, which the tunnel serves.
        try (Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 8888)))) {
            socket.connect(new InetSocketAddress("127.0.0.1", sshd.getPort()));
            // The SSH server sends its version line first. Reading "SSH-" therefore shows that the
            // SOCKS connect crossed the tunnel and the server's bytes came back.
            assertEquals("SSH-", new String(socket.getInputStream().readNBytes(4)));
        }
    }

    private static void stop(ServiceController<RecordingService> service) throws InterruptedException {
        service.destroy();
        // A stop counts as done once STOPPING has been logged and the service has called stopSelf.
        await(() -> logged("STOPPING") && shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void startsTunnelThenStops() throws Exception {
        ServiceController<RecordingService> service = start("");
        assertEquals("127.0.0.1:8888", settings(service).socksServerAddress());
        // With no payload in the profile, the front sees a plain HTTP/1.0 CONNECT to the SSH
        // server's host and port.
        assertTrue(front.seen.contains("CONNECT 127.0.0.1:" + sshd.getPort() + " HTTP/1.0\r\n\r\n"));
        assertTrue(logged("Server fingerprint: ") && logged("Authentication successful"));
        assertSocks();
        stop(service);
    }

    @Test
    public void wrongPasswordStopsManager() throws Exception {
        start(",'password':'wrong'");
        // A wrong password is logged as AUTH_FAILED, and the manager goes to STOPPING.
        await(() -> logged("AUTH_FAILED") && logged("invalid") && logged("STOPPING"));
    }

    @Test
    public void reconnectsWhenServerDropsSession() throws Exception {
        ServiceController<RecordingService> service = start("");
        assertNotNull(settings(service));
        // Closing every server-side session drops the tunnel under the running service.
        sshd.getActiveSessions().forEach(session -> session.close(true));
        // A second establish call shows that the tunnel came back up.
        assertNotNull(settings(service));
        assertTrue(logged("RECONNECTING"));
        assertSocks();
        stop(service);
    }

    @Test
    public void unreachableServerIsRetriedThenStops() throws Exception {
        // Nothing listens on loopback port 1, so every connection attempt is refused.
        ServiceController<RecordingService> service = start(",'proxy_port':1");
        await(() -> logged("Could not establish the SSH connection") && logged("Reconnecting"));
        // Together with the final await's 30 seconds, this sleep allows about a minute for the
        // retries to run out.
        Thread.sleep(30000); // ten attempts, five seconds apart
        await(() -> logged("STOPPING") && shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void directModeStartsWhenProxyHostDoesNotResolve() throws Exception {
        // The proxy host carries a port and cannot resolve. In SSH_DIRECT mode the server address
        // is dialled, and here that is the front's port.
        ServiceController<RecordingService> service = start(",'config_mode':'SSH_DIRECT','server_port':" + front.port + ",'proxy_hostname':'127.0.0.1:8080'");
        assertNotNull(settings(service));
        stop(service);
    }

    @Test
    public void waitsForNetwork() throws Exception {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Without active network info, the manager logs WAIT and "No network" before any login
        // attempt.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        ServiceController<RecordingService> service = start("");
        await(() -> logged("WAIT") && logged("No network"));
        assertFalse(logged("Authenticating"));
        // Restoring the saved network lets the waiting manager go on to authenticate.
        shadowOf(connectivityManager).setActiveNetworkInfo(networkInfo);
        await(() -> logged("Authentication successful"));
        stop(service);
    }

    @Test
    public void dnsServersAndUdpgwReachService() throws Exception {
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName("192.0.2.53"));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);
        // When both DNS servers are given in the profile, both reach the service in order.
        assertArrayEquals(new String[]{"9.9.9.9", "1.1.1.1"}, dnsServersFor(",'primary_dns_server':'9.9.9.9','secondary_dns_server':'1.1.1.1'"));
        assertArrayEquals(new String[]{"192.0.2.53"}, dnsServersFor(",'primary_dns_server':'0.0.0.0','secondary_dns_server':''"));
        assertArrayEquals(new String[]{"8.8.8.8", "8.8.4.4"}, dnsServersFor(",'primary_dns_server':'9.9.9.9'"));
    }
}
