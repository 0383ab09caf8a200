/*
 * Groups static helpers: a blocking ad fetch with a time limit, certificate loading through
 * CertificateFactory, a decoder for the protocol-buffer wire format, and regex rules that map an
 * ad unit id to an effective one. The decoders share one convention. Each takes a byte array and a
 * start index, writes what it decoded into a ParseResult (intValue, longValue or value), and
 * returns the index just past the bytes it consumed. Calls therefore chain by feeding one return
 * value into the next call. Because ParseResult is overwritten on each call, a caller must copy a
 * value out before decoding the next one.
 */
package app.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import ads.Holder;
import strings.StringDecoder;
import core.Env;
import text.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WireUtil implements FieldSchemaSource, Disposer {
    public static final ParserStub EMPTY_PARSER = new ParserStub(0);
    public static final Disposer INSTANCE = new WireUtil();

    public WireUtil() {
    }

    /**
     * The Settings argument is not stored; this behaves like the no-argument constructor.
     */
    public WireUtil(Settings settings) {
        this();
    }

    /**
     * Starts an AdFetchTask and blocks the calling thread for up to 50 seconds waiting for its
     * first result. The unusedType argument is ignored and the task always gets 1. Report 3004 is
     * sent on every path, after report 2009 when the wait is interrupted. A timeout or interrupt
     * returns AdFetchTask.emptyResult() instead of null.
     */
    public static FetchResult fetchWithTimeout(Context context, int unusedType, int taskType, String name, String extra, AdCallback callback) {
        AdFetchTask task = new AdFetchTask(context, 1, taskType, name, extra, callback);
        FetchResult result;
        try {
            result = task.results.poll(50000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            task.report(2009, task.startTime, e);
            result = null;
        }
        task.report(3004, task.startTime, null);
        // The shared static state changes only when a result arrived: 3 for result code 7, 2 for
        // any other code. On a timeout it keeps its previous value.
        if (result != null) {
            AdCallback.state = result.code == 7 ? 3 : 2;
        }
        if (result == null) {
            return AdFetchTask.emptyResult();
        }
        return result;
    }

    /**
     * When StringUtils.isMultiCert accepts the input, it is treated as text holding several
     * certificates; otherwise the input is opened as a file path. Any failure, checked or not,
     * leaves through rethrow without being declared.
     */
    public static Certificate[] parseCertificates(String input) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode("", ""));
            Vector vector = new Vector();
            if (StringUtils.isMultiCert(input)) {
                int i = input.indexOf(StringDecoder.decode("", ""));
                // Each pass parses from the current marker to the end of the text, then searches
                // again from one past it. The loop ends when no later marker exists. If the marker
                // never occurs, the whole input is parsed once from index 0.
                do {
                    if (i < 0) {
                        i = 0;
                    }
                    vector.add(factory.generateCertificate(new ByteArrayInputStream(input.substring(i).getBytes())));
                    i = input.indexOf(StringDecoder.decode("", ""), i + 1);
                } while (i > 0);
                return (Certificate[]) vector.toArray(new Certificate[vector.size()]);
            }
            return new Certificate[]{factory.generateCertificate(new FileInputStream(input))};
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Scrambles the bits of a hash code.
    public static int mixHash(int i) {
        // Multiplies, rotates left by 15 and multiplies again, with wrapping int overflow. Both
        // multipliers are odd and rotation loses no bits, so distinct inputs give distinct
        // outputs, and 0 maps to 0.
        return 461845907 * Integer.rotateLeft(-862048943 * i, 15);
    }

    // Reads a base-128 varint; single-byte values take the fast path.
    public static int readVarint32(byte[] buffer, int position, ParseResult result) {
        // Each byte carries 7 value bits, low group first, and every byte but the last has its
        // high bit set. Example: 0x05 alone yields 5 and returns position+1. The pair 0xAC 0x02
        // takes the slow path, yields 0x2C | 2<<7 = 300, and returns position+2.
        int next = position + 1;
        byte b = buffer[position];
        if (b >= 0) {
            result.intValue = b;
            return next;
        }
        return readVarint32Slow(b, buffer, next, result);
    }

    /**
     * Called with the first byte already read and position pointing at the second byte. It unrolls
     * up to five bytes at shifts 7, 14, 21 and 28, and fifth-byte bits beyond 32 fall off. The
     * varint must end inside the array; reading past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int readVarint32Slow(int firstByte, byte[] buffer, int position, ParseResult result) {
        int value = firstByte & 127;
        int pos = position + 1;
        byte b = buffer[position];
        int high;
        if (b < 0) {
            int partial = value | (b & 127) << 7;
            int next = pos + 1;
            byte b1 = buffer[pos];
            int shifted;
            if (b1 >= 0) {
                shifted = b1 << 14;
                result.intValue = partial | shifted;
                return next;
            }
            value = partial | (b1 & 127) << 14;
            pos = next + 1;
            byte b2 = buffer[next];
            if (b2 < 0) {
                partial = value | (b2 & 127) << 21;
                next = pos + 1;
                byte b3 = buffer[pos];
                if (b3 < 0) {
                    int full = partial | (b3 & 127) << 28;
                    int end;
                    // Skip the remaining continuation bytes of an over-long varint.
                    while (true) {
                        end = next + 1;
                        if (buffer[next] >= 0) {
                            break;
                        }
                        next = end;
                    }
                    // Only the low 32 bits are kept, so a negative int written sign-extended as a
                    // ten-byte varint decodes back to the same negative int.
                    result.intValue = full;
                    return end;
                }
                shifted = b3 << 28;
                result.intValue = partial | shifted;
                return next;
            }
            high = b2 << 21;
        } else {
            // Two-byte case: the second byte is non-negative, so no masking is needed.
            high = b << 7;
        }
        result.intValue = value | high;
        return pos;
    }

    /**
     * Uses the same encoding but accumulates into a long. Each continuation byte adds 7 bits at
     * the next shift, and the loop stops at the first byte with its high bit clear. A single-byte
     * value returns at once and is non-negative there.
     */
    public static int readVarint64(byte[] data, int position, ParseResult result) {
        int pos = position + 1;
        long value = data[position];
        if (value < 0L) {
            int next = pos + 1;
            byte b = data[pos];
            long combined = value & 127L | (long) (b & 127) << 7;
            int shift = 7;
            while (b < 0) {
                b = data[next];
                shift += 7;
                combined |= (long) (b & 127) << shift;
                next++;
            }
            result.longValue = combined;
            return next;
        }
        result.longValue = value;
        return pos;
    }

    /**
     * Little-endian: bytes 01 00 00 00 read as 1, and 00 00 00 80 read as Integer.MIN_VALUE.
     */
    public static int readFixed32(byte[] data, int position) {
        int low = data[position] & 255 | (data[position + 1] & 255) << 8 | (data[position + 2] & 255) << 16;
        return (data[position + 3] & 255) << 24 | low;
    }

    /**
     * Little-endian over eight bytes. Each byte is masked with 255L before shifting, so sign
     * extension cannot set higher bits.
     */
    public static long readFixed64(byte[] data, int position) {
        long low = data[position] & 255L | (data[position + 1] & 255L) << 8 | (data[position + 2] & 255L) << 16 | (data[position + 3] & 255L) << 24
                | (data[position + 4] & 255L) << 32 | (data[position + 5] & 255L) << 40 | (data[position + 6] & 255L) << 48;
        return (data[position + 7] & 255L) << 56 | low;
    }

    /**
     * Reads a varint byte count followed by that many bytes decoded with Text.CHARSET. A zero
     * length yields the empty string without touching the data. A negative length, which arises
     * when the varint sets bit 31, throws negativeSize.
     */
    public static int readStringField(byte[] data, int dataStart, ParseResult result) throws ProtoException {
        dataStart = readVarint32(data, dataStart, result);
        int length = result.intValue;
        if (length >= 0) {
            if (length == 0) {
                result.value = "";
                return dataStart;
            }
            result.value = new String(data, dataStart, length, Text.CHARSET);
            return dataStart + length;
        }
        throw ProtoException.negativeSize();
    }

    /**
     * Same layout as readStringField, but the bytes go through Utf8Codec.decode instead of the
     * String constructor.
     */
    public static int readUtf8Field(byte[] data, int dataStart, ParseResult result) throws ProtoException {
        dataStart = readVarint32(data, dataStart, result);
        int length = result.intValue;
        if (length >= 0) {
            if (length == 0) {
                result.value = "";
                return dataStart;
            }
            result.value = Utf8Codec.decode(data, dataStart, length);
            return dataStart + length;
        }
        throw ProtoException.negativeSize();
    }

    /**
     * Unlike the string readers, this also rejects a length larger than the bytes remaining; for
     * example, length 10 with 4 bytes left throws truncated. Empty fields share ByteChunk.EMPTY.
     */
    public static int readBytesField(byte[] data, int dataStart, ParseResult result) throws ProtoException {
        dataStart = readVarint32(data, dataStart, result);
        int length = result.intValue;
        if (length < 0) {
            throw ProtoException.negativeSize();
        } else if (length <= data.length - dataStart) {
            if (length == 0) {
                result.value = ByteChunk.EMPTY;
                return dataStart;
            }
            result.value = ByteChunk.copyFrom(data, dataStart, length);
            return dataStart + length;
        } else {
            throw ProtoException.truncated();
        }
    }

    /**
     * Reads a varint length, inlining the one-byte case, then parses a nested message over exactly
     * that span into a fresh instance. The check compares against limit - pos, so a large length
     * cannot overflow a sum. makeImmutable runs only after parseInto finishes. The returned index
     * is always the end of the span.
     */
    public static int readMessageField(RecordSchema schema, byte[] data, int read, int limit, ParseResult result) throws ProtoException {
        int pos = read + 1;
        int length = data[read];
        if (length < 0) {
            pos = readVarint32Slow(length, data, pos, result);
            length = result.intValue;
        }
        if (length < 0 || length > limit - pos) {
            throw ProtoException.truncated();
        }
        Object message = schema.newInstance();
        int end = length + pos;
        schema.parseInto(message, data, pos, end, result);
        schema.makeImmutable(message);
        result.value = message;
        return end;
    }

    /**
     * Groups carry no length prefix, so parsePartial reads up to the group's end tag and its
     * returned index is passed on. The schema must be a GeneratedSchema, or the cast throws
     * ClassCastException.
     */
    public static int readGroupField(RecordSchema schema, byte[] data, int read, int limit, int groupTag, ParseResult result) {
        GeneratedSchema generated = (GeneratedSchema) schema;
        Object message = generated.newInstance();
        read = generated.parsePartial(message, data, read, limit, groupTag, result);
        generated.makeImmutable(message);
        result.value = message;
        return read;
    }

    /**
     * The caller has already read the first element's tag. After each value the next tag is
     * peeked. If that tag differs from fieldTag, the loop stops and the returned index points at
     * the tag itself, not past it, so the caller reads it again. Example: tag 8 with values 1 and
     * 2, then tag 16, returns the offset of the 16.
     */
    public static int readRepeatedInt32(int fieldTag, byte[] data, int dataPos, int dataEnd, ProtoList list, ParseResult result) {
        IntList intList = (IntList) list;
        int i = readVarint32(data, dataPos, result);
        intList.addInt(result.intValue);
        while (i < dataEnd) {
            dataPos = readVarint32(data, i, result);
            if (fieldTag != result.intValue) {
                break;
            }
            i = readVarint32(data, dataPos, result);
            intList.addInt(result.intValue);
        }
        return i;
    }

    /**
     * Packed form is one varint byte count followed by the values back to back. If the last value
     * runs past the counted end, read overshoots and truncated is thrown.
     */
    public static int readPackedInt32(byte[] data, int dataPos, ProtoList list, ParseResult result) throws ProtoException {
        IntList intList = (IntList) list;
        int read = readVarint32(data, dataPos, result);
        int end = result.intValue + read;
        while (read < end) {
            read = readVarint32(data, read, result);
            intList.addInt(result.intValue);
        }
        if (read == end) {
            return read;
        }
        throw ProtoException.truncated();
    }

    /**
     * Uses the same peek-and-stop pattern as readRepeatedInt32, with each element a
     * length-prefixed message bounded by dataEnd.
     */
    public static int readRepeatedMessage(RecordSchema schema, int fieldTag, byte[] data, int dataPos, int dataEnd, ProtoList messages, ParseResult result) throws ProtoException {
        dataPos = readMessageField(schema, data, dataPos, dataEnd, result);
        messages.add(result.value);
        while (dataPos < dataEnd) {
            int nextPos = readVarint32(data, dataPos, result);
            if (fieldTag != result.intValue) {
                break;
            }
            nextPos = readMessageField(schema, data, nextPos, dataEnd, result);
            messages.add(result.value);
            dataPos = nextPos;
        }
        return dataPos;
    }

    /**
     * Stores a field the schema does not know, keyed by its full tag. The low three bits select
     * the wire type: 0, 1, 2, 3 and 5 are kept. Field number 0, end-group (4), and types 6 and 7
     * throw invalidWireType.
     */
    public static int readUnknownField(int tag, byte[] data, int dataPos, int dataEnd, UnknownFields fields, ParseResult result) throws ProtoException {
        if (tag >>> 3 != 0) {
            int wireType = tag & 7;
            if (wireType == 0) {
                int end = readVarint64(data, dataPos, result);
                fields.addField(tag, result.longValue);
                return end;
            } else if (wireType == 1) {
                fields.addField(tag, readFixed64(data, dataPos));
                return dataPos + 8;
            } else if (wireType == 2) {
                int start = readVarint32(data, dataPos, result);
                int length = result.intValue;
                if (length < 0) {
                    throw ProtoException.negativeSize();
                } else if (length <= data.length - start) {
                    if (length == 0) {
                        fields.addField(tag, ByteChunk.EMPTY);
                    } else {
                        fields.addField(tag, ByteChunk.copyFrom(data, start, length));
                    }
                    return start + length;
                } else {
                    throw ProtoException.truncated();
                }
            } else if (wireType == 3) {
                // A group ends at the matching end-group tag.
                int endTag = tag & ~7 | 4;
                // Example: tag 27 (field 3, type 3) gives endTag 28. Nested fields, including
                // inner groups, are read recursively into their own UnknownFields, which is stored
                // as one value.
                int lastTag = 0;
                UnknownFields group = UnknownFields.newInstance();
                while (dataPos < dataEnd) {
                    dataPos = readVarint32(data, dataPos, result);
                    lastTag = result.intValue;
                    if (lastTag == endTag) {
                        break;
                    }
                    dataPos = readUnknownField(lastTag, data, dataPos, dataEnd, group, result);
                }
                // Throws when the data ran out before the end tag, or when a nested read moved
                // past dataEnd.
                if (dataPos > dataEnd || lastTag != endTag) {
                    throw ProtoException.malformedGroup();
                }
                fields.addField(tag, group);
                return dataPos;
            } else if (wireType == 5) {
                fields.addField(tag, readFixed32(data, dataPos));
                return dataPos + 4;
            } else {
                throw ProtoException.invalidWireType();
            }
        }
        throw ProtoException.invalidWireType();
    }

    @Override
    public SchemaField[] createFieldSchemas() {
        // Returns a new one-element array on every call.
        return new SchemaField[]{new DefaultSchemaField()};
    }

    /**
     * The source must be a Holder, or the cast throws ClassCastException.
     */
    @Override
    public void dispose(Object source) {
        ((Holder) source).release();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable source) throws T {
        // T is erased, so the cast does nothing at run time and the original throwable propagates
        // unchanged. The RuntimeException return type only lets callers write throw rethrow(...),
        // so the compiler sees that path end.
        throw (T) source;
    }

    /**
     * Uses lookingAt, so a pattern only has to match a prefix of id: abc matches abcdef but bcd
     * does not. A null array or null id gives false. A pattern that fails to compile is reported
     * through ErrorReporter and skipped, so the remaining patterns still run.
     */
    public static boolean hasRegexMatch(JSONArray json, String id) {
        if (json != null && id != null) {
            for (int i = 0; i < json.length(); i++) {
                String pattern = json.optString(i);
                try {
                    if (Pattern.compile(pattern).matcher(id).lookingAt()) {
                        return true;
                    }
                } catch (PatternSyntaxException e) {
                    ReporterConfig adMap = Env.app.adMap;
                    ErrorReporter.get(adMap.context, adMap.info).log(e, "RtbAdapterMap.hasAtleastOneRegexMatch");
                }
            }
        }
        return false;
    }

    /**
     * Scans the array under includingKey and returns effective_ad_unit_id of the first entry whose
     * including patterns match id and whose excluding patterns do not. A missing excluding array
     * excludes nothing, and a missing including array never matches. No match, a null json or a
     * missing key all give the empty string.
     */
    public static String findEffectiveAdUnitId(JSONObject json, String id, String includingKey) {
        if (json == null) {
            return "";
        }
        JSONArray entries = json.optJSONArray(includingKey);
        if (entries != null) {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null) {
                    JSONArray including = entry.optJSONArray("including");
                    JSONArray excluding = entry.optJSONArray("excluding");
                    if (hasRegexMatch(including, id) && !hasRegexMatch(excluding, id)) {
                        return entry.optString("effective_ad_unit_id", "");
                    }
                }
            }
        }
        return "";
    }
}
