/*
 * Runs the launcher activity under Robolectric and prints what happens instead of asserting it. It
 * prints the rows of both spinners, then clicks connect and answers a consent request if one was
 * started. It then builds UDPService by hand from the service intent the activity started and runs
 * one start command, printing where the service stops. VpnStatus levels are printed by a listener
 * registered before the activity exists, and the service's log lines are read back from ShadowLog
 * at the end.
 */
package com.belnono.tunnel.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnono.mauinet.R;
import com.belnono.tunnel.service.UDPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import vpn.VpnStatus;

// Starts the app in Robolectric, its host here: mvn -B test -Dtest=OpenVPNClientLauncher -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
public class OpenVPNClientLauncher {

    /**
     * Each row is built by the adapter with no view to reuse. The info text is appended after a
     * bar only when that view is visible, so hidden info never shows in the output.
     */
    private static void printRows(String title, Spinner list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView info = row.findViewById(R.id.info);
            System.out.println(title + " " + i + ": " + ((TextView) row.findViewById(R.id.name)).getText()
                    + (info.getVisibility() == View.VISIBLE ? " | " + info.getText() : ""));
        }
    }

    @Test
    public void launch() {
        // Registered before the activity is built, so levels shown during setup and during connect
        // are printed too.
        VpnStatus.addStateListener((state, message, resId, level) -> System.out.println("VpnStatus level: " + level));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume, so both spinners are filled
        // before the rows are read.
        OpenVPNClient activity = Robolectric.buildActivity(OpenVPNClient.class, launch).setup().get();
        printRows("server", activity.serverList);
        printRows("network", activity.networkList);

        System.out.println("Connect");
        activity.connectButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        // getNextStartedActivityForResult gives null when nothing was started for a result. The
        // consent step is answered only if the activity asked for it.
        if (consent != null) {
            System.out.println("the system's consent is given");
            shadow.receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        // Robolectric records a started service but does not run it, so the service is built below
        // from this intent.
        Intent started = shadow.getNextStartedService();
        System.out.println("started: " + started);
        try {
            // The RuntimeException is caught so the status and the service logs below are still
            // printed after the service stops partway.
            Robolectric.buildService(UDPService.class, started).create().startCommand(0, 1);
        } catch (RuntimeException e) {
            // Only the top stack frame is printed, which names where the start stopped.
            System.out.println("UDPService stopped at: " + e + " in " + e.getStackTrace()[0]);
        }
        System.out.println("VpnStatus running: " + VpnStatus.isRunning());
        // The service logs under its hidden (empty) tag
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("")) {
            System.out.println("service log: " + item.msg);
        }
    }
}
