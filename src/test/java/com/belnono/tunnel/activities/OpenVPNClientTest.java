/*
 * Checks that the activity fills its spinners and what connecting leads to. It expects two servers
 * named Local and Loopback and two networks, the first being Mobile data. After a click and a
 * RESULT_OK answer to the consent request, the chosen server's host should be saved and UDPService
 * started.
 */
package com.belnono.tunnel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnono.mauinet.R;
import com.belnono.tunnel.service.UDPService;

import app.tunnel.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OpenVPNClientTest {

    /**
     * Builds the row through the adapter with no view to reuse and reads only its name view.
     */
    private static String rowName(Spinner list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void showsTheDataFileAndConnectsWithConsent() {
        OpenVPNClient activity = Robolectric.buildActivity(OpenVPNClient.class, new Intent(Intent.ACTION_MAIN)).setup().get();

        assertEquals(2, activity.serverList.getAdapter().getCount());
        assertEquals("Local", rowName(activity.serverList, 0));
        assertEquals("Loopback", rowName(activity.serverList, 1));
        // Only the first network row's name is checked; the second is counted but not named.
        assertEquals(2, activity.networkList.getAdapter().getCount());
        assertEquals("Mobile data", rowName(activity.networkList, 0));

        // Position 1 is Loopback, which is why the host checked below is "localhost".
        activity.serverList.setSelection(1);
        activity.connectButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertNotNull("VpnService.prepare asks for the consent", consent);
        // The result is fed back by hand. The saved host and the started service are checked only
        // after it, so both rest on the activity acting on RESULT_OK.
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, null);

        assertEquals("localhost", new AppPreferences(activity).getServerHost());
        Intent started = shadow.getNextStartedService();
        assertEquals(UDPService.class.getName(), started.getComponent().getClassName());
    }
}
