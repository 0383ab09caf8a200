// Stand-in for the ads SDK's error-reporting settings: the context and the SDK's version info.
package app.util;

import android.content.Context;

public class ReporterConfig {
    public Context context;
    public String info;
}
