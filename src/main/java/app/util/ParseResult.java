/*
 * Plain mutable holder with one slot each for an int, a long and an object result.
 */
package app.util;

// Holds what the last read decoded, next to the position the read returns.
public final class ParseResult {
    public int intValue;
    public long longValue;
    public Object value;
}
