// Stand-in for the ads SDK's overlay listener (app.util.ky1), told when a click is handed to the launcher.
package app.util;

public interface ky1 {
    void E();
}
