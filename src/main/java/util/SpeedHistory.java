/*
 * Static history of WINDOW values per direction. init fills both lists with zeros and sets
 * enabled; before init the lists are null. The synchronized wrappers make single calls safe across
 * threads, but iteration still needs the list's lock.
 */
package util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpeedHistory {
    public static final int WINDOW = 60;
    public static boolean enabled;
    public static List<Long> rxHistory;
    public static List<Long> txHistory;

    public static synchronized void init() {
        rxHistory = Collections.synchronizedList(new ArrayList<>(Collections.nCopies(WINDOW, 0L)));
        txHistory = Collections.synchronizedList(new ArrayList<>(Collections.nCopies(WINDOW, 0L)));
        enabled = true;
    }
}
