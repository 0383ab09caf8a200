/*
 * Lets generic readers create a message, fill it from a byte range and then freeze it, without
 * knowing its type.
 */
package app.util;

// How to build and fill one message type; the caller hands it in.
public interface RecordSchema {
    Object newInstance();

    void parseInto(Object message, byte[] data, int from, int to, ParseResult result) throws ProtoException;

    void makeImmutable(Object message);
}
