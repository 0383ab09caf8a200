/*
 * Wraps the app's default shared preferences. The getters fall back to an empty string or false
 * when a key was never written, and setServerHost writes the one key that both getServerHost and
 * getProfileName read back.
 */
package app.tunnel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {
    public SharedPreferences prefs;

    public AppPreferences(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getServerHost() {
        return prefs.getString("server_host", "");
    }

    // The chosen server is the profile: its host is the one value both names return
    public String getProfileName() {
        return getServerHost();
    }

    public void setServerHost(String host) {
        // apply() updates the in-memory preferences at once, so a following getServerHost sees the
        // new host, while the write to disk happens in the background.
        prefs.edit().putString("server_host", host).apply();
    }

    public String getProtocol() {
        return prefs.getString("protocol", "");
    }

    public String getUsername() {
        return prefs.getString("username", "");
    }

    public boolean isAutoConnect() {
        return prefs.getBoolean("auto_connect", false);
    }
}
