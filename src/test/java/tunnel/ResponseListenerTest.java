/*
 * Tests ResponseListener, the success callback of the request TunnelThread sends with Volley. The
 * first test serves one canned HTTP reply from a local ServerSocket and sends a StringRequest
 * through a real Volley queue. It expects the service to end with no control thread and stopped by
 * itself. The second test calls onResponse directly and expects nothing to change. startedService
 * prepares the UDPService both tests use.
 */
package tunnel;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.belnono.tunnel.service.UDPService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseListenerTest {

    /**
     * Returns a created service that has a real notification manager and a fresh, unstarted
     * TunnelThread as its control thread. Both tests compare service.controlThread against that
     * thread afterwards.
     */
    private static UDPService startedService() {
        UDPService service = Robolectric.buildService(UDPService.class).create().get();
        // onCreate asks for the notification service under a hidden (empty) name and gets none;
        // stopVpn needs one to cancel its notifications
        service.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        service.controlThread = new TunnelThread(service, service);
        return service;
    }

    @Test
    public void aMatchingReplyThroughVolleyStopsTheService() throws Exception {
        UDPService service = startedService();
        // the reply's field name and the value that stops are hidden strings, so both are empty
        byte[] body = "{\"\":\"\"}".getBytes();
        // Port 0 lets the system pick a free port. A backlog of 1 is enough because only one
        // request is made.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread http = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String line;
                    // Reads request lines up to the blank line that ends the head, so the reply is
                    // written only after the whole request has arrived.
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                    }
                    OutputStream out = socket.getOutputStream();
                    // Content-Length and "Connection: close" tell Volley where the body ends and
                    // that the connection will not be reused.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes());
                    out.write(body);
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            http.start();
            // TunnelThread's request, with a loopback address for its hidden (empty) one
            TunnelThread owner = service.controlThread;
            StringRequest request = new StringRequest("http://127.0.0.1:" + server.getLocalPort() + "/",
                    new ResponseListener(owner), new ErrorListener(owner));
            // newRequestQueue starts Volley's dispatcher threads, which make the network call away
            // from the test thread; queue.stop below ends them.
            RequestQueue queue = Volley.newRequestQueue(service);
            queue.add(request);
            // Volley hands responses to a Handler on the main looper, which Robolectric runs only
            // when the looper is idled. Each pass therefore sleeps 50 ms for the network and then
            // runs the pending main-thread tasks. 100 passes allow about five seconds.
            for (int i = 0; i < 100 && service.controlThread != null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            queue.stop();
            http.join(2000);
        }
        // Together with isStoppedBySelf, which is true only after the service called stopSelf,
        // this separates a real stop from a field that was merely cleared.
        assertNull(service.controlThread);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anotherReplyLeavesTheServiceRunning() {
        UDPService service = startedService();
        TunnelThread owner = service.controlThread;
        ResponseListener listener = new ResponseListener(owner);
        // "connected" is not the value that stops the service, so this reply must leave everything
        // as it was.
        listener.onResponse("{\"\":\"connected\"}");
        // a reply without the field makes getString throw, which the listener swallows
        listener.onResponse("{\"status\":\"\"}");
        // assertSame, not assertNotNull: the very thread handed to the listener must still be in
        // place, so no restart replaced it either.
        assertSame(owner, service.controlThread);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
