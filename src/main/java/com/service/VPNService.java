/*
 * Android starts this service. Each start command builds a new VPNThreadManager and gives it two
 * callbacks: establish, which raises the VPN interface, and a stop callback, which closes the
 * interface and stops the service. The manager then runs on its own thread. onDestroy asks that
 * manager to stop.
 */
package com.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.logger.VpnStatus;
import com.service.manager.VPNThreadManager;
import com.service.manager.tunnel.vpn.TunnelVpnSettings;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The start: Android creates it and sends it a start command; it runs the SSH tunnel manager and brings up the VPN interface.
 */
public class VPNService extends VpnService {
    private VPNThreadManager vpnThreadManager;
    private ParcelFileDescriptor tunnel;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnStatus.setContext(this);
        vpnThreadManager = new VPNThreadManager(this);
        // The callbacks are set before the thread starts, so they are in place for the manager's
        // first use.
        vpnThreadManager.setOnEstablishConnection(this::establish);
        vpnThreadManager.setOnStopListener(() -> {
            closeTunnelManager();
            stopSelf();
        });
        new Thread(vpnThreadManager, "VPNThread").start();
        // START_NOT_STICKY means Android does not recreate the service if it is killed.
        return START_NOT_STICKY;
    }

    /**
     * void => build the VPN interface from the settings
     */
    protected void establish(TunnelVpnSettings settings) {
        try {
            Builder builder = new Builder()
                    .addAddress(InetAddress.getByName("10.0.0.2"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0);
            for (String dns : settings.dnsResolvers()) builder.addDnsServer(InetAddress.getByName(dns));
            // Builder.establish returns null if the app has not been granted VPN permission, and
            // tunnel then stays null.
            tunnel = builder.establish();
        } catch (IOException e) {
            VpnStatus.logError(e.toString());
        }
    }

    /**
     * void => close the VPN interface
     */
    public void closeTunnelManager() {
        try {
            if (tunnel != null) tunnel.close();
        } catch (IOException ignored) {
        }
        // Clearing the field means a second call does nothing.
        tunnel = null;
    }

    @Override
    public void onDestroy() {
        if (vpnThreadManager != null) vpnThreadManager.stopManager();
        super.onDestroy();
    }
}
