// Stand-in for the app's string decoder: the app hides its strings, and none is decoded here.
// decode hands its input back unchanged, so a hidden string stays empty.
package strings;

public class StringDecoder {
    public static String decode(String encoded, String key) {
        return encoded;
    }
}
