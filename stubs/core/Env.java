// Stand-in for the ads SDK's global environment: only its error-reporting settings.
package core;

import app.util.ReporterConfig;

public class Env {
    public static final Env app = new Env();

    public final ReporterConfig adMap = new ReporterConfig();
}
