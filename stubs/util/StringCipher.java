// Stand-in for the app's string cipher: apply hands its text back unchanged and deciphers nothing.
package util;

public class StringCipher {
    public static String apply(String text, String key) {
        return text;
    }
}
