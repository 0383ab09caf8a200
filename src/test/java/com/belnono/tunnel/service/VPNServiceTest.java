/*
 * Covers how VPNService is tied to VpnStatus. statusText maps a ConnectionState to a string and
 * sets the static connected flag, and a started service registers statusListener so levels shown
 * through VpnStatus reach it. Byte counts reach listeners together with their differences, and
 * destroying the service removes its listener and clears its notification builder. VpnStatus and
 * VPNService.connected are static and shared between tests, so resetLevel puts them back after
 * each test. stop supplies a notification manager so that destroy can finish.
 */
package com.belnono.tunnel.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.belnono.mauinet.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import util.ConnectionHooks;
import util.SpeedHistory;
import vpn.ConnectionState;
import vpn.VpnStatus;

@RunWith(RobolectricTestRunner.class)
public class VPNServiceTest {

    @After
    public void resetLevel() {
        // Without this reset, a test run after this one would start at the last level left here,
        // for example CONNECTED from the third test.
        VpnStatus.showStatus("", "", R.string.app_name, ConnectionState.DISCONNECTED);
        VPNService.connected = false;
    }

    // onCreate asks for the notification manager under the hidden (empty) name and gets null,
    // so onStopped would stop at cancelAll(): give it the platform's one before destroying.
    private static void stop(ServiceController<VPNService> controller) {
        VPNService service = controller.get();
        // The manager is set just before destroy; this is what lets onStopped pass cancelAll and
        // remove the listener.
        service.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        controller.destroy();
    }

    @Test
    public void statusTextNamesTheLevelAndMarksConnectedForConnectedAlone() {
        ServiceController<VPNService> controller = Robolectric.buildService(VPNService.class).create();
        VPNService service = controller.get();

        // Only CONNECTED sets the flag true.
        assertEquals(service.getString(R.string.connected), service.statusText(ConnectionState.CONNECTED));
        assertTrue(VPNService.connected);
        assertEquals(service.getString(R.string.disconnected), service.statusText(ConnectionState.DISCONNECTED));
        assertFalse(VPNService.connected);

        // Each CONNECTED call first sets the flag true. The false that follows therefore shows
        // that CONNECTING and DISCONNECTING both clear it, and that both read as "connecting".
        service.statusText(ConnectionState.CONNECTED);
        assertEquals(service.getString(R.string.connecting), service.statusText(ConnectionState.CONNECTING));
        assertFalse(VPNService.connected);
        service.statusText(ConnectionState.CONNECTED);
        assertEquals(service.getString(R.string.connecting), service.statusText(ConnectionState.DISCONNECTING));
        assertFalse(VPNService.connected);

        stop(controller);
    }

    @Test
    public void levelShownThroughVpnStatusReachesTheStartedService() throws Exception {
        // Starting the service, not only creating it, enables SpeedHistory, sets the hook and
        // registers the listener.
        ServiceController<VPNService> controller = Robolectric.buildService(VPNService.class).create().startCommand(0, 1);
        VPNService service = controller.get();
        assertTrue(SpeedHistory.enabled);
        assertNotNull(ConnectionHooks.hook);
        assertTrue(VpnStatus.listeners.contains(service.statusListener));

        // The stats monitor asks for the connectivity service under a hidden name, gets null and dies in updateStats
        service.thread.join(5000);
        // The monitor thread must have ended within the 5-second join.
        assertFalse(service.thread.isAlive());

        // onStatusChanged builds the notification, then stops at createNotificationChannel: the manager is null (hidden name)
        assertNull(service.notificationManager);
        // The exception propagates out of showStatus, so the listener runs on the calling thread.
        assertThrows(NullPointerException.class,
                () -> VpnStatus.showStatus("", "", R.string.app_name, ConnectionState.CONNECTED));
        // The level and the flag were already set before the listener threw.
        assertTrue(VpnStatus.isRunning());
        assertTrue(VPNService.connected);
        assertNotNull(service.notificationBuilder);

        // With the notification built, the next level updates it and goes to the foreground
        VpnStatus.showStatus("", "", R.string.app_name, ConnectionState.DISCONNECTED);
        assertFalse(VpnStatus.isRunning());
        assertFalse(VPNService.connected);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        stop(controller);
    }

    @Test
    public void byteTotalsReachListenersWithDifferencesAndTheServiceListenerGoesWhenItStops() {
        List<long[]> seen = new ArrayList<>();
        // Records the four values of each call.
        VpnStatus.Listener listener = (in, out, diffIn, diffOut) -> seen.add(new long[] {in, out, diffIn, diffOut});
        VpnStatus.addListener(listener);
        // The second update's differences are 1500 - 1000 = 500 and 700 - 400 = 300.
        VpnStatus.updateByteCount(1000, 400);
        VpnStatus.updateByteCount(1500, 700);
        // Removed straight from the shared list so later updates and later tests do not reach it.
        VpnStatus.listeners.remove(listener);
        assertEquals(2, seen.size());
        // Only the second call is checked; the first call's differences depend on totals left by
        // earlier tests.
        assertArrayEquals(new long[] {1500, 700, 500, 300}, seen.get(1));

        ServiceController<VPNService> controller = Robolectric.buildService(VPNService.class).create().startCommand(0, 1);
        VPNService service = controller.get();
        assertTrue(VpnStatus.listeners.contains(service.statusListener));

        // With the hidden manager name, onStopped stops at cancelAll() and its listener stays
        assertThrows(NullPointerException.class, service::onStopped);
        assertTrue(VpnStatus.listeners.contains(service.statusListener));

        stop(controller);
        // With a manager supplied, destroy removes the listener and clears the builder.
        assertFalse(VpnStatus.listeners.contains(service.statusListener));
        assertNull(service.notificationBuilder);
        // Destroyed, it no longer gets the levels VpnStatus shows
        VpnStatus.showStatus("", "", R.string.app_name, ConnectionState.CONNECTED);
        assertNull(service.notificationBuilder);
    }
}
