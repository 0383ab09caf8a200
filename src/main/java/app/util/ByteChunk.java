/*
 * Keeps its own copy of a byte range, so later writes to the source array don't show through;
 * EMPTY is the shared zero-length value.
 */
package app.util;

import java.util.Arrays;

// An immutable run of bytes.
public final class ByteChunk {
    public static final ByteChunk EMPTY = new ByteChunk(new byte[0]);

    final byte[] bytes;

    private ByteChunk(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteChunk copyFrom(byte[] data, int offset, int length) {
        return new ByteChunk(Arrays.copyOfRange(data, offset, offset + length));
    }
}
