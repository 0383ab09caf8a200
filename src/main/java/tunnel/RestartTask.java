/*
 * Restarts the tunnel one second later by putting a new TunnelThread into the service's
 * controlThread, but only while this task's owner is still that thread. An interrupt during the
 * wait, or a newer thread that is already installed, cancels the restart.
 */
package tunnel;

import com.belnono.tunnel.service.UDPService;

public class RestartTask implements Runnable {
    public static final long DELAY_MS = 1000;
    public final TunnelThread owner;

    public RestartTask(TunnelThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(DELAY_MS);
        } catch (InterruptedException e) {
            return;
        }
        UDPService service = owner.service;
        if (service.controlThread != owner) {
            return;
        }
        owner.interrupt();
        service.controlThread = new TunnelThread(owner.context, service);
        service.controlThread.start();
    }
}
