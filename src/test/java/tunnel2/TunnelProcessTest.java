/*
 * Builds a TunnelProcess for a created UDPService, with a tunnel descriptor opened on a temp file,
 * a ServiceBinding as listener, and fixed numeric and address arguments. The test runs it on the
 * test thread, then checks for the logged failure and that no process was kept.
 */
package tunnel2;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.belnono.tunnel.service.UDPService;

import listeners.ServiceBinding;

@RunWith(RobolectricTestRunner.class)
public class TunnelProcessTest {

    // With a tunnel descriptor, run() finds the data folder (ContextCompat.getDataDir) and its socket file (the
    // folder itself, the file's name being hidden) and starts the command line, but stops at tunnelFd.getFd():
    // Robolectric's ParcelFileDescriptor reads FileDescriptor's private fd by reflection, which Java 17 refuses
    // without --add-opens java.base/java.io. run() catches and logs that; Runtime.exec (whose binary name and flags
    // are hidden, empty strings anyway), sendTunnelFd and waitFor are not reached, and no process is left behind.
    @Test
    public void runWithATunnelDescriptorStopsAtGetFdUnderRobolectric() throws Exception {
        UDPService service = Robolectric.buildService(UDPService.class).create().get();
        File tun = File.createTempFile("tun", null);
        // Opening the temp file read-write gives a real, open descriptor for run() to use.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        TunnelProcess process = new TunnelProcess(service, fd, 1500, "10.8.0.2", "255.255.255.0",
                "10.8.0.1:8091", null, null, false);
        process.listener = new ServiceBinding(service);

        ShadowLog.clear();
        // run() is called directly rather than through start(), so the log is complete as soon as
        // it returns.
        process.run();

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The match is on the field name in the reflection error, so any tag or wording around
            // it is accepted.
            logged |= item.msg != null && item.msg.contains("java.io.FileDescriptor.fd");
        }
        assertTrue("no logged getFd failure in " + ShadowLog.getLogs(), logged);
        // process stays null, so no child process is left to kill.
        assertNull(process.process);
        tun.delete(); // fd.close() meets the same refused reflection
    }
}
