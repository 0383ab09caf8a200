/*
 * Reports device-wide byte deltas between calls, using static baselines. The class lock keeps two
 * callers from measuring against the same baseline.
 */
package traffic;

import android.net.TrafficStats;

import java.util.ArrayList;

public class TrafficSource {
    private static long lastRx = -1;
    private static long lastTx = -1;

    // Bytes received and sent since the previous call; the first call only sets the baseline
    public static synchronized ArrayList<Long> snapshot() {
        // TrafficStats gives a negative value when counting is unsupported; that is clamped to 0,
        // and a counter that goes down yields a rate of 0.
        long rx = Math.max(TrafficStats.getTotalRxBytes(), 0);
        long tx = Math.max(TrafficStats.getTotalTxBytes(), 0);
        ArrayList<Long> rates = new ArrayList<>();
        rates.add(lastRx < 0 ? 0 : Math.max(rx - lastRx, 0));
        rates.add(lastTx < 0 ? 0 : Math.max(tx - lastTx, 0));
        lastRx = rx;
        lastTx = tx;
        return rates;
    }
}
