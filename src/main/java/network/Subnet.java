/*
 * Parses dotted IPv4 text into a 32-bit int and stores it already masked to its prefix. Because of
 * that, contains needs only one mask and one compare, and getAddress prints the network address
 * rather than the text that was given.
 */
package network;

// An IPv4 network: the address with its host bits cleared, and the prefix length
public class Subnet {
    public final int address;
    public final int prefix;

    public Subnet(String address, int prefix) {
        if (prefix < 0 || prefix > 32) {
            throw new IllegalArgumentException("prefix " + prefix);
        }
        this.address = parse(address) & mask(prefix);
        this.prefix = prefix;
    }

    /**
     * Package-private path for addresses that are already numeric; it does not check the prefix,
     * so callers must keep it within 0 to 32.
     */
    Subnet(int address, int prefix) {
        this.address = address & mask(prefix);
        this.prefix = prefix;
    }

    static int mask(int prefix) {
        // Prefix 0 needs its own case because Java uses only the low five bits of a shift count,
        // so -1 << 32 would stay -1 instead of becoming 0.
        return prefix == 0 ? 0 : -1 << (32 - prefix);
    }

    private static int parse(String address) {
        String[] parts = address == null ? new String[0] : address.split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("not an IPv4 address: " + address);
        }
        int value = 0;
        for (String part : parts) {
            // The regex rejects signs, spaces and empty parts, and the range check rejects 256 to
            // 999.
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                throw new IllegalArgumentException("not an IPv4 address: " + address);
            }
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    public boolean contains(Subnet other) {
        return other.prefix >= prefix && (other.address & mask(prefix)) == address;
    }

    public String getAddress() {
        // The unsigned shift keeps a first octet above 127, such as 192, from printing as a
        // negative number.
        return (address >>> 24) + "." + ((address >>> 16) & 255) + "." + ((address >>> 8) & 255) + "." + (address & 255);
    }
}
