/*
 * Runs the real VPNService under Robolectric for a set time. It loads a JSON profile file, sends
 * the logs to standard output, creates and starts the service, and destroys it when the wait ends.
 */
package com.service;

import com.config.helper.ConfigHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The start, doing Android's part: mvn test -Dtest=StartVpn -Dconfig=FILE.json -Dseconds=N
 */
@RunWith(RobolectricTestRunner.class)
public class StartVpn {

    @Test
    public void run() throws Exception {
        ConfigHelper.setConfigDefault(Files.readString(Path.of(System.getProperty("config"))));
        ShadowLog.stream = System.out;
        ServiceController<VPNService> service = Robolectric.buildService(VPNService.class).create().startCommand(0, 1);
        // The wait defaults to 60 seconds when -Dseconds is not given.
        Thread.sleep(Long.getLong("seconds", 60) * 1000);
        service.destroy();
        Thread.interrupted(); // VPNThreadManager.stopManager() interrupts its caller's thread
        // This leaves the service threads a second to finish stopping before the test method
        // returns.
        Thread.sleep(1000);
    }
}
