// Stand-in for the ads SDK's activity starter (s2.g1_2).
package s2;

import android.content.Context;
import android.content.Intent;

public class g1_2 {
    public static void k(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
