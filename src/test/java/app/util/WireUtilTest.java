/*
 * Tests WireUtil's readers for the protobuf wire format against hand-built byte arrays. Each
 * reader takes a start position, returns the position just after what it consumed, and leaves the
 * decoded value in a shared ParseResult, so the tests assert both. The small Rec schema lets the
 * message, repeated-message and group readers run without any other schema code. The last two
 * tests cover the ad-unit lookup over JSON, the fetch fallback and certificate parsing.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.cert.CertificateException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WireUtilTest {
    // The test's own message type: field 1 is a varint.
    static final class Rec {
        int value;
        boolean frozen;
    }

    /**
     * Minimal schema: parsePartial accepts only field 1 as a varint, and when an end-group tag is
     * given it stops right after that tag, returning the position past it.
     */
    static final class RecSchema extends GeneratedSchema {
        @Override
        public Object newInstance() {
            return new Rec();
        }

        @Override
        public int parsePartial(Object message, byte[] data, int from, int limit, int endGroupTag, ParseResult result) {
            while (from < limit) {
                from = WireUtil.readVarint32(data, from, result);
                // The end tag is checked before the field tag so that a group's end is recognised
                // instead of being rejected as an unexpected tag.
                if (endGroupTag != 0 && result.intValue == endGroupTag) {
                    return from;
                }
                // A tag is field << 3 | wire type, so 8 is field 1 with wire type 0. Any other tag
                // throws, so a reader that passes too much data fails loudly.
                if (result.intValue != 8) {
                    throw new IllegalStateException("unexpected tag " + result.intValue);
                }
                // Repeated occurrences of field 1 overwrite the value, so the last one wins.
                from = WireUtil.readVarint32(data, from, result);
                ((Rec) message).value = result.intValue;
            }
            return from;
        }

        /**
         * Setting frozen lets the tests see that a reader called makeImmutable.
         */
        @Override
        public void makeImmutable(Object message) {
            ((Rec) message).frozen = true;
        }
    }

    /**
     * Takes ints so that bytes above 0x7F can be written as 0xAC; the cast keeps the low eight
     * bits.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // For example, 0xFF becomes (byte) -1.
            out[i] = (byte) values[i];
        }
        return out;
    }

    /**
     * Always reads from position 0 and checks both the decoded value and the end position.
     */
    private static void assertVarint32(int expected, int expectedEnd, int... encoded) {
        ParseResult r = new ParseResult();
        assertEquals(expectedEnd, WireUtil.readVarint32(bytes(encoded), 0, r));
        assertEquals(expected, r.intValue);
    }

    @Test
    public void varintsAndFixedWidthNumbers() {
        // A varint carries seven bits per byte, low group first, and a set top bit means more
        // bytes follow. So 0x05 alone ends after one byte.
        assertVarint32(5, 1, 0x05);
        // 0xAC gives 0x2C = 44 and sets the top bit; 0x02 << 7 = 256; 44 + 256 = 300.
        assertVarint32(300, 2, 0xAC, 0x02);
        // Zero groups shift the 1 up by seven bits each: two groups give 1 << 14 = 0x4000, three
        // give 1 << 21 = 0x200000.
        assertVarint32(0x4000, 3, 0x80, 0x80, 0x01);
        assertVarint32(0x200000, 4, 0x80, 0x80, 0x80, 0x01);
        // Four full groups give 28 one-bits, and 0x07 adds three more, making 31. In the ten-byte
        // -1 that follows, only the low 32 bits are kept, all ones, and the end position still
        // moves past all ten bytes.
        assertVarint32(0x7FFFFFFF, 5, 0xFF, 0xFF, 0xFF, 0xFF, 0x07);
        // A negative int32 comes as ten bytes; the extra ones are skipped.
        assertVarint32(-1, 10, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x01);

        ParseResult r = new ParseResult();
        // Nine zero groups and a final 0x01 put a single bit at 9 × 7 = 63, the sign bit of a
        // long.
        assertEquals(10, WireUtil.readVarint64(bytes(0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x01), 0, r));
        assertEquals(Long.MIN_VALUE, r.longValue);
        // Reading starts at offset 1 to show that the returned position is absolute: 1 + 5 bytes =
        // 6. 0x10 << 28 = 1 << 32.
        assertEquals(6, WireUtil.readVarint64(bytes(0x00, 0x80, 0x80, 0x80, 0x80, 0x10), 1, r));
        assertEquals(1L << 32, r.longValue);

        // Fixed-width values are little-endian, lowest byte first; the leading 0x00 is skipped by
        // starting at 1.
        assertEquals(0xDEADBEEF, WireUtil.readFixed32(bytes(0x00, 0xEF, 0xBE, 0xAD, 0xDE), 1));
        // The same byte order over eight bytes, so the last byte, 0xCA, becomes the top byte.
        assertEquals(0xCAFEF00DDEADBEEFL, WireUtil.readFixed64(bytes(0xEF, 0xBE, 0xAD, 0xDE, 0x0D, 0xF0, 0xFE, 0xCA), 0));
    }

    @Test
    public void lengthDelimitedFields() throws Exception {
        ParseResult r = new ParseResult();
        // Position 1 + one length byte + two payload bytes = 4.
        assertEquals(4, WireUtil.readStringField(bytes(0x00, 0x02, 'h', 'i'), 1, r));
        assertEquals("hi", r.value);
        // 0xC3 0xA9 is the two-byte UTF-8 form of U+00E9.
        assertEquals(3, WireUtil.readUtf8Field(bytes(0x02, 0xC3, 0xA9), 0, r));
        assertEquals("\u00e9", r.value);
        // A zero length yields an empty string and moves one byte, past the length alone.
        assertEquals(1, WireUtil.readUtf8Field(bytes(0x00), 0, r));
        assertEquals("", r.value);

        // A lead byte followed by no continuation byte: strict decoding rejects it, the lenient one replaces it.
        byte[] bad = bytes(0x02, 0xC3, 0x28);
        // readUtf8Field goes through the strict decoder, so the bad sequence throws instead of
        // being replaced.
        ProtoException e = assertThrows(ProtoException.class, () -> WireUtil.readUtf8Field(bad, 0, new ParseResult()));
        assertEquals(ProtoException.invalidUtf8().getMessage(), e.getMessage());
        // readStringField decodes leniently: the lone 0xC3 becomes U+FFFD and 0x28 stays as '('.
        WireUtil.readStringField(bad, 0, r);
        assertEquals("\ufffd(", r.value);

        // Bytes fields come back as a ByteChunk holding a copy of the payload.
        assertEquals(4, WireUtil.readBytesField(bytes(0x03, 1, 2, 3), 0, r));
        assertArrayEquals(bytes(1, 2, 3), ((ByteChunk) r.value).bytes);
        WireUtil.readBytesField(bytes(0x00), 0, r);
        // A zero length returns the shared EMPTY instance instead of a new chunk.
        assertSame(ByteChunk.EMPTY, r.value);

        // A length of 5 with only two bytes left is truncated.
        e = assertThrows(ProtoException.class, () -> WireUtil.readBytesField(bytes(0x05, 1, 2), 0, new ParseResult()));
        assertEquals(ProtoException.truncated().getMessage(), e.getMessage());
        // Four 0x7F groups plus 0x0F << 28 set all 32 bits, so the int length is -1.
        byte[] negative = bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x0F);
        // A negative length is reported as negativeSize, not as truncated, for both the bytes
        // reader and the string reader.
        e = assertThrows(ProtoException.class, () -> WireUtil.readBytesField(negative, 0, new ParseResult()));
        assertEquals(ProtoException.negativeSize().getMessage(), e.getMessage());
        e = assertThrows(ProtoException.class, () -> WireUtil.readStringField(negative, 0, new ParseResult()));
        assertEquals(ProtoException.negativeSize().getMessage(), e.getMessage());
    }

    @Test
    public void repeatedPackedMessagesAndGroups() throws Exception {
        ParseResult r = new ParseResult();
        // Packed: length 4, then 1, 150, 2.
        IntList packed = new IntList();
        // 0x96 0x01 is 22 + (1 << 7) = 150; the return value 5 is one length byte plus the four
        // payload bytes.
        assertEquals(5, WireUtil.readPackedInt32(bytes(0x04, 0x01, 0x96, 0x01, 0x02), 0, packed, r));
        assertEquals(Arrays.asList(1, 150, 2), packed);
        // The length ends inside the two-byte 150.
        ProtoException e = assertThrows(ProtoException.class,
                () -> WireUtil.readPackedInt32(bytes(0x02, 0x01, 0x96, 0x01), 0, new IntList(), new ParseResult()));
        // A length of 2 covers only 0x01 and 0x96, so the second varint would run past the packed
        // end.
        assertEquals(ProtoException.truncated().getMessage(), e.getMessage());

        // Repeated field 1 (tag 8): 5, then 7; it stops before field 2's tag.
        IntList repeated = new IntList();
        // The first value is read without a tag; reading continues while the next tag is 8, and
        // the returned 3 points at the 0x10 tag, so the caller can handle field 2.
        assertEquals(3, WireUtil.readRepeatedInt32(8, bytes(0x05, 0x08, 0x07, 0x10, 0x09), 0, 5, repeated, r));
        assertEquals(Arrays.asList(5, 7), repeated);

        // Repeated message field 2 (tag 0x12) holding {1: 1} and {1: 2}; it stops before field 3's tag.
        RecSchema schema = new RecSchema();
        // Each element read is added to this list in order.
        ProtoList messages = new ProtoList();
        // 0x12 is field 2 with wire type 2 and 0x18 is field 3 with wire type 0; each message is a
        // length byte followed by 0x08 and a value.
        byte[] data = bytes(0x02, 0x08, 0x01, 0x12, 0x02, 0x08, 0x02, 0x18, 0x00);
        assertEquals(7, WireUtil.readRepeatedMessage(schema, 0x12, data, 0, data.length, messages, r));
        assertEquals(2, messages.size());
        assertEquals(1, ((Rec) messages.get(0)).value);
        assertEquals(2, ((Rec) messages.get(1)).value);
        assertTrue(((Rec) messages.get(1)).frozen);
        // A length past the limit.
        e = assertThrows(ProtoException.class, () -> WireUtil.readMessageField(schema, bytes(0x05, 0x08, 0x01), 0, 3, new ParseResult()));
        // A length of 5 with a limit of 3 points past the limit, so the read is rejected before
        // the schema sees any bytes.
        assertEquals(ProtoException.truncated().getMessage(), e.getMessage());

        // Group 3 (end tag 0x1C) holding {1: 42}, followed by field 4.
        assertEquals(3, WireUtil.readGroupField(schema, bytes(0x08, 0x2A, 0x1C, 0x20, 0x01), 0, 5, 0x1C, r));
        // 0x1C is field 3 with wire type 4, the end-group marker. The schema stops right after it,
        // at 3, leaving field 4's 0x20 for the caller; 0x2A is 42.
        assertEquals(42, ((Rec) r.value).value);
        assertTrue(((Rec) r.value).frozen);
    }

    @Test
    public void unknownFields() throws Exception {
        // Tags carry the wire type in their low three bits: 0x11 is field 2 fixed64, 0x1A is field
        // 3 length-delimited, 0x23 and 0x24 start and end group 4, and 0x2D and 0x3D are fixed32.
        byte[] data = bytes(
                0x08, 0x96, 0x01,                                  // 1: varint 150
                0x11, 1, 2, 3, 4, 5, 6, 7, 8,                      // 2: fixed64
                0x1A, 0x02, 'a', 'b',                              // 3: length-delimited
                0x23, 0x2D, 0xEF, 0xBE, 0xAD, 0xDE, 0x30, 0x00, 0x24, // 4: group {5: fixed32, 6: varint 0}
                0x3D, 0x01, 0x00, 0x00, 0x00);                     // 7: fixed32 1
        UnknownFields fields = UnknownFields.newInstance();
        ParseResult r = new ParseResult();
        int pos = 0;
        // The loop acts like a message parser: it reads a tag, then lets readUnknownField consume
        // that field's payload. Ending exactly at data.length shows that no field was over- or
        // under-read.
        while (pos < data.length) {
            pos = WireUtil.readVarint32(data, pos, r);
            pos = WireUtil.readUnknownField(r.intValue, data, pos, data.length, fields, r);
        }
        assertEquals(data.length, pos);
        assertEquals(Arrays.asList(0x08, 0x11, 0x1A, 0x23, 0x3D), fields.tags);
        // Varints come back as Long and fixed32 values as Integer, so the expected values use 150L
        // here and a plain int 1 below, matching the boxed types under equals.
        assertEquals(150L, fields.values.get(0));
        // Little-endian: byte 1 is the lowest byte and byte 8 the highest.
        assertEquals(0x0807060504030201L, fields.values.get(1));
        assertArrayEquals(bytes('a', 'b'), ((ByteChunk) fields.values.get(2)).bytes);
        // A group becomes a nested UnknownFields; its end tag 0x24 is consumed but not recorded.
        UnknownFields group = (UnknownFields) fields.values.get(3);
        assertEquals(Arrays.asList(0x2D, 0x30), group.tags);
        assertEquals(Arrays.asList((Object) 0xDEADBEEF, 0L), group.values);
        assertEquals(1, fields.values.get(4));

        String invalid = ProtoException.invalidWireType().getMessage();
        // Wire type 6, wire type 4 without a group, and field number 0.
        for (int tag : new int[]{0x0E, 0x0C, 0x00}) {
            // tag & 7 is the wire type and tag >>> 3 the field number: 0x0E is type 6, 0x0C is
            // type 4, and 0x00 has field number 0.
            ProtoException e = assertThrows(ProtoException.class,
                    () -> WireUtil.readUnknownField(tag, bytes(0x00), 0, 1, UnknownFields.newInstance(), new ParseResult()));
            assertEquals(invalid, e.getMessage());
        }
        // A group whose data ends before its end tag.
        ProtoException e = assertThrows(ProtoException.class,
                () -> WireUtil.readUnknownField(0x23, bytes(0x08, 0x01), 0, 2, UnknownFields.newInstance(), new ParseResult()));
        // Group 4 is opened, but only 0x08 0x01 follows, with no 0x24 before the limit.
        assertEquals(ProtoException.malformedGroup().getMessage(), e.getMessage());
    }

    @Test
    public void effectiveAdUnitIdFollowsIncludingAndExcludingPatterns() throws Exception {
        // Entries are checked in list order. The first entry's "ner" occurs in "banner_x" but not
        // at its start, and the third entry pairs an invalid pattern with a valid one.
        JSONObject json = new JSONObject("{\"units\": ["
                + "{\"including\": [\"ner\"], \"effective_ad_unit_id\": \"suffix\"},"
                + "{\"including\": [\"ban\"], \"excluding\": [\"banner_x\"], \"effective_ad_unit_id\": \"excluded\"},"
                + "{\"including\": [\"[\", \"banner_\"], \"effective_ad_unit_id\": \"chosen\"}]}");
        // Clearing the log first means the anyMatch below can succeed only on this call's report.
        ShadowLog.clear();
        // Patterns must match at the start of the id; the bad "[" is reported and skipped.
        assertEquals("chosen", WireUtil.findEffectiveAdUnitId(json, "banner_x", "units"));
        // ShadowLog captures android.util.Log calls, so the report for the invalid "[" can be
        // checked together with its throwable.
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").stream()
                .anyMatch(l -> l.msg.equals("RtbAdapterMap.hasAtleastOneRegexMatch") && l.throwable != null));
        // banner_y matches both the second and the third entry; the second is earlier and its
        // exclusion names only banner_x, so its id is returned.
        assertEquals("excluded", WireUtil.findEffectiveAdUnitId(json, "banner_y", "units"));
        // With no match, an unknown list key or null JSON, the result is an empty string rather
        // than null.
        assertEquals("", WireUtil.findEffectiveAdUnitId(json, "video", "units"));
        assertEquals("", WireUtil.findEffectiveAdUnitId(json, "banner_x", "other"));
        assertEquals("", WireUtil.findEffectiveAdUnitId(null, "banner_x", "units"));
    }

    @Test
    public void fetchAndCertificates() {
        // state is static, so it is reset to keep earlier tests from affecting this one.
        AdCallback.state = 0;
        // The result is expected to be non-null and to carry the same code as
        // AdFetchTask.emptyResult().
        FetchResult result = WireUtil.fetchWithTimeout(RuntimeEnvironment.getApplication(), 0, 1, "unit", "", new AdCallback());
        assertNotNull(result);
        assertEquals(AdFetchTask.emptyResult().code, result.code);
        assertEquals(2, AdCallback.state);

        // parseCertificates stops at its first line: the certificate type's name is a hidden (empty) string,
        // so CertificateFactory.getInstance("") finds no factory and its CertificateException comes through.
        Exception e = assertThrows(Exception.class, () -> WireUtil.parseCertificates("-----BEGIN CERTIFICATE-----\n"));
        // The exception is caught broadly and then its type is checked.
        assertTrue(e instanceof CertificateException);
    }
}
