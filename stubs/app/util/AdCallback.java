// Stand-in for the ads SDK's ad-load callback: it keeps only the shared load state.
package app.util;

public class AdCallback {
    public static int state;
}
