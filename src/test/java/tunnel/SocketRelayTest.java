/*
 * Exercises SocketRelay.startBothWays on pairs of connected loopback sockets. The relay gets the
 * inner ends, source and target, while the test writes and reads at the outer ends, client and
 * server. The first test checks that request bytes pass unchanged, a 200 status line comes back,
 * and another status line is held back. It also checks that a chunk which is no status line closes
 * both sides. The second test checks that one peer's close reaches the other peer.
 */
package tunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class SocketRelayTest {

    /**
     * readFully blocks until exactly length bytes have come, so a message split across TCP
     * segments is still compared whole. It throws EOFException if the stream ends first.
     * DataInputStream keeps no buffer of its own, so a new wrapper per call leaves no bytes
     * behind.
     */
    private static byte[] readExactly(Socket socket, int length) throws Exception {
        byte[] data = new byte[length];
        new DataInputStream(socket.getInputStream()).readFully(data);
        return data;
    }

    @Test
    public void relaysBothWaysAndFiltersStatusLinesOnTheWayBack() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Two listeners give two TCP pairs: client–source faces the test's client, and
        // target–server faces the upstream. try-with-resources closes all six sockets in reverse
        // order.
        try (ServerSocket front = new ServerSocket(0, 1, loopback);
             ServerSocket upstream = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, front.getLocalPort());
             Socket source = front.accept();
             Socket target = new Socket(loopback, upstream.getLocalPort());
             Socket server = upstream.accept()) {
            client.setSoTimeout(2000);
            server.setSoTimeout(2000);
            SocketRelay.startBothWays(source, target, "1024", "1024", false);

            byte[] request = "CONNECT host:443 HTTP/1.1\r\n\r\n".getBytes();
            client.getOutputStream().write(request);
            assertArrayEquals(request, readExactly(server, request.length));

            byte[] ok = "HTTP/1.1 200 Connection established\r\n\r\n".getBytes();
            server.getOutputStream().write(ok);
            assertArrayEquals(ok, readExactly(client, ok.length));

            // another status is replaced by a hidden string, which is empty: nothing reaches the client
            server.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes());
            // A short timeout proves that nothing arrived: the read must time out rather than
            // return a byte.
            client.setSoTimeout(300);
            try {
                client.getInputStream().read();
                fail("a 403 status line reached the client");
            } catch (SocketTimeoutException expected) {
            }

            // the status line's prefix is hidden too, and every chunk starts with "": one that is
            // no status line can't be parsed, and the relay closes both sockets
            server.getOutputStream().write("plain data".getBytes());
            client.setSoTimeout(2000);
            // -1 at both outer ends shows the relay closed both source and target, not only the
            // direction that failed.
            assertEquals(-1, client.getInputStream().read());
            InputStream fromRelay = server.getInputStream();
            assertEquals(-1, fromRelay.read());
        }
    }

    @Test
    public void aPeerThatClosesEndsTheRelayAndClosesTheOtherSide() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Backlog 2, since both pairs come from this one listener. Connections are accepted in
        // order, so source pairs with client and server pairs with target.
        try (ServerSocket listener = new ServerSocket(0, 2, loopback);
             Socket client = new Socket(loopback, listener.getLocalPort());
             Socket source = listener.accept();
             Socket target = new Socket(loopback, listener.getLocalPort());
             Socket server = listener.accept()) {
            SocketRelay.startBothWays(source, target, "1024", "1024", false);
            client.close();
            server.setSoTimeout(2000);
            // Once the relay reads end of stream from source, it must close target, so server
            // reads -1 within 2 s instead of blocking.
            assertEquals(-1, server.getInputStream().read());
        }
    }
}
