/*
 * Runs one SSH VPN session on its own thread. run retries startManager, which connects and
 * authenticates through SSHManager, opens a local SOCKS forwarder and hands TunnelVpnSettings to
 * the OnEstablishConnection callback. run then waits on a one-shot latch until stopManager
 * releases it. Lost connections arrive through connectionLost, which either stops the session or
 * starts processReconnect on a daemon thread. The shared SSHState coordinates these threads:
 * STOPPING ends every retry loop and lets stopManager act only once.
 */
package com.service.manager;

import com.config.ConfigNetwork;
import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.logger.R;
import com.logger.VpnStatus;
import com.service.VPNService;
import com.service.manager.tunnel.TunnelUtils;
import com.service.manager.tunnel.vpn.TunnelVpnSettings;
import com.service.manager.tunnel.vpn.VpnUtils;
import com.trilead.ssh2.ConnectionMonitor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;

public class VPNThreadManager implements Runnable, ConnectionMonitor, SSHManager.OnFingerPrint {
    private final ConfigNetwork configNetwork;
    private final VPNService vpnService;

    // Objects
    private final CountDownLatch countDownLatch;
    private final SSHManager sshManager;
    public Config config;
    private OnEstablishConnection onEstablishConnection;
    private OnStopListener onStopListener;

    public VPNThreadManager(VPNService vpnService) {
        this.vpnService = vpnService;

        // load config
        this.config = ConfigHelper.getConfigDefault();
        // init SSH Manager
        String proxy_hostname = config.getProxy_hostname();
        int proxy_port = config.getProxy_port();
        String hostname = config.getServer_hostname();
        int port = config.getServer_port();
        String username = config.getUsername();
        String password = config.getPassword();
        sshManager = new SSHManager(hostname, port, proxy_hostname, proxy_port, username, password);
        // other
        countDownLatch = new CountDownLatch(1);
        configNetwork = new ConfigNetwork();
        // No connection exists yet, so this call has no effect. startManager adds the monitor
        // again after each createConnection.
        sshManager.addConnectionMonitor(this);
        sshManager.setOnFingerPrint(this);
    }

    /**
     * boolean => returns true (after waiting) when the network is offline
     */
    private boolean isNetworkOffline() {
        // Sleeps 5 s only when offline. Callers that loop on this poll every 5 seconds, and the
        // offline passes don't count as attempts.
        if (!TunnelUtils.isNetworkOnline(vpnService)) {
            VpnStatus.updateStateString("WAIT", vpnService.getString(R.string.state_wait));
            VpnStatus.logInfo(R.string.state_nonetwork);
            // Wait 5 seconds before checking again
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
            }
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        VpnStatus.updateStateString("CONNECTING", vpnService.getString(com.service.R.string.state_connecting));
        VpnStatus.logInfo(vpnService.getString(com.service.R.string.state_connecting));
        SSHState.setState(SSHState.State.STARTING);
        int i = 0;
        // Up to 10 connection attempts, 5 s apart. A stop request ends the loop before the next
        // attempt.
        while (i < 10 && !SSHState.getState().equals(SSHState.State.STOPPING)) {
            if (i > 0) VpnStatus.logInfo(vpnService.getString(R.string.state_reconnecting));
            // an offline network does not count as an attempt
            if (isNetworkOffline()) continue;
            if (startManager()) break; // startManager() returns true if the SSH tunnel is successfully established.
            // If a rejected password made startManager call stopManager on this thread, the thread
            // is already interrupted. The sleep then throws at once and the loop breaks.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
                break;
            }
            i++;
        }
        // i reaches 10 only when all ten attempts failed, since a break leaves it lower. Stopping
        // here also releases the latch and sets STOPPING, so the wait below is skipped.
        if (i == 10) stopManager();
        if (!SSHState.getState().equals(SSHState.State.STOPPING)) {
            // Waiting !!!
            try {
                countDownLatch.await(); // run() waits here until stopManager() counts down the latch.
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        }
        VpnStatus.updateStateString("STOPPING", vpnService.getString(R.string.state_stopping));
        VpnStatus.logInfo(vpnService.getString(R.string.state_stopping));
        if (onStopListener != null) onStopListener.onStop();
    }

    /**
     * boolean => start SSH connection
     */
    private boolean startManager() {
        /* ssh connection */
        this.sshManager.createConnection();
        // Must follow createConnection, because monitors belong to the connection object, which is
        // replaced on every attempt.
        this.sshManager.addConnectionMonitor(this);
        this.sshManager.addProxy(new SSHProxyManager(this.sshManager, this.config.getPayload(), this.config.getSni(), this.config.getConfig_mode()));

        // Connecting to SSH Server
        if (!sshManager.connect()) {
            VpnStatus.logError(vpnService.getString(com.service.R.string.not_establish_ssh));
            return false;
        }
        // Authentication
        VpnStatus.updateStateString("AUTH", vpnService.getString(com.service.R.string.state_auth));
        VpnStatus.logInfo(vpnService.getString(com.service.R.string.state_auth));
        try {
            if (!sshManager.authenticate()) {
                VpnStatus.updateStateString("AUTH_FAILED", vpnService.getString(com.service.R.string.auth_failed));
                VpnStatus.logInfo("<strong>" + vpnService.getString(com.service.R.string.username_password_invalid) + "</strong>");
                // A rejected password stops the session. This sets STOPPING, which ends the retry
                // loops in run and processReconnect.
                stopManager();
                return false;
            }
        } catch (Exception e) {
            VpnStatus.logInfo("<strong>" + vpnService.getString(com.service.R.string.auth_failed) + "</strong>");
            // An exception here returns false without stopping, so the calling loop tries again.
            return false;
        }
        VpnStatus.logInfo("<strong>" + vpnService.getString(com.service.R.string.state_auth_success) + "</strong>");
        // createDynamic Port Forwarder
        if (!sshManager.createDynamicPortForwarder(8888, 32)) return false;
        // run vpn
        startTunnelVpnService(8888); // local SOCKS port

        // Connected.
        SSHState.setState(SSHState.State.RUNNING);
        return true;
    }

    /**
     * void => stop SSH manager (state STOPPING)
     */
    public void stopManager() {
        // Makes stopping idempotent: only the first call, from any thread, closes the connection
        // and releases the latch.
        if (!SSHState.getState().equals(SSHState.State.STOPPING)) {
            SSHState.setState(SSHState.State.STOPPING);
            sshManager.close();
            countDownLatch.countDown();
            // Interrupts the calling thread, whichever it is, so its next sleep or wait ends at
            // once.
            if (!Thread.currentThread().isInterrupted()) Thread.currentThread().interrupt();
        }
    }

    /**
     * void => start vpn
     */
    protected void startTunnelVpnService(int socks5Port) {
        String remoteAddress = "127.0.0.1:" + socks5Port;
        boolean dns_forward = configNetwork.isDns_forward();
        boolean udp_forward = configNetwork.isUdp_forward();
        String udpgw_address = null;
        if (udp_forward) {
            udpgw_address = configNetwork.getUdp_resolver() + ":" + this.config.getUdp_port();
        }
        String[] proxyAddresses;
        try {
            InetAddress inetAddress = InetAddress.getByName(this.config.getProxy_hostname());
            proxyAddresses = new String[]{inetAddress != null ? inetAddress.getHostAddress() : null};
        } catch (UnknownHostException e) {
            // Failing to resolve the proxy host leaves an empty list instead of aborting the
            // tunnel.
            proxyAddresses = new String[]{};
        }
        String primary_dns_server = this.config.getPrimary_dns_server();
        String secondary_dns_server = this.config.getSecondary_dns_server();
        String[] dns_resolver;
        if (primary_dns_server != null && (primary_dns_server.isEmpty() || primary_dns_server.equals("0.0.0.0")) && secondary_dns_server != null && (secondary_dns_server.isEmpty() || secondary_dns_server.equals("0.0.0.0"))) {
            dns_resolver = VpnUtils.getNetworkDnsServer(this.vpnService).toArray(new String[0]);
        } else if (dns_forward && primary_dns_server != null && secondary_dns_server != null) {
            dns_resolver = new String[]{primary_dns_server, secondary_dns_server};
        } else {
            dns_resolver = this.configNetwork.getDns_resolver();
        }
        /*
         * #################### TunnelVpnSettings #################
         * remoteAddress => local SOCKS5-SSH IP:PORT
         * dns_resolver => DNS-Resolver to use during the VPN connection
         * udpgw_address => IP:PORT Address of UDP gateway server
         * proxyAddresses => resolved address of the proxy host
         * */
        var remoteVpnSettings = new TunnelVpnSettings(remoteAddress, dns_forward, dns_resolver, dns_forward && udpgw_address == null || !dns_forward && udpgw_address != null, udpgw_address, proxyAddresses, false, false, new String[]{}, false);
        if (onEstablishConnection != null) onEstablishConnection.onEstablish(remoteVpnSettings);
    }

    /**
     * void => decide whether to stop or reconnect after the connection is lost
     */
    @Override
    public void connectionLost(Throwable reason) {
        if (reason instanceof InterruptedException) {
            return;
        }
        // A missing message or a connect timeout stops the session for good instead of
        // reconnecting. The next two cases are ignored, since a failed connect belongs to the loop
        // that made it.
        if (reason.getMessage() == null || reason.getMessage().contains("The connect timeout expired")) {
            stopManager();
            return;
        } else if (reason.getMessage().contains("There was a problem during connect")) {
            return;
        } else if (reason.getMessage().contains("Closed due to user request")) {
            return;
        }
        // start reconnecting
        Thread thread = new Thread(this::processReconnect, "RECONNECTThread");
        // Marked daemon, so this thread does not keep the JVM alive by itself.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * process retry reconnecting
     */
    public void processReconnect() {
        // Returns when stopping, already reconnecting or still starting, so a loss reported in
        // those states starts no new reconnect loop.
        if (SSHState.getState().equals(SSHState.State.STOPPING) || SSHState.getState().equals(SSHState.State.RECONNECTING))
            return;
        if (SSHState.getState().equals(SSHState.State.STARTING)) return;
        // The old connection and VPN tunnel are torn down before RECONNECTING is set, so
        // startManager can build fresh ones.
        sshManager.close();
        vpnService.closeTunnelManager();
        SSHState.setState(SSHState.State.RECONNECTING);

        VpnStatus.updateStateString("RECONNECTING", vpnService.getString(R.string.state_reconnecting));
        VpnStatus.logInfo(vpnService.getString(R.string.state_reconnecting));
        // wait for 1.5 seconds
        try {
            Thread.sleep(1500);
        } catch (InterruptedException ignored) {
            return;
        }
        int i = 0;
        while (i < 10 && !SSHState.getState().equals(SSHState.State.STOPPING)) {
            // an offline network does not count as an attempt
            if (isNetworkOffline()) continue;
            // While STARTING, further loss reports from this attempt return early in
            // processReconnect.
            SSHState.setState(SSHState.State.STARTING);
            if (startManager()) return;
            // first retry after 2 seconds, later ones after i * 5 seconds
            int sleepTimeout = 2000;
            // i=1 waits 5 s, i=2 waits 10 s, and so on up to 45 s at i=9. Only these longer waits
            // are logged.
            if (i > 0) sleepTimeout = (i * 5) * 1000;
            if (sleepTimeout != 2000)
                VpnStatus.logInfo(vpnService.getString(R.string.state_reconnecting_attempts, sleepTimeout / 1000));
            try {
                Thread.sleep(sleepTimeout);
            } catch (InterruptedException ignored) {
                return;
            }
            i++;
        }
        // Reached after ten failed attempts or after a stop request; in the second case
        // stopManager does nothing.
        stopManager();
    }

    /**
     * void => log "fingerPrint"
     */
    @Override
    public void onFinger(String fingerPrint) {
        VpnStatus.logInfo(vpnService.getString(com.service.R.string.finger_print, fingerPrint));
    }

    public void onReceiveInfo(int id, String buffer) {
    }

    public void setOnEstablishConnection(OnEstablishConnection onEstablishConnection) {
        this.onEstablishConnection = onEstablishConnection;
    }

    public void setOnStopListener(OnStopListener onStopListener) {
        this.onStopListener = onStopListener;
    }

    public interface OnStopListener {
        void onStop();
    }

    public interface OnEstablishConnection {
        void onEstablish(TunnelVpnSettings tunnelVpnSettings);
    }
}
