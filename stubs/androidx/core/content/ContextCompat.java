// Stand-in for AndroidX core's ContextCompat: only getDataDir, which TunnelProcess calls.
package androidx.core.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {
    public static File getDataDir(Context context) {
        // Context.getDataDir exists only from API 24; AndroidX also supports older releases.
        return context.getDataDir();
    }
}
