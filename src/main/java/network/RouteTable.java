/*
 * Keeps routes marked as included or excluded and turns them into a list of included routes only.
 * getAllRoutes takes each included route through subtract, which drops it when an excluded route
 * covers it and splits it in half while it covers an excluded route. Two CIDR blocks are always
 * either nested or disjoint, so these two checks cover every kind of overlap.
 */
package network;

import java.util.ArrayList;
import java.util.List;

public class RouteTable {
    public final List<Route> routes = new ArrayList<>();

    /**
     * Keeps list order and returns a new list, so changing the result leaves routes untouched.
     */
    public List<Route> getRoutes(boolean included) {
        List<Route> result = new ArrayList<>();
        for (Route route : routes) {
            if (route.included == included) {
                result.add(route);
            }
        }
        return result;
    }

    // The included space less the excluded space, as positive routes
    public List<Route> getAllRoutes() {
        // The excluded routes are collected once and reused for every included route.
        List<Route> excluded = getRoutes(false);
        List<Route> result = new ArrayList<>();
        for (Route route : getRoutes(true)) {
            subtract(route, excluded, result);
        }
        return result;
    }

    private static void subtract(Route route, List<Route> excluded, List<Route> result) {
        // An included route that lies inside an excluded one disappears entirely.
        for (Route ex : excluded) {
            if (ex.contains(route)) {
                return;
            }
        }
        for (Route ex : excluded) {
            if (route.contains(ex)) {
                // split into halves until no part overlaps an excluded route
                int prefix = route.prefix + 1;
                int upper = route.subnet.address | (1 << (32 - prefix));
                subtract(new Route(new Subnet(route.subnet.address, prefix), true), excluded, result);
                subtract(new Route(new Subnet(upper, prefix), true), excluded, result);
                return;
            }
        }
        // Reached only when no excluded route overlaps, so the route is kept unchanged.
        result.add(route);
    }

    public static class Route {
        public final Subnet subnet;
        public final boolean included;
        public final int prefix;

        /**
         * prefix is copied from the subnet so that callers can read it directly.
         */
        public Route(Subnet subnet, boolean included) {
            this.subnet = subnet;
            this.included = included;
            this.prefix = subnet.prefix;
        }

        public String getAddress() {
            return subnet.getAddress();
        }

        public boolean contains(Route other) {
            return subnet.contains(other.subnet);
        }

        @Override
        public String toString() {
            return getAddress() + "/" + prefix;
        }
    }
}
