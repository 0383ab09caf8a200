/*
 * Treats input that contains a PEM BEGIN marker anywhere as certificate text; null gives false.
 */
package text;

public final class StringUtils {
    private StringUtils() {
    }

    // Certificates given as PEM text (RFC 7468) rather than as a file's path.
    public static boolean isMultiCert(String input) {
        return input != null && input.contains("-----BEGIN ");
    }
}
