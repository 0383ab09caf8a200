// Stand-in for the ads SDK's service holder (q2.s_2): the ad launcher.
package q2;

import android.content.Context;

import r2.e_2;

public class s_2 {
    public static final s_2 B = new s_2();

    public final Launcher a = new Launcher();

    // The ads SDK would open the ad's click here; no ads SDK runs, so it does nothing.
    public static class Launcher {
        public void j(Context context, e_2 info, Object listener, String extra) {
        }
    }
}
