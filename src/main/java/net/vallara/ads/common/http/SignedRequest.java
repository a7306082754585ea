/*
 * Builds HMAC-signed request parameters from a JSON body, and for responses unwraps a content
 * field that may be AES-encrypted. performRequest turns the body into a parameter map through
 * buildParams. That method either signs the plain JSON text, or encrypts it first and then signs
 * the Base64 ciphertext. Depending on the method and formParams, the map is sent as a URL-encoded
 * body, as multipart parts, or as request parameters. setSignKey must run before performRequest,
 * because a missing or wrongly sized key fails the request with code -106 before anything is sent.
 * parseJson reverses the wrapping on the reply using the same aesKey field.
 */
package net.vallara.ads.common.http;

import android.text.TextUtils;
import android.util.Base64;

import com.crashlytics.android.core.CrashlyticsCore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import net.vallara.ads.common.util.ErrorInfo;
import com.tormerio.commons.http.connection.HttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

final public class SignedRequest extends HttpRequest {
    /**
     * Selects the encrypted 'a' envelope in buildParams when true; the constructor leaves it
     * false.
     */
    private boolean useAes = false;
    /**
     * Holds the substituted 32-character HMAC key stored by setSignKey; null means no usable key,
     * which buildSignedParams turns into MissingHashKeyException.
     */
    private String signKey = null;
    /**
     * Key-version label passed through unchanged as the sig_kv parameter; it is left out of the
     * request when null.
     */
    private String sigKv = null;
    /**
     * AES key text used both to encrypt outgoing bodies and to decrypt 'a' replies in parseJson;
     * its default-charset bytes must be 16, 24 or 32 long for Cipher.init to accept them.
     */
    private String aesKey = null;
    /**
     * Must be a non-empty decimal integer string before an encrypted request is built, because it
     * is sent in normalised form as cten_kv.
     */
    private String cipherKeyVersion = null;

    /**
     * buildParams serialises this payload when the request is performed, not at construction, so
     * changes made to the object before then are included.
     */
    private final JSONObject requestBody;
    /**
     * When non-null, POST requests add the signed fields to this list as multipart parts instead
     * of sending a URL-encoded body; it starts null.
     */
    private List<MultiPart> formParams = null;

    public SignedRequest(String url, HttpConnection.HttpMethod method, JSONObject body) {
        super(url, method);
        this.requestBody = body;
        this.useAes = false;
    }

    /**
     * Builds the map every request shares: content, an optional sig_kv, and signature, which is
     * the lowercase hex HMAC-SHA256 of content under signKey. content goes into the map before the
     * key check, but the map is discarded when the key is null because the exception propagates.
     * Example: content of 20 characters with key version "3" gives three entries, and the
     * signature is 64 hex characters.
     */
    private static HashMap<String, String> buildSignedParams(String content, String sig_kv, String signKey) throws MissingHashKeyException {
        HashMap<String, String> params = new HashMap<>();
        params.put("content", content);

        if(sig_kv != null){
            params.put("sig_kv", sig_kv);
        }

        if (signKey == null) {
            throw new MissingHashKeyException();
        }

        String signature = hmacSha256Hex(content, signKey);
        params.put("signature", signature);

        return params;
    }

    /**
     * Encrypts body.toString() with AES/ECB/PKCS5Padding, Base64-encodes the ciphertext, and signs
     * that Base64 text rather than the plain JSON. It then tags the map with cten 'a' and the key
     * version. Every crypto setup failure is logged and rethrown as AssertionError, so only a
     * missing sign key surfaces as a checked exception.
     */
    private HashMap<String, String> encryptParams(JSONObject body) throws MissingHashKeyException {
        // Checked first so that an absent version fails before any encryption work;
        // Integer.valueOf below would also throw on null or non-numeric text.
        if (TextUtils.isEmpty(cipherKeyVersion)) {
            throw new AssertionError();
        }

        String cipherKey = aesKey;
        // prepare encrypter
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            try {
                // The logging call is wrapped so that a failure inside the crash reporter itself
                // cannot replace the original exception.
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
            throw new AssertionError(e);
        } catch (NoSuchPaddingException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
            throw new AssertionError(e);
        }
        // getBytes uses the platform default charset; Cipher.init rejects the key unless this
        // yields 16, 24 or 32 bytes.
        SecretKeySpec skeySpec = new SecretKeySpec(cipherKey.getBytes(), "AES");
        try {
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        } catch (InvalidKeyException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
            throw new AssertionError(e);
        }

        // do encrypting
        byte[] encrypted = null;
        try {
            // PKCS5 padding always adds 1 to 16 bytes, so a 20-byte JSON string encrypts to 32
            // bytes and a 32-byte string to 48.
            encrypted = cipher.doFinal(body.toString().getBytes());
        } catch (IllegalBlockSizeException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
            throw new AssertionError(e);
        } catch (BadPaddingException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
            throw new AssertionError(e);
        }

        // The '=' padding and line breaks are dropped, so 32 ciphertext bytes give 43 characters
        // instead of 44.
        String encryptedBase64 = Base64.encodeToString(encrypted, Base64.NO_PADDING | Base64.NO_WRAP);

        HashMap<String, String> params = buildSignedParams(encryptedBase64, this.sigKv, signKey);
        params.put("cten", "a");
        // Passing through Integer makes the sent value canonical, e.g. '007' is sent as '7'; a
        // non-numeric version throws NumberFormatException here.
        params.put("cten_kv", Integer.valueOf(cipherKeyVersion).toString());
        return params;
    }

    /**
     * performRequest calls this single entry point; both branches return a fresh signed map and
     * can throw the same MissingHashKeyException.
     */
    private HashMap<String, String> buildParams(JSONObject body, boolean useAes) throws MissingHashKeyException {
        if (useAes) {
            return encryptParams(body);
        } else {
            return buildPlainParams(body);
        }
    }

    /**
     * Signs the exact string that body.toString() produces, so the receiver must verify against
     * the same serialisation; cten 'p' marks the content as plain.
     */
    private HashMap<String, String> buildPlainParams(JSONObject body) throws MissingHashKeyException {
        HashMap<String, String> params = buildSignedParams(body.toString(), this.sigKv, signKey);
        params.put("cten", "p");
        return params;
    }

    /**
     * Joins entries as key=value separated by '&', in HashMap iteration order, so the field order
     * is not fixed. Only values are URL-encoded; keys are appended as they are. Example:
     * {content='a b', cten='p'} can give 'content=a+b&cten=p' or 'cten=p&content=a+b'.
     */
    private static String toQueryString(Map<String, String> params) {
        StringBuffer queryStringBuffer = new StringBuffer("");
        boolean first = true;
        for (String key : params.keySet()) {
            if (first) {
                first = false;
            } else {
                queryStringBuffer.append("&");
            }
            try {
                queryStringBuffer.append(key + "=" + URLEncoder.encode(params.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable ignored) {
                }
                e.printStackTrace();
            }

        }

        return queryStringBuffer.toString();
    }

    /**
     * Ignores the passed map and returns null; for non-POST requests, performRequest sets the
     * parameters through super.setParams instead.
     */
    @Override
    final public HttpRequest setParams(Map<String, String> params) {
        return null;
    }

    /**
     * Stores the signing key after passing each of its 32 characters through a fixed one-to-one
     * character table, and stores sig_kv as given. A key whose length is not exactly 32, e.g. 31
     * or 33 characters, is stored as null, which later makes performRequest return error -106. A
     * null signKey argument throws NullPointerException at the length check.
     */
    final public void setSignKey(String signKey, String sig_kv) {
        char current;
        char[] transform;

        if (signKey.length() != 32) {
            signKey = null;
        }else {

            // each character of the key is substituted through a fixed table
            transform = new char[33];

            // Only printable ASCII from ' ' to '~' has a mapping; every other character falls
            // through to default.
            for (int index = 0; index < 32; index++) {
                current = signKey.charAt(index);

                switch (current) {
                    case ' ':
                        transform[index] = 'f';
                        break;
                    case '!':
                        transform[index] = 'v';
                        break;
                    case '"':
                        transform[index] = 'r';
                        break;
                    case '#':
                        transform[index] = 'H';
                        break;
                    case '$':
                        transform[index] = ';';
                        break;
                    case '%':
                        transform[index] = 'W';
                        break;
                    case '&':
                        transform[index] = 'V';
                        break;
                    case '\'':
                        transform[index] = 'm';
                        break;
                    case '(':
                        transform[index] = 'I';
                        break;
                    case ')':
                        transform[index] = 'G';
                        break;
                    case '*':
                        transform[index] = '+';
                        break;
                    case '+':
                        transform[index] = 'F';
                        break;
                    case ',':
                        transform[index] = '`';
                        break;
                    case '-':
                        transform[index] = 'Z';
                        break;
                    case '.':
                        transform[index] = 'z';
                        break;
                    case '/':
                        transform[index] = 'k';
                        break;
                    case '0':
                        transform[index] = 'E';
                        break;
                    case '1':
                        transform[index] = 'n';
                        break;
                    case '2':
                        transform[index] = '/';
                        break;
                    case '3':
                        transform[index] = '9';
                        break;
                    case '4':
                        transform[index] = '-';
                        break;
                    case '5':
                        transform[index] = '2';
                        break;
                    case '6':
                        transform[index] = '|';
                        break;
                    case '7':
                        transform[index] = '%';
                        break;
                    case '8':
                        transform[index] = '\\';
                        break;
                    case '9':
                        transform[index] = 'S';
                        break;
                    case ':':
                        transform[index] = '}';
                        break;
                    case ';':
                        transform[index] = 'T';
                        break;
                    case '<':
                        transform[index] = 't';
                        break;
                    case '=':
                        transform[index] = 'y';
                        break;
                    case '>':
                        transform[index] = 'd';
                        break;
                    case '?':
                        transform[index] = 'l';
                        break;
                    case '@':
                        transform[index] = ' ';
                        break;
                    case 'A':
                        transform[index] = 'o';
                        break;
                    case 'B':
                        transform[index] = 'g';
                        break;
                    case 'C':
                        transform[index] = '[';
                        break;
                    case 'D':
                        transform[index] = 'a';
                        break;
                    case 'E':
                        transform[index] = 's';
                        break;
                    case 'F':
                        transform[index] = 'Y';
                        break;
                    case 'G':
                        transform[index] = 'X';
                        break;
                    case 'H':
                        transform[index] = ')';
                        break;
                    case 'I':
                        transform[index] = 'u';
                        break;
                    case 'J':
                        transform[index] = '4';
                        break;
                    case 'K':
                        transform[index] = '>';
                        break;
                    case 'L':
                        transform[index] = 'U';
                        break;
                    case 'M':
                        transform[index] = '\'';
                        break;
                    case 'N':
                        transform[index] = 'Q';
                        break;
                    case 'O':
                        transform[index] = '?';
                        break;
                    case 'P':
                        transform[index] = '#';
                        break;
                    case 'Q':
                        transform[index] = 'O';
                        break;
                    case 'R':
                        transform[index] = 'A';
                        break;
                    case 'S':
                        transform[index] = '{';
                        break;
                    case 'T':
                        transform[index] = ':';
                        break;
                    case 'U':
                        transform[index] = '3';
                        break;
                    case 'V':
                        transform[index] = '"';
                        break;
                    case 'W':
                        transform[index] = 'M';
                        break;
                    case 'X':
                        transform[index] = 'B';
                        break;
                    case 'Y':
                        transform[index] = 'i';
                        break;
                    case 'Z':
                        transform[index] = '=';
                        break;
                    case '[':
                        transform[index] = 'q';
                        break;
                    case '\\':
                        transform[index] = 'P';
                        break;
                    case ']':
                        transform[index] = 'h';
                        break;
                    case '^':
                        transform[index] = '(';
                        break;
                    case '_':
                        transform[index] = '0';
                        break;
                    case '`':
                        transform[index] = 'x';
                        break;
                    case 'a':
                        transform[index] = 'c';
                        break;
                    case 'b':
                        transform[index] = '7';
                        break;
                    case 'c':
                        transform[index] = 'j';
                        break;
                    case 'd':
                        transform[index] = '_';
                        break;
                    case 'e':
                        transform[index] = 'J';
                        break;
                    case 'f':
                        transform[index] = '6';
                        break;
                    case 'g':
                        transform[index] = '&';
                        break;
                    case 'h':
                        transform[index] = 'L';
                        break;
                    case 'i':
                        transform[index] = 'R';
                        break;
                    case 'j':
                        transform[index] = ',';
                        break;
                    case 'k':
                        transform[index] = 'w';
                        break;
                    case 'l':
                        transform[index] = 'e';
                        break;
                    case 'm':
                        transform[index] = 'b';
                        break;
                    case 'n':
                        transform[index] = 'N';
                        break;
                    case 'o':
                        transform[index] = 'D';
                        break;
                    case 'p':
                        transform[index] = '<';
                        break;
                    case 'q':
                        transform[index] = '~';
                        break;
                    case 'r':
                        transform[index] = '.';
                        break;
                    case 's':
                        transform[index] = 'p';
                        break;
                    case 't':
                        transform[index] = '!';
                        break;
                    case 'u':
                        transform[index] = '*';
                        break;
                    case 'v':
                        transform[index] = ']';
                        break;
                    case 'w':
                        transform[index] = '^';
                        break;
                    case 'x':
                        transform[index] = '1';
                        break;
                    case 'y':
                        transform[index] = '@';
                        break;
                    case 'z':
                        transform[index] = '$';
                        break;
                    case '{':
                        transform[index] = 'C';
                        break;
                    case '|':
                        transform[index] = 'K';
                        break;
                    case '}':
                        transform[index] = '8';
                        break;
                    case '~':
                        transform[index] = '5';
                        break;
                    default:
                        // characters below ' ' stay '\0', characters above '~' become '\u00cc'
                        if (current > '~') {
                            transform[index] = '\u00cc';
                        }
                        break;
                }
            }
            // The array has 33 slots and the last is set to zero, but only the first 32 are copied
            // into the key, so the terminator never reaches the string.
            transform[32] = 0x0000;
            signKey = String.copyValueOf(transform,0,32);
        }
        // Assigned in every case, so a bad key also clears any valid key stored earlier.
        this.signKey = signKey;
        this.sigKv = sig_kv;

    }

    /**
     * Reverses encryptParams: Base64-decodes the content, decrypts it with AES/ECB/PKCS5 under
     * cipherKey, and parses the UTF-8 text as JSON. Empty input, a wrong key or damaged ciphertext
     * (padding or block-size errors), and non-JSON plaintext all return null instead of throwing.
     * A missing algorithm or an unusable key length still throws AssertionError.
     */
    private static JSONObject decryptContent(String content, String cipherKey) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        // DEFAULT decoding accepts the unpadded, unwrapped text produced by the NO_PADDING |
        // NO_WRAP encoding on the sending side.
        byte[] decoded = Base64.decode(content, Base64.DEFAULT);
        byte[] decrypted;

        SecretKeySpec skeySpec = new SecretKeySpec(cipherKey.getBytes(), "AES");

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
            throw new AssertionError(e);
        } catch (NoSuchPaddingException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
            throw new AssertionError(e);
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        } catch (InvalidKeyException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
            throw new AssertionError(e);
        }
        try {
            decrypted = cipher.doFinal(decoded);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
            return null;
        } catch (BadPaddingException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
            return null;
        }

        // Stays null if parsing fails, so the caller sees the same null as for a decryption
        // failure.
        JSONObject json = null;
        try {
            json = new JSONObject(new String(decrypted, "utf-8"));
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        }

        return json;
    }

    /**
     * Computes the HMAC-SHA256 of the UTF-8 bytes of value under the UTF-8 bytes of key, and
     * renders it as lowercase hex with two characters per byte, 64 characters in all for the
     * 32-byte digest.
     */
    private static String hmacSha256Hex(String value, String key) {
        String type = "HmacSHA256";
        byte[] rawHmac = null;
        Mac mac;
        try {
            mac = Mac.getInstance(type);
            SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"), type);
            mac.init(secret);
            rawHmac = mac.doFinal(value.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
            return null;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        }

        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < rawHmac.length; i++) {
            // %02x on a byte prints its unsigned value, so -1 becomes 'ff' and 10 becomes '0a',
            // which keeps every byte at two characters.
            hexString.append(String.format("%02x", rawHmac[i]));
        }

        return hexString.toString();
    }

    /**
     * Builds and attaches the signed parameters, then delegates to HttpRequest.performRequest.
     * POST requests get a form-urlencoded Content-Type plus either a query-string body or, when
     * formParams is set, extra multipart parts. Other methods pass the map to the inherited
     * setParams, bypassing this class's override. A missing sign key stops the request here: the
     * -106 ErrorInfo is stored in error, reported and returned without calling super.
     */
    @Override
    final protected ErrorInfo performRequest() {
        try {
            if(config.method == HttpConnection.HttpMethod.POST) {
                addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                if (formParams == null) {
                    setBody(toQueryString(buildParams(requestBody, useAes)));
                } else {
                    HashMap<String, String> params = buildParams(requestBody, useAes);
                    for (String key : params.keySet()) {
                        // The signed fields go after any parts already in the list, and the whole
                        // list is then handed over.
                        formParams.add(new MultiPart(key, params.get(key)));
                    }
                    setMultiParts(formParams);
                }
            }else{
                // super. is required here because this class's setParams override discards its
                // argument.
                super.setParams(buildParams(requestBody,useAes));
            }
        } catch (MissingHashKeyException e) {
            error = new ErrorInfo(-106, "Invalid or No Available Hash Key");
            reportError(error);
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
            return error;
        }
        return super.performRequest();
    }

    /**
     * Unwraps replies after the base parser runs. When cten is 'a', content is decrypted with
     * aesKey and stored under data, replacing any existing data value. The envelope fields cten,
     * cten_kv and content are removed in every case, so a plain 'p' reply keeps its other fields
     * but loses content, and a failed decryption adds no data.
     */
    @Override
    final protected JSONObject parseJson(byte[] data) {
        JSONObject json = super.parseJson(data);
        // A null from the base parser is passed straight through, before any field access.
        if (json == null) {
            return json;
        }

        // optString gives an empty string when cten is absent, so replies without it are treated
        // as not encrypted.
        if (TextUtils.equals(json.optString("cten"), "a")) {
            String key = aesKey;
            JSONObject decrypted = decryptContent(json.optString("content"), key);
            if (decrypted != null) {
                try {
                    json.put("data", decrypted);
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        json.remove("cten");
        json.remove("cten_kv");

        json.remove("content");

        return json;
    }

    /**
     * Checked exception that buildSignedParams throws when no usable sign key is stored;
     * performRequest converts it to error code -106.
     */
    static public final class MissingHashKeyException extends Exception {
        public MissingHashKeyException() {
            super("Invalid or No availble Hash key");
        }
    }

}
