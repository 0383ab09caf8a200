/*
 * Keeps a UDPService reference as a TunnelProcess.OutputListener and declares no methods of its
 * own.
 */
package listeners;

import com.belnono.tunnel.service.UDPService;

import tunnel2.TunnelProcess;

public class ServiceBinding implements TunnelProcess.OutputListener {
    public final UDPService service;

    public ServiceBinding(UDPService service) {
        this.service = service;
    }
}
