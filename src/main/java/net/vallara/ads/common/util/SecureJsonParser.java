/*
 * Parses JSON into LinkedHashMap, ArrayList, String, Boolean, Integer or Double values. The input
 * is read either as plain UTF-8 or, after a seven-byte header, AES-decrypted and then inflated
 * with the caller's Inflater. parseJsonMap drives readJsonStream, which picks the path, while
 * parseValue and parseArray recurse through nested values. Read, decrypt and parse failures are
 * reported to Crashlytics and end as an empty map, as does a top-level value that is not an
 * object.
 */
package net.vallara.ads.common.util;

import com.crashlytics.android.core.CrashlyticsCore;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

//用于解密压缩后的json, 不带魔数头的数据按明文json解析
public final class SecureJsonParser {
    /**
     * Compared against the start of the input; the stream is treated as encrypted only when all
     * seven bytes match exactly.
     */
    private static byte[] magicHeader = {0x41, 0x43, 0x42, 0x4A, 0x41, 0x01, 0x00};

    /**
     * Wraps the rest of the input in a decrypting CipherInputStream. It returns null when the
     * input is null or the cipher cannot be set up, which readJsonStream turns into a failed
     * parse.
     */
    private static InputStream decryptStream(InputStream input) {
        if (input == null) {
            return null;
        }
        // AES密钥由该字符串按4个字符分段重新排列得到
        String keySource = "Iu[Ki}96TZp]pri/";
        StringBuilder aesKeyBuilder = new StringBuilder();
        // The four 4-character slices are joined in the order second, first, fourth, third, giving
        // a 16-character ASCII key, so 16 UTF-8 bytes and an AES-128 key.
        aesKeyBuilder.append(keySource.subSequence(4, 8)).append(keySource.subSequence(0, 4)).append(keySource.subSequence(12, 16)).append(keySource.subSequence(8, 12));
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKeyBuilder.toString().getBytes("UTF-8"), "AES"));
            return new CipherInputStream(input, cipher);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {}
            return null;
        }

    }

    /**
     * Reads one JSON value. JSON null and values that parse to null are dropped from their
     * enclosing object or array.
     */
    private static Object parseValue(JsonReader reader) throws IOException, JsonParseException {

        final JsonToken jsonToken = reader.peek();

        switch (jsonToken) {
        case STRING:
            return reader.nextString();
        case BOOLEAN:
            return reader.nextBoolean();
        case NUMBER:
            // Numbers are read as text so one token can be tried as int and then as double: "42"
            // gives Integer 42, while "3.5" or "3000000000" fall through to Double.
            String numberString = reader.nextString();
            try {
                // A failed int parse is reported to Crashlytics, so every number that is not an
                // int produces a report before the double fallback.
                return Integer.parseInt(numberString);
            } catch (NumberFormatException e) {
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable ignored) {}
            }
            try {
                return Double.parseDouble(numberString);
            } catch (NumberFormatException e) {
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable ignored) {}
            }
            return null;
            case BEGIN_OBJECT:
                // LinkedHashMap keeps keys in document order; a repeated key keeps its first
                // position but takes the last non-null value.
                final Map m = new LinkedHashMap();
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    Object value = parseValue(reader);
                    if (value != null) {
                        m.put(key, value);
                    }
                }
                reader.endObject();
                return m;
                case BEGIN_ARRAY:
                    return parseArray(reader);
                    case NULL:
                        reader.nextNull();
                        return null;
                    case NAME:
                    case END_DOCUMENT:
                    case END_ARRAY:
                    case END_OBJECT:
                    default:
                        throw new JsonParseException("Invalid jsonToke : " + jsonToken);
        }
    }

    static final class JsonParseException extends Exception {
        JsonParseException(String msg) {
            super(msg);
        }
    }

    /**
     * Returns the parsed top-level object; a null result or a top-level array or scalar gives a
     * new empty map, so callers never receive null.
     */
    public static Map<String, Object> parseJsonMap(InputStream inputStream, Inflater inflater) {
        Object jsonObject = readJsonStream(inputStream, inflater);
        if (jsonObject == null || !(jsonObject instanceof Map)) {
            return new LinkedHashMap<String, Object>();
        }
        return (Map<String, Object>) jsonObject;
    }

    private static Object readJsonStream(InputStream inputStream, Inflater inflater) {
        byte[] compare = new byte[magicHeader.length];
        int count = 0;
        try {
            // A single read may return fewer bytes than requested, so keep reading until the
            // buffer is full or the stream ends.
            int n;
            while (count < compare.length
                    && (n = inputStream.read(compare, count, compare.length - count)) != -1) {
                count += n;
            }
        } catch (IOException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {}
            return null;
        }

        boolean magicValid = (count == magicHeader.length);
        for (int i = 0; i < magicHeader.length && magicValid; i++) {
            if (compare[i] != magicHeader[i]) {
                magicValid = false;
            }
        }

        InputStream jsonInput;

        if (magicValid) {
            InputStream deStream = decryptStream(inputStream);
            // The decrypted bytes are inflated with the caller's Inflater, which this method does
            // not end; a failed cipher setup leaves jsonInput null and the parse below fails.
            jsonInput = (deStream == null) ? null : new InflaterInputStream(deStream, inflater);
        } else {
            // The peeked bytes are replayed ahead of the untouched rest of the stream, so plain
            // JSON is parsed from its first byte, even when fewer than seven bytes arrived.
            ByteArrayInputStream bas = new ByteArrayInputStream(compare, 0, count);
            jsonInput = new SequenceInputStream(bas, inputStream);
        }

        try {
            JsonReader jsonReader = new JsonReader(new InputStreamReader(jsonInput, "UTF-8"));
            return parseValue(jsonReader);
        } catch (Exception e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {}
            return null;
        }
    }

    /**
     * Elements keep their order and JSON nulls are left out, so [1,null,2] becomes a two-element
     * list.
     */
    private static List parseArray(JsonReader reader) throws IOException, JsonParseException {
        List valueList = new ArrayList();
        reader.beginArray();
        while (reader.hasNext()) {
            Object value = parseValue(reader);
            if (value != null) {
                valueList.add(value);
            }
        }
        reader.endArray();
        return valueList;
    }
}
