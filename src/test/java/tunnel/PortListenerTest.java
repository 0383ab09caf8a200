/*
 * Drives a started PortListener over loopback. The test waits until the listener's serverSocket is
 * bound, then opens two connections one after the other. Each connection must get no bytes until a
 * request line is written, and must be closed once that line arrives. The finally block clears
 * running and closes the socket, then expects the thread to have ended within two seconds.
 */
package tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortListenerTest {

    @Test
    public void answersALineAndClosesTheConnection() throws Exception {
        PortListener listener = new PortListener();
        listener.start();
        try {
            // Up to 100 polls of 20 ms, about two seconds, because start() returns before run()
            // has made and bound the socket; the null check comes first since the field may not be
            // set yet.
            for (int i = 0; i < 100 && (listener.serverSocket == null || !listener.serverSocket.isBound()); i++) {
                Thread.sleep(20);
            }
            int port = listener.serverSocket.getLocalPort();
            // a second connection is served too: the listener goes back to accept
            for (int connection = 0; connection < 2; connection++) {
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    // A 300 ms timeout turns "nothing was sent" into a SocketTimeoutException
                    // instead of a read that blocks forever.
                    socket.setSoTimeout(300);
                    InputStream in = socket.getInputStream();
                    try {
                        in.read();
                        fail("answered before a line came");
                    } catch (SocketTimeoutException expected) {
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write("CONNECT host:443 HTTP/1.1\r\n".getBytes());
                    out.flush();
                    // Lengthened so that a slow close is not taken for a missing one; -1 means the
                    // listener closed its end.
                    socket.setSoTimeout(2000);
                    // the answer is a hidden string, so it is empty: the next thing read is the close
                    assertEquals(-1, in.read());
                }
            }
        } finally {
            listener.running = false;
            // Closing the socket wakes a thread blocked in accept; join then waits up to 2 s for
            // it to finish.
            listener.serverSocket.close();
            listener.join(2000);
        }
        assertTrue(!listener.isAlive());
    }
}
