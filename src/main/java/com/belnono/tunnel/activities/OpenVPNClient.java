/*
 * Reads the server list and the network list from a raw JSON resource into two spinners, and
 * drives one button that either stops the tunnel service or starts it. Connecting saves the chosen
 * server's host in preferences and then asks the system for VPN consent. UDPService is started
 * only from onActivityResult with RESULT_OK, whether or not the consent screen was actually shown.
 * onResume relabels the button from VpnStatus, so the label follows the tunnel's state when the
 * screen comes back.
 */
package com.belnono.tunnel.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.belnono.mauinet.R;
import com.belnono.tunnel.service.UDPService;

import app.tunnel.util.AppPreferences;
import app.ui.NetworkAdapter;
import app.ui.ServerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import vpn.VpnStatus;

// The start screen: the servers and networks of res/raw/config.json, and a button that connects or stops.
public class OpenVPNClient extends Activity {
    /**
     * Each entry holds the first three strings of one element of the servers array; index 2 is the
     * host that is saved on connect.
     */
    public ArrayList<String[]> servers = new ArrayList<>();
    public ArrayList<JSONObject> networks = new ArrayList<>();
    public Spinner serverList;
    public Spinner networkList;
    public Button connectButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // try-with-resources closes the raw stream even when parsing throws.
        try (InputStream in = getResources().openRawResource(R.raw.config)) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // resource as one token. An empty resource makes next() throw, which ends in the
            // IllegalStateException below.
            JSONObject config = new JSONObject(new Scanner(in).useDelimiter("\\A").next());
            JSONArray serverEntries = config.getJSONArray("servers");
            for (int i = 0; i < serverEntries.length(); i++) {
                JSONArray entry = serverEntries.getJSONArray(i);
                // getString throws when an entry has fewer than three elements, and that failure
                // stops the whole load rather than skipping the entry.
                servers.add(new String[]{entry.getString(0), entry.getString(1), entry.getString(2)});
            }
            JSONArray networkEntries = config.getJSONArray("networks");
            for (int i = 0; i < networkEntries.length(); i++) {
                networks.add(networkEntries.getJSONObject(i));
            }
        } catch (Exception e) {
            // Any unreadable or malformed config makes onCreate fail instead of showing partial
            // lists.
            throw new IllegalStateException("res/raw/config.json can't be read", e);
        }

        serverList = new Spinner(this);
        serverList.setAdapter(new ServerAdapter(this, servers));
        networkList = new Spinner(this);
        networkList.setAdapter(new NetworkAdapter(this, networks));
        connectButton = new Button(this);
        // The lambda calls the same method that the consent flow relies on, so a click and a
        // programmatic call behave alike.
        connectButton.setOnClickListener(v -> onConnectClicked());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(serverList);
        layout.addView(networkList);
        layout.addView(connectButton);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The label is checked on every resume, not only in onCreate.
        connectButton.setText(VpnStatus.isRunning() ? "Stop" : "Connect");
    }

    public void onConnectClicked() {
        if (VpnStatus.isRunning()) {
            // stopService only makes a request; the label flips right away, without waiting for
            // VpnStatus to change.
            stopService(new Intent(this, UDPService.class));
            connectButton.setText("Connect");
            return;
        }
        // The spinner position indexes servers directly because the adapter was built from the
        // same list. With no servers the position is INVALID_POSITION (-1), and get throws.
        String[] server = servers.get(serverList.getSelectedItemPosition());
        // The host is stored before consent is asked, so it is already in place when the service
        // starts.
        new AppPreferences(this).setServerHost(server[2]);
        // prepare returns null once the user has granted consent; otherwise the returned Intent
        // opens the system consent dialog.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            // Calling the result handler directly keeps a single start path for both cases.
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled consent starts nothing and leaves the button reading Connect; requestCode is
        // not checked.
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, UDPService.class));
            connectButton.setText("Stop");
        }
    }
}
