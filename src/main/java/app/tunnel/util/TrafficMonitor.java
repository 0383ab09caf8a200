/*
 * Keeps a single process-wide pair of tunnel byte totals. getInstance creates the monitor lazily
 * under the class lock, and stats adds received and sent bytes through its synchronized methods.
 */
package app.tunnel.util;

public class TrafficMonitor {
    private static TrafficMonitor instance;
    public final TrafficCounter stats = new TrafficCounter();

    public static synchronized TrafficMonitor getInstance() {
        if (instance == null) {
            instance = new TrafficMonitor();
        }
        return instance;
    }

    // Byte totals of the tunnel; read and written under the counter's own lock
    public static class TrafficCounter {
        public long rxTotal;
        public long txTotal;

        public synchronized void addRx(long bytes) {
            rxTotal += bytes;
        }

        public synchronized void addTx(long bytes) {
            txTotal += bytes;
        }
    }
}
