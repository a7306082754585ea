/*
 * Parses a JSON stream into plain Java maps, lists, strings, booleans and numbers. readRoot sniffs
 * the leading bytes. When they equal magicHeader, the rest is decrypted by wrapDecryptedStream and
 * inflated before parsing; otherwise the stream is read as plain UTF-8 JSON. readMap returns an
 * empty map whenever parsing fails or the root is not an object.
 */
package net.vallara.common.utils;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * 获取压缩后的文件内容
 */
public final class SecureJsonReader {

    // header that marks an encrypted and deflated stream
    private static byte[] magicHeader = {0x41, 0x43, 0x42, 0x4a, 0x41, 0x01, 0x00};

    /**
     * 读取压缩后的原始json内容
     *
     * @param is       数据流
     */
    public static Map<String, Object> readMap(InputStream is) {
        Object root = readRoot(is);
        if (root == null || !(root instanceof Map)) {
            return new LinkedHashMap<>();
        }
        return (Map) root;
    }


    private static Object readRoot(InputStream is) {
        JsonReader reader = null;
        boolean useGzip;
        byte[] buf = new byte[magicHeader.length];
        int count = 0;
        try {
            int n;
            // Loops because read may return fewer bytes than asked. A stream shorter than the
            // header leaves count below its length and is treated as plain JSON.
            while (count < buf.length && (n = is.read(buf, count, buf.length - count)) != -1) {
                count += n;
            }
        } catch (IOException e) {
            return null;
        }
        useGzip = (count == magicHeader.length);
        if (useGzip) {
            for (int i = 0; i < magicHeader.length; i++) {
                if (buf[i] != magicHeader[i]) {
                    useGzip = false;
                    break;
                }
            }
        }

        InputStream jsonStream = null;
        if (useGzip) {
            InputStream gis = wrapDecryptedStream(is);
            jsonStream = gis == null ? null : new InflaterInputStream(gis, new Inflater());
        } else {
            // Replays the sniffed bytes ahead of the rest of the stream so plain JSON is parsed
            // from its first byte.
            jsonStream = new SequenceInputStream(new ByteArrayInputStream(buf, 0, count), is);
        }

        Object resultMap;
        try {
            reader = new JsonReader(new InputStreamReader(jsonStream, "UTF-8"));
            resultMap = readValue(reader);
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (JsonFormatException e) {
            return null;
        } finally {
            // Closing the reader also closes the caller's stream through the wrapped readers.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return resultMap;
    }

    /**
     * Null elements are dropped, so [1, null, 2] becomes a two-element list and later indexes
     * shift.
     */
    private static List readList(JsonReader reader) throws IOException, JsonFormatException {
        List resultList = new ArrayList();
        reader.beginArray();
        while (reader.hasNext()) {
            Object v = readValue(reader);
            if (v != null) {
                resultList.add(v);
            }
        }
        reader.endArray();
        return resultList;
    }

    private static Object readValue(JsonReader reader) throws IOException, JsonFormatException {
        JsonToken token = reader.peek();
        switch (token) {
            case BEGIN_ARRAY:
                return readList(reader);
            case BEGIN_OBJECT:
                Map ret = new LinkedHashMap();
                reader.beginObject();
                // Keys whose value is null are left out, and a repeated key keeps the value read
                // last, in LinkedHashMap insertion order.
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    Object v = readValue(reader);
                    if (v != null) {
                        ret.put(key, v);
                    }
                }
                reader.endObject();
                return ret;
            case BOOLEAN:
                return reader.nextBoolean();
            case NUMBER:
                // Numbers are read as text and tried as int, then double. 42 gives Integer 42,
                // while 3.5, 1e3 and 9999999999 (which overflows int) give Double; anything
                // neither accepts becomes null.
                String str = reader.nextString();
                try {
                    return Integer.parseInt(str);
                } catch (NumberFormatException nfe) {
                    try {
                        return Double.parseDouble(str);
                    } catch (NumberFormatException ex) {
                        return null;
                    }
                }
            case STRING:
                return reader.nextString();
            case NULL:
                reader.nextNull();
                return null;
            default:
                // A token that cannot start a value, such as a stray name or end token, becomes a
                // JsonFormatException, which readRoot turns into null.
                throw new JsonFormatException("Invalid jsonToke : " + token);
        }
    }

    private static InputStream wrapDecryptedStream(InputStream is) {
        if (is == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Assembles the key from four 4-character slices of the constant in a fixed order, giving
        // 16 bytes for AES. Changing the order or the constant makes existing encrypted data
        // unreadable.
        sb.append("Iu[Ki}96TZp]pri/".subSequence(4, 8)).append("Iu[Ki}96TZp]pri/".subSequence(0, 4));
        sb.append("Iu[Ki}96TZp]pri/".subSequence(12, 16)).append("Iu[Ki}96TZp]pri/".subSequence(8, 12));
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            SecretKeySpec keySpec = new SecretKeySpec(sb.toString().getBytes("UTF-8"), "AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            // Decryption happens as the returned stream is read. Setup failures are printed and
            // yield null.
            return new CipherInputStream(is, cipher);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Signals a token that cannot begin a value. It never leaves this class, because readRoot
     * catches it.
     */
    static final class JsonFormatException extends Exception {
        JsonFormatException(String msg) {
            super(msg);
        }
    }

}
