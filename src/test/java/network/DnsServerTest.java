/*
 * Runs DnsServer against a fake upstream on loopback. It checks that the server relays a query and
 * its answer byte for byte, tries the next upstream when one stays silent, and protects every
 * socket it sends from. The upstream thread counts the queries it gets and drops the second. The
 * client sends through ask, which retries until the server has bound its port. Cleanup interrupts
 * the server and closes the upstream socket, which ends the upstream loop.
 */
package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.belnono.tunnel.service.UDPService;

import listeners.DnsListener;

@RunWith(RobolectricTestRunner.class)
public class DnsServerTest {

    // Robolectric's VpnService.protect(DatagramSocket) reaches for Android's DatagramSocket.getFileDescriptor$,
    // which the JVM lacks (NoSuchMethodError): this service records the sockets it is asked to protect instead.
    public static class ProtectingService extends UDPService {
        /**
         * A copy-on-write list because protect may be called on the server's thread while the test
         * reads the size.
         */
        final List<DatagramSocket> protectedSockets = new CopyOnWriteArrayList<>();

        @Override
        public boolean protect(DatagramSocket socket) {
            protectedSockets.add(socket);
            return true;
        }
    }

    private static byte[] answerTo(byte[] query) {
        // Copies the query with four extra zero bytes and sets the top bit of byte 2. For the
        // first query, 0x01 becomes 0x81 and the length grows from 12 to 16, so a plain echo of
        // the query would not match.
        byte[] answer = Arrays.copyOf(query, query.length + 4);
        answer[2] |= (byte) 0x80; // the reply bit of a DNS header
        return answer;
    }

    @Test
    public void forwardsQueriesAndMovesOnWhenAnUpstreamStaysSilent() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ProtectingService service = Robolectric.buildService(ProtectingService.class).create().get();
        AtomicInteger received = new AtomicInteger();
        // Port 0 picks a free port. Both upstream entries given to the server point at this one
        // socket.
        DatagramSocket upstream = new DatagramSocket(0, loopback);
        // answers every query but the second one it gets
        Thread upstreamThread = new Thread(() -> {
            byte[] buffer = new byte[512];
            try {
                while (true) {
                    DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                    upstream.receive(query);
                    // The counter is incremented before the check, so exactly the second query to
                    // arrive goes unanswered.
                    if (received.incrementAndGet() == 2) {
                        continue;
                    }
                    byte[] answer = answerTo(Arrays.copyOf(query.getData(), query.getLength()));
                    upstream.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        });
        upstreamThread.start();

        // A probe is bound and closed to find a free port to hand to the server. The server binds
        // it later, which is why ask retries.
        DatagramSocket probe = new DatagramSocket(0, loopback);
        int listenPort = probe.getLocalPort();
        probe.close();
        // The same loopback address is listed twice, so after a silent first upstream the second
        // try reaches this socket again.
        DnsServer server = new DnsServer(service, new String[]{"127.0.0.1", "127.0.0.1"},
                upstream.getLocalPort(), "127.0.0.1", listenPort);
        // The listener is assigned before start(), so the server thread sees it from its first
        // query.
        server.listener = new DnsListener(service);
        server.start();

        try (DatagramSocket client = new DatagramSocket(0, loopback)) {
            client.connect(loopback, listenPort);
            // Three times DnsServer.TIMEOUT leaves room for the server's wait on the silent
            // upstream plus the retry.
            client.setSoTimeout(3 * DnsServer.TIMEOUT);
            byte[] first = {0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0};
            byte[] second = {0x56, 0x78, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0};

            assertArrayEquals(answerTo(first), ask(client, first));
            // The first query needs one trip upstream.
            assertEquals(1, received.get());

            // the first upstream stays silent: the second one answers
            assertArrayEquals(answerTo(second), ask(client, second));
            // The second query reached the upstream twice: once dropped (count 2) and once
            // answered (count 3).
            assertEquals(3, received.get());
            // every query left from a socket kept out of the tunnel
            assertEquals(3, service.protectedSockets.size());
        } finally {
            // Interrupts and waits up to 2 seconds; the final assertion checks that the server
            // thread did end.
            server.interrupt();
            server.join(2000);
            // Closing the socket makes receive throw, which ends the upstream loop through its
            // empty catch.
            upstream.close();
            upstreamThread.join(2000);
        }
        assertFalse(server.isAlive());
    }

    // Sends the query until the server listens (the port is unreachable until it binds), then waits for the answer
    private static byte[] ask(DatagramSocket client, byte[] query) throws Exception {
        // At most 51 sends, 20 ms apart, which is about one second for the server to bind.
        for (int attempt = 0; ; attempt++) {
            client.send(new DatagramPacket(query, query.length));
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            try {
                client.receive(answer);
                return Arrays.copyOf(answer.getData(), answer.getLength());
            } catch (PortUnreachableException notYet) {
                if (attempt == 50) {
                    throw notYet;
                }
                Thread.sleep(20);
            }
        }
    }
}
