/*
 * Decodes a byte range as UTF-8 and turns any malformed sequence into ProtoException.invalidUtf8
 * instead of inserting a replacement character. ByteBuffer.wrap throws IndexOutOfBoundsException,
 * not ProtoException, when the offset and length fall outside the array.
 */
package app.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

public final class Utf8Codec {
    private Utf8Codec() {
    }

    // Strict decoding: a fresh decoder reports malformed input instead of replacing it.
    public static String decode(byte[] data, int offset, int length) throws ProtoException {
        try {
            return Text.CHARSET.newDecoder().decode(ByteBuffer.wrap(data, offset, length)).toString();
        } catch (CharacterCodingException e) {
            throw ProtoException.invalidUtf8();
        }
    }
}
