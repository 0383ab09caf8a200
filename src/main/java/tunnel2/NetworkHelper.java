/*
 * Finds network settings for a tunnel. findFreePort tries TCP connects to a fixed host across a
 * port range and returns the first port whose connect is refused. findLocalSubnet starts from four
 * candidate subnets with prefix lengths 8, 12, 16 and 24. It removes each candidate that a
 * non-loopback IPv4 address on a local interface maps to, then returns one that is left. The two
 * methods share no state, and SubnetInfo is the immutable result both of them can hand back.
 */
package tunnel2;

import strings.StringDecoder;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class NetworkHelper
{
    private static final String LOCALHOST;
    private static final String LOG_TITLE;
    /**
     * The static patterns are compiled when the class loads, so a pattern that cannot be compiled
     * would fail class initialisation instead of a later call.
     */
    private static final Pattern PATTERN_CLASS_A = Pattern.compile(StringDecoder.decode("", ""));
    private static final Pattern PATTERN_CLASS_B = Pattern.compile(StringDecoder.decode("", ""));
    private static final Pattern PATTERN_CLASS_C = Pattern.compile(StringDecoder.decode("", ""));
    
    /**
     * Probes ports from startPort up to startPort + count - 1, so findFreePort(9000, 3) tries
     * 9000, 9001 and 9002. A count of zero or less, or a sum that overflows int, runs no probe and
     * returns 0, which is also the result when every port is taken.
     */
    public static int findFreePort(final int startPort, final int count) {
        for (int port = startPort; port < startPort + count; port++) {
            final Socket socket = new Socket();
            boolean free = false;
            try {
                // Each connect waits at most 1000 ms, so a fully taken range costs up to count
                // seconds. A successful connect leaves free false, so the port counts as in use.
                socket.connect(new InetSocketAddress(StringDecoder.decode("", ""), port), 1000);
            }
            catch (SocketTimeoutException ex) {
                // no answer in time counts as taken
            }
            catch (IOException ex) {
                // a refused connection means nothing listens on this port
                free = true;
            }
            finally {
                // The socket is closed on every path so that probing many ports does not leak
                // descriptors.
                try {
                    socket.close();
                }
                catch (IOException ex) {}
            }
            if (free) {
                return port;
            }
        }
        return 0;
    }
    
    public static SubnetInfo findLocalSubnet() throws Exception {
        final HashMap<String, SubnetInfo> subnets = new HashMap<>();
        subnets.put(StringDecoder.decode("", ""), new SubnetInfo(StringDecoder.decode("", ""), StringDecoder.decode("", ""), 8, StringDecoder.decode("", "")));
        subnets.put(StringDecoder.decode("", ""), new SubnetInfo(StringDecoder.decode("", ""), StringDecoder.decode("", ""), 12, StringDecoder.decode("", "")));
        subnets.put(StringDecoder.decode("", ""), new SubnetInfo(StringDecoder.decode("", ""), StringDecoder.decode("", ""), 16, StringDecoder.decode("", "")));
        subnets.put(StringDecoder.decode("", ""), new SubnetInfo(StringDecoder.decode("", ""), StringDecoder.decode("", ""), 24, StringDecoder.decode("", "")));
        final List<NetworkInterface> interfaces;
        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        }
        catch (SocketException ex) {
            ex.printStackTrace();
            // The SocketException is kept as the cause, so callers see the underlying failure
            // behind the generic message.
            throw new Exception(StringDecoder.decode("", ""), ex);
        }
        // Every interface is walked and every address on it is checked, so the result excludes
        // subnets used by any interface, not just the first one.
        final Iterator<NetworkInterface> iterator = interfaces.iterator();
        while (iterator.hasNext()) {
            // drop every private range that is already used by a local interface
            for (final InetAddress inetAddress : Collections.list(iterator.next().getInetAddresses())) {
                if (inetAddress.isLoopbackAddress()) {
                    continue;
                }
                if (inetAddress instanceof Inet4Address) {
                    final String hostAddress = inetAddress.getHostAddress();
                    String encodedKey;
                    String keySalt;
                    if (hostAddress.startsWith(StringDecoder.decode("", ""))) {
                        encodedKey = "";
                        keySalt = "";
                    }
                    else if (hostAddress.length() >= 6 && hostAddress.substring(0, 6).compareTo(StringDecoder.decode("", "")) >= 0 && hostAddress.substring(0, 6).compareTo(StringDecoder.decode("", "")) <= 0) {
                        encodedKey = "";
                        keySalt = "";
                    }
                    else {
                        // An IPv4 address that matches none of the three prefix tests removes
                        // nothing.
                        if (!hostAddress.startsWith(StringDecoder.decode("", ""))) {
                            continue;
                        }
                        encodedKey = "SEAL\n";
                        keySalt = "";
                    }
                    // The key is decoded from the pair picked above. A key with no entry makes
                    // remove a no-op, so several addresses in one subnet are harmless.
                    subnets.remove(StringDecoder.decode(encodedKey, keySalt));
                }
            }
        }
        if (subnets.size() > 0) {
            // HashMap iteration order decides which remaining subnet is returned when more than
            // one survives, not the order of the put calls.
            return subnets.values().iterator().next();
        }
        throw new Exception(StringDecoder.decode("", ""));
    }
    
    static {
        LOCALHOST = StringDecoder.decode("", "");
        LOG_TITLE = StringDecoder.decode("", "");
    }
    
    public static class SubnetInfo
    {
        public final String address;
        public final String description;
        public final int localNetBinMask;
        public final String localNetStr;
        
        /**
         * The parameter order (address, localNetStr, mask, description) differs from the field
         * order, so callers must pass the prefix length third.
         */
        public SubnetInfo(final String address, final String localNetStr, final int localNetBinMask, final String description) {
            this.address = address;
            this.localNetStr = localNetStr;
            this.localNetBinMask = localNetBinMask;
            this.description = description;
        }
    }
}
