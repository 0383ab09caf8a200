/*
 * Checked IOException for malformed wire data, with one factory per kind of failure so that
 * callers can tell the cases apart by message. Each factory call builds a new instance, so two
 * exceptions of the same kind compare equal only through getMessage, which is how the tests
 * compare them.
 */
package app.util;

import java.io.IOException;

public class ProtoException extends IOException {
    public ProtoException(String message) {
        super(message);
    }

    public static ProtoException negativeSize() {
        return new ProtoException("A length-delimited field gave a negative length.");
    }

    public static ProtoException truncated() {
        return new ProtoException("The data ended inside a field, or a length points past its end.");
    }

    public static ProtoException malformedGroup() {
        return new ProtoException("A group has no matching end-group tag.");
    }

    public static ProtoException invalidWireType() {
        return new ProtoException("A tag holds an invalid wire type or field number 0.");
    }

    public static ProtoException invalidUtf8() {
        return new ProtoException("A string field is not well-formed UTF-8.");
    }
}
