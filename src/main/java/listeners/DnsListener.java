/*
 * Passes DnsServer log lines on to UDPService.logMessage, so the forwarder never needs to reach
 * the service itself.
 */
package listeners;

import com.belnono.tunnel.service.UDPService;

import network.DnsServer;

public class DnsListener implements DnsServer.Listener {
    public final UDPService service;

    public DnsListener(UDPService service) {
        this.service = service;
    }

    @Override
    public void onLog(String line) {
        service.logMessage(line);
    }
}
