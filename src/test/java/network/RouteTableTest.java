/*
 * Checks RouteTable.getAllRoutes and Subnet parsing. getAllRoutes must return only included
 * routes, none of them overlapping an excluded route, that together cover the whole address space
 * except the exclusions. Subnet must reject malformed dotted addresses.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RouteTableTest {

    @Test
    public void getAllRoutesLeavesExcludedHostsAndNetworksOutAndKeepsTheRestWhole() {
        RouteTable table = new RouteTable();
        table.routes.add(new RouteTable.Route(new Subnet("127.0.0.1", 32), false));
        table.routes.add(new RouteTable.Route(new Subnet("0.0.0.0", 0), true));
        table.routes.add(new RouteTable.Route(new Subnet("10.0.0.0", 8), false));
        // an included host inside an excluded network stays out
        table.routes.add(new RouteTable.Route(new Subnet("10.1.2.3", 32), true));

        List<RouteTable.Route> routes = table.getAllRoutes();
        List<RouteTable.Route> excluded = table.getRoutes(false);
        long covered = 0;
        List<String> names = new ArrayList<>();
        for (RouteTable.Route route : routes) {
            assertTrue(route.included);
            for (RouteTable.Route ex : excluded) {
                assertFalse(route + " overlaps " + ex, route.contains(ex) || ex.contains(route));
            }
            covered += 1L << (32 - route.prefix);
            names.add(route.toString());
        }
        // all of the address space but 10.0.0.0/8 and the one host
        assertEquals((1L << 32) - (1L << 24) - 1, covered);
        // halves that hold no excluded route are not split: 1 + 6 + 30 routes
        assertEquals(37, routes.size());
        assertTrue(names.contains("128.0.0.0/1"));
        assertTrue(names.contains("127.0.0.0/32"));
        assertTrue(names.contains("11.0.0.0/8"));
    }

    @Test
    public void subnetRejectsAnAddressItCannotRead() {
        // Each address has an empty part, too few or too many parts, an octet above 255, or
        // letters.
        for (String address : new String[]{"", "10.0.0", "10.0.0.1.5", "300.1.2.3", "a.b.c.d", "10..0.1"}) {
            try {
                new Subnet(address, 32);
                fail("accepted " + address);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
