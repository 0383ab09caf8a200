/*
 * Static holder of the UTF-8 charset; the private constructor prevents instances.
 */
package app.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Text {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private Text() {
    }
}
