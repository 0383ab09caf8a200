/*
 * Runs a TunnelThread to its end under Robolectric with a loopback server host saved in
 * AppPreferences. The test checks where run() stops and what it leaves behind. It then waits past
 * RestartTask.DELAY_MS to show that no restart took the thread's place as the service's control
 * thread.
 */
package tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.tunnel.util.AppPreferences;

import com.belnono.tunnel.service.UDPService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelThreadTest {

    @Test
    public void runWithAChosenServerStopsAtTheHiddenConfigFileName() throws Exception {
        UDPService service = Robolectric.buildService(UDPService.class).create().get();
        // A literal IPv4 address, so resolving it needs no DNS lookup.
        new AppPreferences(service).setServerHost("127.0.0.1");
        File filesDir = service.getFilesDir();
        // Checked first, so that the later assertion that the directory is gone shows something
        // was deleted.
        assertTrue(filesDir.isDirectory());

        // as UDPService.onStartCommand starts it
        TunnelThread thread = new TunnelThread(service, service);
        service.controlThread = thread;
        thread.start();
        // join(5000) bounds the wait; isAlive below then shows run() returned rather than the join
        // timing out.
        thread.join(5000);

        assertFalse(thread.isAlive());
        // The server resolved to an IPv4 address, so no restart was scheduled: after the
        // restart's wait the thread is still the service's control thread. The config's
        // format and the config file's name are hidden strings, so both are empty:
        // new File(filesDir, "") is the files directory itself, which PrintWriter can't open.
        // run() then calls interrupt(), whose clean-up deletes that "config file" (the empty
        // files directory), and the tunnel client is never started.
        assertEquals(filesDir.getPath(), thread.configFile.getPath());
        assertFalse(filesDir.exists());
        assertNull(thread.process);
        assertNull(thread.outputReader);
        // Half a second past the restart delay gives a restart, had one been scheduled, time to
        // run.
        Thread.sleep(RestartTask.DELAY_MS + 500);
        assertSame(thread, service.controlThread);
    }
}
