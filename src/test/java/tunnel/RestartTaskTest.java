/*
 * Checks RestartTask against the service's controlThread field. When the task's owner is still the
 * control thread, run() interrupts it, then installs and starts a new TunnelThread bound to the
 * same service. When the field holds another thread or null, run() touches neither the field nor
 * the owner. run() is called directly on the test thread, so no delay or scheduling is involved.
 */
package tunnel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belnono.tunnel.service.UDPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestartTaskTest {

    @Test
    public void putsAFreshControlThreadInTheOwnersPlace() throws Exception {
        UDPService service = Robolectric.buildService(UDPService.class).create().get();
        TunnelThread owner = new TunnelThread(service, service);
        service.controlThread = owner;

        new RestartTask(owner).run();

        TunnelThread fresh = service.controlThread;
        assertNotSame(owner, fresh);
        assertSame(service, fresh.service);
        assertTrue(owner.isInterrupted());
        // Any state other than NEW shows that start() was called on the new thread.
        assertTrue(fresh.getState() != Thread.State.NEW);
        // The started thread is interrupted and joined so that it does not outlive the test.
        fresh.interrupt();
        fresh.join(5000);
    }

    @Test
    public void doesNothingOnceTheOwnerWasReplacedOrStopped() {
        UDPService service = Robolectric.buildService(UDPService.class).create().get();
        TunnelThread owner = new TunnelThread(service, service);
        TunnelThread other = new TunnelThread(service, service);

        service.controlThread = other;
        new RestartTask(owner).run();
        assertSame(other, service.controlThread);
        // An owner that is not interrupted shows run() checked the field before acting, not merely
        // skipped the assignment.
        assertFalse(owner.isInterrupted());

        // stopVpn leaves no control thread
        service.controlThread = null;
        new RestartTask(owner).run();
        assertNull(service.controlThread);
        assertFalse(owner.isInterrupted());
    }
}
