/*
 * Thread that reads a stream line by line with the platform's default charset and passes each line
 * to a callback. It stops at end of stream, at a read error, or once stopped is seen. stopped is
 * checked only between lines, so a reader blocked in readLine waits until the next line arrives or
 * the stream closes.
 */
package util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamReader extends Thread {
    public volatile boolean stopped;
    private final InputStream stream;
    private final LineCallback callback;

    public StreamReader(InputStream stream, LineCallback callback) {
        this.stream = stream;
        this.callback = callback;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while (!stopped && (line = reader.readLine()) != null) {
                callback.onLine(line);
            }
        } catch (IOException e) {
            // the stream closed under us: the process ended
        }
    }

    public interface LineCallback {
        void onLine(String line);
    }
}
