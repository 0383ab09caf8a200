// Stand-in for AndroidX's colour-state-list lookup (f.a_2), not served here: hands on to Context.getColorStateList.
package f;

import android.content.Context;
import android.content.res.ColorStateList;

public class a_2 {
    public static ColorStateList a(Context context, int id) {
        return context.getColorStateList(id);
    }
}
