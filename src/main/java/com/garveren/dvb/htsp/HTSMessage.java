/*
 * Encodes and decodes HTSP messages as an insertion-ordered map from field name to value, so
 * fields go out in the order they were put. Read values are Long, String, byte[], nested
 * HTSMessage or List; on write any Map, List, byte[], Number or Boolean gets its matching type and
 * every other value becomes a string. The typed getters return a default when a field is missing
 * or has another type.
 */
package com.garveren.dvb.htsp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTSP message: named fields of type map, signed 64-bit, string, binary or list, sent as a
 * 4-byte big-endian length and the fields. A field is its type, name length, 4-byte data length,
 * name and data; integers go little-endian in as few bytes as they need, lists as unnamed fields.
 */
public class HTSMessage extends LinkedHashMap<String, Object> {

    /**
     * Type codes from the first byte of each field; read treats any other code as a string.
     */
    private static final int MAP = 1, S64 = 2, STR = 3, BIN = 4, LIST = 5;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public HTSMessage() {
    }

    public HTSMessage(String method) {
        put("method", method);
    }

    public String getMethod() {
        return getString("method", "");
    }

    public String getString(String key, String def) {
        Object v = get(key);
        // Any non-null value becomes text through toString, so a number field reads as its decimal
        // form.
        return v == null ? def : v.toString();
    }

    public long getLong(String key, long def) {
        Object v = get(key);
        return v instanceof Long ? (Long) v : def;
    }

    @SuppressWarnings("unchecked")
    public List<Object> getList(String key) {
        Object v = get(key);
        // Gives a fresh empty list when the field is absent, so callers can iterate without a null
        // check.
        return v instanceof List ? (List<Object>) v : new ArrayList<Object>();
    }

    public byte[] toBytes() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeFields(body, this);
        byte[] b = body.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length prefix counts the field bytes only, not its own 4 bytes.
        writeInt(out, b.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    private static void writeFields(ByteArrayOutputStream out, Map<String, Object> fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            writeField(out, e.getKey(), e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static void writeField(ByteArrayOutputStream out, String name, Object value) {
        int type;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (value instanceof Map) {
            type = MAP;
            writeFields(data, (Map<String, Object>) value);
        } else if (value instanceof List) {
            type = LIST;
            for (Object o : (List<Object>) value) {
                writeField(data, "", o);
            }
        } else if (value instanceof byte[]) {
            type = BIN;
            data.write((byte[]) value, 0, ((byte[]) value).length);
        } else if (value instanceof Number || value instanceof Boolean) {
            type = S64;
            long v = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue();
            // Low byte first until the rest is zero: 300 becomes 2C 01, and 0 has no data bytes.
            // The unsigned shift makes any negative value take all 8 bytes.
            while (v != 0) {
                data.write((int) (v & 0xff));
                v >>>= 8;
            }
        } else {
            type = STR;
            byte[] s = String.valueOf(value).getBytes(UTF8);
            data.write(s, 0, s.length);
        }
        byte[] n = name.getBytes(UTF8);
        out.write(type);
        // The name length is written as one byte, so a name must stay under 256 bytes in UTF-8.
        out.write(n.length);
        writeInt(out, data.size());
        out.write(n, 0, n.length);
        byte[] d = data.toByteArray();
        out.write(d, 0, d.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        // write keeps only the low 8 bits, so the four calls emit the int big-endian: 300 becomes
        // 00 00 01 2C.
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /**
     * Reads one whole message; IOException at the end of the stream.
     */
    public static HTSMessage read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] body = new byte[din.readInt()];
        // readFully waits until the whole body has arrived, so a message split across several
        // socket reads is still read whole.
        din.readFully(body);
        HTSMessage msg = new HTSMessage();
        readFields(body, 0, body.length, msg, null);
        return msg;
    }

    private static void readFields(byte[] b, int pos, int end, Map<String, Object> map, List<Object> list) {
        while (pos < end) {
            int type = b[pos] & 0xff;
            int nameLen = b[pos + 1] & 0xff;
            int len = ((b[pos + 2] & 0xff) << 24) | ((b[pos + 3] & 0xff) << 16) | ((b[pos + 4] & 0xff) << 8) | (b[pos + 5] & 0xff);
            pos += 6;
            String name = new String(b, pos, nameLen, UTF8);
            pos += nameLen;
            Object value;
            switch (type) {
                case MAP:
                    HTSMessage sub = new HTSMessage();
                    readFields(b, pos, pos + len, sub, null);
                    value = sub;
                    break;
                case LIST:
                    List<Object> items = new ArrayList<Object>();
                    // Nested bodies are parsed in place over pos to pos + len; a list passes a
                    // null map, so each value is appended and its name dropped.
                    readFields(b, pos, pos + len, null, items);
                    value = items;
                    break;
                case S64:
                    long v = 0;
                    // The last byte is shifted in first: 2C 01 gives 0x012C, which is 300. A value
                    // shorter than 8 bytes is not sign-extended, so FF alone reads as 255.
                    for (int i = len - 1; i >= 0; i--) {
                        v = (v << 8) | (b[pos + i] & 0xff);
                    }
                    value = v;
                    break;
                case BIN:
                    byte[] bin = new byte[len];
                    System.arraycopy(b, pos, bin, 0, len);
                    value = bin;
                    break;
                default:
                    value = new String(b, pos, len, UTF8);
                    break;
            }
            pos += len;
            if (map != null) {
                map.put(name, value);
            } else {
                list.add(value);
            }
        }
    }
}
