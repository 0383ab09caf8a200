// Stand-in for the VPN engine's status hub: keeps the level shown, tells the state listeners, and hands byte totals to the traffic listeners.
package vpn;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public interface Listener {
        void onTraffic(long in, long out, long diffIn, long diffOut);
    }

    public interface StateListener {
        void updateState(String state, String message, int resId, ConnectionState level);
    }

    public static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static ConnectionState level = ConnectionState.DISCONNECTED;
    private static long lastIn;
    private static long lastOut;

    public static void showStatus(String state, String message, int resId, ConnectionState level) {
        synchronized (VpnStatus.class) {
            VpnStatus.level = level;
        }
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, resId, level);
        }
    }

    public static synchronized boolean isRunning() {
        return level == ConnectionState.CONNECTING || level == ConnectionState.CONNECTED;
    }

    public static synchronized void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    // The engine reports its byte totals here; each Listener gets them with the differences since the last report
    public static synchronized void updateByteCount(long in, long out) {
        long diffIn = in - lastIn;
        long diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (Listener listener : listeners) {
            listener.onTraffic(in, out, diffIn, diffOut);
        }
    }
}
