/*
 * A thread that listens on a local UDP socket and, for each datagram, sends it to the upstreams in
 * order until one replies, then returns that reply to the asker. Queries are handled one after
 * another, so each silent upstream delays every later query by up to TIMEOUT. The sockets are
 * volatile fields so that interrupt, called from another thread, can close them; this wakes a
 * blocked receive with an exception and lets run exit. listener is optional and receives log
 * lines.
 */
package network;

import android.net.VpnService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

// Local DNS forwarder: each query on listenAddress:listenPort goes to the first upstream that answers
public class DnsServer extends Thread {
    /**
     * Milliseconds each upstream gets to reply before the next one is tried; with three silent
     * upstreams, one query waits about 6 s.
     */
    public static final int TIMEOUT = 2000;
    /**
     * A plain field that is set after construction; while it is null, log lines are dropped.
     */
    public Listener listener;
    private final VpnService service;
    private final String[] upstreams;
    private final int upstreamPort;
    private final String listenAddress;
    private final int listenPort;
    /**
     * Assigned inside run, so it stays null if interrupt arrives before the bind.
     */
    private volatile DatagramSocket socket;
    private volatile DatagramSocket upstreamSocket;

    public DnsServer(VpnService service, String[] upstreams, int upstreamPort, String listenAddress, int listenPort) {
        this.service = service;
        this.upstreams = upstreams;
        this.upstreamPort = upstreamPort;
        this.listenAddress = listenAddress;
        this.listenPort = listenPort;
    }

    @Override
    public void run() {
        try {
            // A bind failure goes straight to the catch and finally, which ends the thread.
            socket = new DatagramSocket(new InetSocketAddress(listenAddress, listenPort));
            // One buffer is reused for every query, so each query's bytes are copied out before
            // forwarding. A datagram longer than 4096 bytes is cut off by receive.
            byte[] buffer = new byte[4096];
            while (!isInterrupted()) {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                socket.receive(query);
                // getLength, not the buffer size, bounds the copy, so a short query isn't padded
                // with bytes left over from an earlier, longer one.
                byte[] answer = forward(Arrays.copyOf(query.getData(), query.getLength()));
                // When no upstream answers, the asker gets no reply at all.
                if (answer != null) {
                    socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // After interrupt, closing the socket raises an exception here; that requested stop is
            // not logged.
            if (!isInterrupted()) {
                log("DNS server stopped: " + e);
            }
        } finally {
            // Runs on every exit path, so the listening port is freed after errors as well as
            // after interrupt.
            closeSockets();
        }
    }

    private byte[] forward(byte[] query) {
        for (String upstream : upstreams) {
            if (isInterrupted()) {
                return null;
            }
            // A new socket per upstream and per query gets a new local port, so a late reply to an
            // earlier attempt can't be mistaken for this one.
            try (DatagramSocket out = new DatagramSocket()) {
                // Published so that interrupt can close it and end a receive that would otherwise
                // wait out the full timeout.
                upstreamSocket = out;
                // protect routes this socket outside the VPN, so queries don't loop back into the
                // tunnel. A failure is only logged, and the send still goes ahead.
                if (!service.protect(out)) {
                    log("DNS socket not protected from the VPN");
                }
                out.setSoTimeout(TIMEOUT);
                // If upstream is a host name rather than a literal address, getByName may itself
                // do a lookup; an UnknownHostException falls into the IOException branch.
                out.send(new DatagramPacket(query, query.length, InetAddress.getByName(upstream), upstreamPort));
                DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
                out.receive(reply);
                return Arrays.copyOf(reply.getData(), reply.getLength());
            } catch (SocketTimeoutException e) {
                // Both a timeout and any other I/O error move on to the next upstream; only the
                // log line differs.
                log("DNS upstream " + upstream + " did not answer");
            } catch (IOException e) {
                log("DNS upstream " + upstream + ": " + e);
            }
        }
        return null;
    }

    private void log(String line) {
        if (listener != null) {
            listener.onLog(line);
        }
    }

    private void closeSockets() {
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
        s = upstreamSocket;
        if (s != null) {
            s.close();
        }
    }

    @Override
    public void interrupt() {
        // The flag is set before the sockets close, so run sees isInterrupted() as true when the
        // resulting exception arrives and skips the log line.
        super.interrupt();
        closeSockets();
    }

    public interface Listener {
        void onLog(String line);
    }
}
