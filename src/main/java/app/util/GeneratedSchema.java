/*
 * Base for schemas that do all their reading in one partial-read routine. parseInto calls
 * parsePartial with no end-group tag and treats any stopping point other than 'to' as truncated
 * input; for example, stopping at 3 of 5 bytes rejects the whole message.
 */
package app.util;

public abstract class GeneratedSchema implements RecordSchema {
    // Reads fields from 'from' up to 'limit' or to endGroupTag (0: no group) and returns the position after it.
    public abstract int parsePartial(Object message, byte[] data, int from, int limit, int endGroupTag, ParseResult result);

    @Override
    public void parseInto(Object message, byte[] data, int from, int to, ParseResult result) throws ProtoException {
        if (parsePartial(message, data, from, to, 0, result) != to) {
            throw ProtoException.truncated();
        }
    }
}
