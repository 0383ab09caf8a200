/*
 * Checks NetworkHelper.findFreePort while one port is held by a ServerSocket. Starting at the
 * taken port, a second argument of 2 must give the next port and a second argument of 1 must give
 * 0. Because port+1 may be busy as well, the test tries up to 20 system-chosen pairs before
 * failing.
 */
package tunnel2;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class NetworkHelperTest {

    @Test
    public void findFreePortPassesOverAPortThatIsTaken() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        for (int attempt = 0; attempt < 20; attempt++) {
            try (ServerSocket taken = new ServerSocket(0, 1, loopback)) {
                int port = taken.getLocalPort();
                try {
                    // Binding and closing port+1 shows it is free at this moment; another process
                    // could still take it before findFreePort runs.
                    new ServerSocket(port + 1, 1, loopback).close();
                } catch (IOException busy) {
                    continue; // the next port is in use too: try another pair
                }
                assertEquals(port + 1, NetworkHelper.findFreePort(port, 2));
                assertEquals(0, NetworkHelper.findFreePort(port, 1));
                return;
            }
        }
        throw new AssertionError("found no free pair of ports");
    }
}
