/*
 * Sends a JSON payload as a signed and optionally AES-encrypted HTTP request, and unwraps
 * encrypted responses. performRequest turns the payload into a parameter map through buildParams.
 * That map holds either the signed plain JSON or the signed cipher text, and it becomes a form
 * body for POST or query parameters otherwise. Signing and encryption keys come from setSignKey
 * and setEncryptionKey when set, else from ConfigReader, and every key passes through deriveKey
 * first. parseJson reverses the encryption on responses marked cten "a", using the same encryption
 * key.
 */
package com.tormerio.commons.http;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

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

import org.json.JSONException;
import org.json.JSONObject;

import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.utils.HexCodec;
import com.tormerio.commons.utils.NetworkResponse;
import com.tormerio.commons.http.connection.HttpConnection.HttpMethod;

public final class EncryptedRequest extends HttpRequest {

	/**
	 * Chooses in buildParams between encryptParams (true) and buildPlainParams (false); fixed at
	 * construction.
	 */
	private boolean encrypted = false;
	private final JSONObject payload;

	private String hashKey = null;
	private String sigKeyVersion = null;
	private String encryptionKey = null;
	private String encryptionKeyVersion = null;
	private List<NameValuePair> formParams = null;

	/**
	 * Thrown by buildSignedParams when no derived signing key exists; performRequest turns it into
	 * error response -106.
	 */
	public static final class HashKeyException extends Exception {
		public HashKeyException() {
			super("Invalid or No availble Hash key");
		}
	}

	public EncryptedRequest(final String url, HttpMethod method, JSONObject payload) {
		this(url, method, payload, false);
	}

	public EncryptedRequest(final String url, HttpMethod method, JSONObject payload, boolean encrypted) {
		super(url, method);

		this.payload = payload;
		this.encrypted = encrypted;
	}

	/**
	 * Returns content, signature and, when known, sig_kv. If either key argument is null, both are
	 * replaced by the configured defaults, so a given hashKey with a null version is discarded.
	 * The signature is computed over jsonContent exactly as passed, which is the cipher text on
	 * the encrypted path.
	 */
	public static HashMap<String, String> buildSignedParams(final String jsonContent, String sigKeyVersion, String hashKey)
	        throws HashKeyException {
		HashMap<String, String> params = new HashMap<String, String>();

		if (hashKey == null || sigKeyVersion == null) { // use default hash key
			sigKeyVersion = ConfigReader.getString("libCommons", "Connection", "SigKey");
			hashKey = deriveKey(ConfigReader.getString("libCommons", "Connection", "HashKey"));
		}

		params.put("content", jsonContent);
		// sig_kv is omitted rather than sent empty when the configuration has no SigKey.
		if (sigKeyVersion != null)
			params.put("sig_kv", sigKeyVersion);

		// A configured HashKey that is not 32 characters makes deriveKey return null, which lands
		// here.
		if (hashKey == null) {
			throw new HashKeyException();
		}

		String signature = hmacSha256Hex(jsonContent, hashKey);
		params.put("signature", signature);

		return params;
	}

	/**
	 * Encrypts the JSON text with AES, encodes it, signs the encoded string through
	 * buildSignedParams, then adds cten "a" and cten_kv. The key version is checked before any
	 * encryption work, so an empty version fails without touching the cipher.
	 */
	private HashMap<String, String> encryptParams(JSONObject params) throws HashKeyException {
		String keyVersion = encryptionKeyVersion;
		if (keyVersion == null) { // read default encryption key
			keyVersion = ConfigReader.getString("libCommons", "Connection", "EncryptionKeyVersion");
		}
		if (TextUtils.isEmpty(keyVersion))
			throw new AssertionError();

		// encrypt params
		String key = getEncryptionKey();
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		} catch (NoSuchAlgorithmException e1) {
			throw new AssertionError(e1);
		} catch (NoSuchPaddingException e1) {
			throw new AssertionError(e1);
		}
		// getBytes uses the platform charset; a derived key of 32 ASCII characters gives 32 bytes,
		// an AES-256 key.
		SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
		try {
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		} catch (InvalidKeyException e1) {
			throw new AssertionError(e1);
		}

		String contentCipher = null;
		byte[] ciphered = null;
		try {
			// PKCS5 padding always adds 1 to 16 bytes, e.g. 20 bytes of JSON become 32 bytes of
			// cipher text.
			ciphered = cipher.doFinal(params.toString().getBytes());
		} catch (IllegalBlockSizeException e1) {
			throw new AssertionError(e1);
		} catch (BadPaddingException e1) {
			throw new AssertionError(e1);
		}

		// Base64 needs API level 8; older devices send hex. The 32 cipher bytes above become 43
		// Base64 characters without padding, or 64 hex characters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			contentCipher = Base64.encodeToString(ciphered, Base64.NO_PADDING | Base64.NO_WRAP);
		} else {
			contentCipher = HexCodec.encode(ciphered);
		}

		HashMap<String, String> encrypted = buildSignedParams(contentCipher, this.sigKeyVersion,
		        this.hashKey);
		encrypted.put("cten", "a");
		// Round-trips through Integer, so "007" is sent as "7" and a non-numeric version throws
		// NumberFormatException.
		encrypted.put("cten_kv", Integer.valueOf(keyVersion).toString());

		return encrypted;
	}

	private HashMap<String, String> buildParams(JSONObject params, boolean encrypt)
	        throws HashKeyException {
		if (encrypt) {
			return encryptParams(params);
		} else {
			return buildPlainParams(params);
		}
	}

	/**
	 * Substitutes each of exactly 32 characters through a fixed table; any other length gives
	 * null, which callers treat as "no key".
	 */
	private static String deriveKey(String originKey) {
		if (originKey.length() != 32) {
			return null;
		}

		char[] result = new char[33];
		result[32] = 0;
		for (int i = 0; i < 32; i++) {
			char c = originKey.charAt(i);
			switch (c) {
			case 'A':
				result[i] = 'o';
				break;
			case 'B':
				result[i] = 'g';
				break;
			case 'C':
				result[i] = '[';
				break;
			case 'D':
				result[i] = 'a';
				break;
			case 'E':
				result[i] = 's';
				break;
			case 'F':
				result[i] = 'Y';
				break;
			case 'G':
				result[i] = 'X';
				break;
			case 'H':
				result[i] = ')';
				break;
			case 'I':
				result[i] = 'u';
				break;
			case 'J':
				result[i] = '4';
				break;
			case 'K':
				result[i] = '>';
				break;
			case 'L':
				result[i] = 'U';
				break;
			case 'M':
				result[i] = '\'';
				break;
			case 'N':
				result[i] = 'Q';
				break;
			case 'O':
				result[i] = '?';
				break;
			case 'P':
				result[i] = '#';
				break;
			case 'Q':
				result[i] = 'O';
				break;
			case 'R':
				result[i] = 'A';
				break;
			case 'S':
				result[i] = '{';
				break;
			case 'T':
				result[i] = ':';
				break;
			case 'U':
				result[i] = '3';
				break;
			case 'V':
				result[i] = '"';
				break;
			case 'W':
				result[i] = 'M';
				break;
			case 'X':
				result[i] = 'B';
				break;
			case 'Y':
				result[i] = 'i';
				break;
			case 'Z':
				result[i] = '=';
				break;
			case 'a':
				result[i] = 'c';
				break;
			case 'b':
				result[i] = '7';
				break;
			case 'c':
				result[i] = 'j';
				break;
			case 'd':
				result[i] = '_';
				break;
			case 'e':
				result[i] = 'J';
				break;
			case 'f':
				result[i] = '6';
				break;
			case 'g':
				result[i] = '&';
				break;
			case 'h':
				result[i] = 'L';
				break;
			case 'i':
				result[i] = 'R';
				break;
			case 'j':
				result[i] = ',';
				break;
			case 'k':
				result[i] = 'w';
				break;
			case 'l':
				result[i] = 'e';
				break;
			case 'm':
				result[i] = 'b';
				break;
			case 'n':
				result[i] = 'N';
				break;
			case 'o':
				result[i] = 'D';
				break;
			case 'p':
				result[i] = '<';
				break;
			case 'q':
				result[i] = '~';
				break;
			case 'r':
				result[i] = '.';
				break;
			case 's':
				result[i] = 'p';
				break;
			case 't':
				result[i] = '!';
				break;
			case 'u':
				result[i] = '*';
				break;
			case 'v':
				result[i] = ']';
				break;
			case 'w':
				result[i] = '^';
				break;
			case 'x':
				result[i] = '1';
				break;
			case 'y':
				result[i] = '@';
				break;
			case 'z':
				result[i] = '$';
				break;
			case '0':
				result[i] = 'E';
				break;
			case '1':
				result[i] = 'n';
				break;
			case '2':
				result[i] = '/';
				break;
			case '3':
				result[i] = '9';
				break;
			case '4':
				result[i] = '-';
				break;
			case '5':
				result[i] = '2';
				break;
			case '6':
				result[i] = '|';
				break;
			case '7':
				result[i] = '%';
				break;
			case '8':
				result[i] = '\\';
				break;
			case '9':
				result[i] = 'S';
				break;
			case '*':
				result[i] = '+';
				break;
			case '+':
				result[i] = 'F';
				break;
			case ',':
				result[i] = '`';
				break;
			case '.':
				result[i] = 'z';
				break;
			case '/':
				result[i] = 'k';
				break;
			case ':':
				result[i] = '}';
				break;
			case ';':
				result[i] = 'T';
				break;
			case '=':
				result[i] = 'y';
				break;
			case '?':
				result[i] = 'l';
				break;
			case '&':
				result[i] = 'V';
				break;
			case '!':
				result[i] = 'v';
				break;
			case '$':
				result[i] = ';';
				break;
			case '#':
				result[i] = 'H';
				break;
			case '@':
				result[i] = ' ';
				break;
			case ' ':
				result[i] = 'f';
				break;
			case '_':
				result[i] = '0';
				break;
			case '"':
				result[i] = 'r';
				break;
			case '%':
				result[i] = 'W';
				break;
			case '(':
				result[i] = 'I';
				break;
			case ')':
				result[i] = 'G';
				break;
			case '`':
				result[i] = 'x';
				break;
			case '\'':
				result[i] = 'm';
				break;
			case '-':
				result[i] = 'Z';
				break;
			case '[':
				result[i] = 'q';
				break;
			case ']':
				result[i] = 'h';
				break;
			case '^':
				result[i] = '(';
				break;
			case '\\':
				result[i] = 'P';
				break;
			case '<':
				result[i] = 't';
				break;
			case '>':
				result[i] = 'd';
				break;
			case '{':
				result[i] = 'C';
				break;
			case '}':
				result[i] = '8';
				break;
			case '|':
				result[i] = 'K';
				break;
			case '~':
				result[i] = '5';
				break;
			// Also covers characters from ' ' to '~' that the table lacks, which stay zero as
			// well.
			default:
				// characters below ' ' stay zero, characters above '~' share one value
				if (c > '~') {
					result[i] = '\u00cc';
				}
				break;
			}
		}

		// Copies only the 32 mapped characters; the trailing zero in slot 32 is never part of the
		// key.
		return String.copyValueOf(result, 0, 32);
	}

	/**
	 * Builds "key=value&..." with only values URL-encoded as UTF-8, e.g. {content: "a b"} gives
	 * "content=a+b". Order follows the HashMap's iteration order.
	 */
	private static String toQueryString(Map<String, String> params) {
		StringBuffer postParams = new StringBuffer("");
		boolean first = true;
		for (String key : params.keySet()) {
			if (!first) {
				postParams.append("&");
			} else {
				first = false;
			}
			try {
				postParams.append(key + "=" + URLEncoder.encode(params.get(key), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return postParams.toString();
	}

	/**
	 * Signs the JSON text itself and marks it cten "p".
	 */
	private HashMap<String, String> buildPlainParams(JSONObject paramsObj) throws HashKeyException {
		HashMap<String, String> params = buildSignedParams(paramsObj.toString(), sigKeyVersion, hashKey);
		params.put("cten", "p");
		return params;
	}

	/**
	 * Undoes encryptParams: decodes Base64 or hex by the same API-level rule, then AES-decrypts
	 * and parses UTF-8 JSON. Returns null for empty input, bad padding or block size, and JSON
	 * that fails to parse.
	 */
	public static JSONObject decryptPayload(String cipherBase64,
	        String key) {
		if (TextUtils.isEmpty(cipherBase64))
			return null;

		byte[] ciphered = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			ciphered = Base64.decode(cipherBase64, Base64.DEFAULT);
		} else {
			ciphered = HexCodec.decode(cipherBase64);
		}

		SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");

		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		} catch (NoSuchAlgorithmException e1) {
			throw new AssertionError(e1);
		} catch (NoSuchPaddingException e1) {
			throw new AssertionError(e1);
		}

		try {
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		} catch (InvalidKeyException e1) {
			throw new AssertionError(e1);
		}

		byte[] decrypted;
		try {
			decrypted = cipher.doFinal(ciphered);
		} catch (IllegalBlockSizeException e1) {
			e1.printStackTrace();
			return null;
		} catch (BadPaddingException e1) {
			e1.printStackTrace();
			return null;
		}

		try {
			return new JSONObject(new String(decrypted, "utf-8"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * HMAC-SHA256 of the UTF-8 payload, returned as lowercase hex. %02x renders a byte as
	 * unsigned, so -1 gives "ff", and 32 bytes give 64 characters.
	 */
	private static String hmacSha256Hex(String payload, String key) {
		Mac mac;
		try {
			mac = Mac.getInstance("HmacSHA256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}

		byte[] signature = null;

		try {
			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
			mac.init(signingKey);
			signature = mac.doFinal(payload.getBytes("UTF-8"));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < signature.length; i++) {
			buffer.append(String.format("%02x", signature[i]));
		}
		return buffer.toString();
	}

	/**
	 * Prefers the key from setEncryptionKey; otherwise derives the configured one on every call.
	 * The result is not stored in encryptionKey.
	 */
	private String getEncryptionKey() {
		if (this.encryptionKey != null) {
			return this.encryptionKey;
		}

		String key = ConfigReader.getString("libCommons", "Connection", "EncryptionKey");
		if (TextUtils.isEmpty(key))
			throw new AssertionError();

		return deriveKey(key);
	}

	@Override
	public final HttpRequest withParams(Map<String, String> params) {
		// Parameters are never taken from callers; performRequest builds them from the payload.
		return null;
	}

	/**
	 * Adds the decrypted object as "data" when cten is "a" and decryption succeeds, then drops the
	 * envelope fields in every case. A failed decryption therefore leaves no data and no content.
	 */
	@Override
	protected final JSONObject parseJson(byte[] rawResponse) {
		JSONObject json = super.parseJson(rawResponse);
		if (json != null) {

			// decrypt payload if needed
			if (TextUtils.equals(json.optString("cten"), "a")) {
				String key = getEncryptionKey();
				JSONObject plainData = decryptPayload(json.optString("content"), key);
				if (plainData != null) {
					try {
						json.put("data", plainData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// remove unnecessary fields
			json.remove("cten");
			json.remove("cten_kv");
			json.remove("content");
		}

		return json;
	}

	/**
	 * Derives immediately. A key that is not 32 characters is stored as null, so getEncryptionKey
	 * falls back to the configured key while this version is still sent.
	 */
	public final void setEncryptionKey(String encryptionKey, String encryptionKeyVersion) {
		this.encryptionKey = deriveKey(encryptionKey);
		this.encryptionKeyVersion = encryptionKeyVersion;
	}

	/**
	 * Derives immediately; a key that is not 32 characters stores null, making buildSignedParams
	 * use both configured defaults.
	 */
	public final void setSignKey(String signKey, String sigKeyVersion) {
		this.hashKey = deriveKey(signKey);
		this.sigKeyVersion = sigKeyVersion;
	}

	/**
	 * Parameters must be attached before super.performRequest sends, so they are built here on
	 * every call. A HashKeyException stops the request before anything is sent and reports -106
	 * through notifyError.
	 */
	@Override
	protected final NetworkResponse performRequest() {
		try {
			if (config.method == HttpMethod.POST) {
				addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				// Without form parts the signed map becomes a URL-encoded body; otherwise each
				// entry is appended as a multipart part.
				if (formParams == null) {
					withBody(toQueryString(buildParams(payload, encrypted)));
				} else {
					HashMap<String, String> params = buildParams(payload, encrypted);
					for (String key : params.keySet()) {
						formParams.add(new NameValuePair(key, params.get(key)));
					}
					withMultipartParts(formParams);
				}
			} else {
				// Non-POST methods carry the signed map as query parameters through the parent's
				// withParams.
				super.withParams(buildParams(payload, encrypted));
			}
		} catch (HashKeyException e) {
			error = new NetworkResponse(-106, "Invalid or No Available Hash Key");
			notifyError(error);
			return error;
		}
		return super.performRequest();
	}

}
