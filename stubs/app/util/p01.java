// Stand-in for the ads SDK's event logger (app.util.p01) that detectAbi reports to.
package app.util;

public interface p01 {
    void e(int code, String message);

    void c(int code, long duration, Throwable error);
}
