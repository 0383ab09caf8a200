/*
 * Exercises UDPService under Robolectric in four ways. It checks how updateNotification adds faked
 * TrafficStats differences to TrafficMonitor's counter and SpeedHistory, and that a new start
 * command or stopVpn ends the previous monitor thread. It also checks that setup with an IPv6-only
 * host logs no NullPointerException, and which binder onBind returns. Tests that start the service
 * go through createdFor, which supplies a notification manager and stores the server host before
 * any start command.
 */
package com.belnono.tunnel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTrafficStats;

import app.tunnel.util.AppPreferences;
import app.tunnel.util.TrafficMonitor;
import util.SpeedHistory;

@RunWith(RobolectricTestRunner.class)
public class UDPServiceTest {

    @Test
    public void updateNotificationCountsWhatTrafficSourceMeasured() {
        UDPService service = Robolectric.buildService(UDPService.class).create().get();
        // SpeedHistory and the TrafficMonitor counter are static and shared with other tests.
        SpeedHistory.init();
        TrafficMonitor.TrafficCounter counter = TrafficMonitor.getInstance().stats;

        // Fakes the device totals: 10000 bytes received and 2000 sent.
        ShadowTrafficStats.setTotalRxBytes(10_000);
        ShadowTrafficStats.setTotalTxBytes(2_000);
        service.updateNotification(); // takes TrafficSource's baseline
        // The totals are read after the baseline update, so only the second update's difference is
        // checked, whatever earlier tests left in the shared counter.
        long rx = counter.rxTotal;
        long tx = counter.txTotal;

        ShadowTrafficStats.setTotalRxBytes(16_000);
        ShadowTrafficStats.setTotalTxBytes(3_200);
        // The totals rise by 16000 - 10000 = 6000 received and 3200 - 2000 = 1200 sent, so both
        // totals and the newest samples should grow by exactly those amounts.
        service.updateNotification();

        // received bytes go to the received total, sent bytes to the sent total
        assertEquals(rx + 6_000, counter.rxTotal);
        assertEquals(tx + 1_200, counter.txTotal);
        List<Long> rxHistory = SpeedHistory.rxHistory;
        List<Long> txHistory = SpeedHistory.txHistory;
        // the window slides: same length, the newest sample last
        assertEquals(SpeedHistory.WINDOW, rxHistory.size());
        assertEquals(SpeedHistory.WINDOW, txHistory.size());
        assertEquals(Long.valueOf(6_000), rxHistory.get(rxHistory.size() - 1));
        assertEquals(Long.valueOf(1_200), txHistory.get(txHistory.size() - 1));
    }

    // onCreate asks for the notification manager under a hidden (empty) name and gets null, and
    // onStartCommand would stop at createNotificationChannel: give it the platform's one first.
    private static ServiceController<UDPService> createdFor(String serverHost) {
        ServiceController<UDPService> controller = Robolectric.buildService(UDPService.class).create();
        UDPService service = controller.get();
        // The field is replaced after create() and before any start command, which is the order
        // the start needs.
        service.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The host is stored before the controller is returned, so the start command that follows
        // sees it.
        new AppPreferences(service).setServerHost(serverHost);
        return controller;
    }

    @Test
    public void startingAgainOrStoppingEndsTheRunningMonitorThread() throws Exception {
        // Flags 0, start id 1.
        ServiceController<UDPService> controller = createdFor("127.0.0.1").startCommand(0, 1);
        UDPService service = controller.get();
        Thread first = service.monitorThread;
        assertTrue(first.isAlive());

        // A second start with id 2 must end the first thread. join waits at most 3 seconds, so a
        // thread that never ends fails the assertion instead of hanging the test.
        controller.startCommand(0, 2);
        first.join(3000);
        assertFalse(first.isAlive());

        Thread second = service.monitorThread;
        assertTrue(second.isAlive());
        // stopVpn must end the second thread in the same way.
        service.stopVpn();
        second.join(3000);
        assertFalse(second.isAlive());
    }

    @Test
    public void setupGoesOnWhenTheServerHasOnlyAnIPv6Address() throws Exception {
        ShadowLog.clear();
        // "::1" is the IPv6 loopback and has no IPv4 address.
        UDPService service = createdFor("::1").startCommand(0, 1).get();
        // Waits up to 5 seconds for the worker, which is expected to stop further on.
        service.workerThread.join(5000);
        // Past the lookup, the worker stops further on (findLocalSubnet's ranges are hidden, and
        // Robolectric's Builder.addAddress throws NoSuchMethodError), but not at a null IPv4 address
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The log message is also the failure message, so a failing run shows the offending
            // line. Null messages are skipped.
            assertFalse(item.msg, item.msg != null && item.msg.contains("NullPointerException"));
        }
        service.stopVpn();
    }

    @Test
    public void theSystemBindingAsAVpnServiceGetsThePlatformBinder() {
        UDPService service = Robolectric.buildService(UDPService.class).create().get();
        // VpnService.SERVICE_INTERFACE is the action the system binds with. Any other intent gets
        // the service's own LocalBinder.
        IBinder binder = service.onBind(new Intent(VpnService.SERVICE_INTERFACE));
        assertNotNull(binder);
        assertFalse(binder instanceof UDPService.LocalBinder);
        assertTrue(service.onBind(new Intent()) instanceof UDPService.LocalBinder);
    }
}
