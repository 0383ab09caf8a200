// Stand-in for the ads SDK's error reporter interface (app.util.kg) that AdOverlayHelper implements.
package app.util;

public interface kg {
    void b(Throwable error, String message, float value);

    void a(Throwable error, String message);
}
