// Stand-in for AndroidX AppCompat's AppCompatResources, not served here: only getColorStateList, handed on to Context.getColorStateList.
package androidx.appcompat.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public class AppCompatResources {
    public static ColorStateList getColorStateList(Context context, int id) {
        // Needs API 23; AndroidX's version also works on older releases.
        return context.getColorStateList(id);
    }
}
