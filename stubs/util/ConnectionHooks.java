// Stand-in for the VPN engine's hook point, which the status service sets when it starts.
package util;

public class ConnectionHooks {

    public static Hook hook;

    public interface Hook {
    }
}
