/*
 * Sends a JSON payload together with an HMAC-SHA256 signature over its text. setHashKeys must run
 * before the request does. doRequest then turns the payload into the parameters content, an
 * optional sig_kv, signature and cten. It places them in a form-encoded body for POST, appends
 * them as multipart parts when extraParams is set, or passes them as base-class params for other
 * methods. A null hash key or one shorter than 32 characters stops the request and produces
 * LogError -106. The signing key is built from the hash key's first 32 characters through a fixed
 * per-character substitution.
 */
package net.vallara.logevent.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.vallara.logevent.util.LogError;
import com.tormerio.commons.http.connection.HttpConnection.HttpMethod;

import org.json.JSONObject;

public final class SignedRequest extends HttpTask {
  private boolean pending;
  /**
   * Source of the signing key; it must be at least 32 characters, which buildPayloadParams checks
   * before any signing.
   */
  private String hashKey;
  /**
   * Null from the constructor; when non-null, doRequest sends a multipart body and adds the signed
   * parameters to this list.
   */
  private List<FormPart> extraParams;

  private final JSONObject payload;
  /**
   * Optional value sent as sig_kv; the parameter is left out when this is null.
   */
  private String sigKeyValue;

  /**
   * Thrown by buildPayloadParams for a null or short hash key; doRequest turns it into error -106.
   */
  public final static class HashKeyException extends Exception {
  }

  public SignedRequest(String url, HttpMethod method, JSONObject payload) {
    super(url, method);
    pending = false;
    hashKey = null;
    sigKeyValue = null;
    extraParams = null;
    this.payload = payload;
  }

  /**
   * Returns a map of content, signature and, if non-null, sig_kv. It needs a hashKey of at least
   * 32 characters, because charAt past the end throws StringIndexOutOfBoundsException;
   * buildPayloadParams guarantees this.
   */
  private static HashMap<String, String> buildSignedParams(String content, String sigKeyValue, String hashKey) {
    HashMap<String, String> result = new HashMap<String, String>();
    result.put("content", content);
    if (sigKeyValue != null) {
      result.put("sig_kv", sigKeyValue);
    }
    // The signing key is derived by substituting each of the first 32 characters of the hash key
    char[] key = new char[32];
    // Only the first 32 characters are read, so two keys that differ only after position 32
    // produce the same signature.
    for (int i = 0; i < 32; ++i) {
      char t = '\0';
      switch(hashKey.charAt(i)) {
      case 'a': t='c';break;
      case 'b': t='7';break;
      case 'c': t='j';break;
      case 'd': t='_';break;
      case 'e': t='J';break;
      case 'f': t='6';break;
      case 'g': t='&';break;
      case 'h': t='L';break;
      case 'i': t='R';break;
      case 'j': t=',';break;
      case 'k': t='w';break;
      case 'l': t='e';break;
      case 'm': t='b';break;
      case 'n': t='N';break;
      case 'o': t='D';break;
      case 'p': t='<';break;
      case 'q': t='~';break;
      case 'r': t='.';break;
      case 's': t='p';break;
      case 't': t='!';break;
      case 'u': t='*';break;
      case 'v': t=']';break;
      case 'w': t='^';break;
      case 'x': t='1';break;
      case 'y': t='@';break;
      case 'z': t='$';break;
      case '0': t='E';break;
      case '1': t='n';break;
      case '2': t='/';break;
      case '3': t='9';break;
      case '4': t='-';break;
      case '5': t='2';break;
      case '6': t='|';break;
      case '7': t='%';break;
      case '8': t='\\';break;
      case '9': t='S';break;
      case ' ': t='f';break;
      case '!': t='v';break;
      case '"': t='r';break;
      case '#': t='H';break;
      case '$': t=';';break;
      case '%': t='W';break;
      case '&': t='V';break;
      case '\'': t='m';break;
      case '(': t='I';break;
      case ')': t='G';break;
      case '*': t='+';break;
      case '+': t='F';break;
      case ',': t='`';break;
      case '-': t='Z';break;
      case '.': t='z';break;
      case '/': t='k';break;
      case ':': t='}';break;
      case ';': t='T';break;
      case '<': t='t';break;
      case '=': t='y';break;
      case '>': t='d';break;
      case '?': t='l';break;
      case '@': t=' ';break;
      case 'A': t='o';break;
      case 'B': t='g';break;
      case 'C': t='[';break;
      case 'D': t='a';break;
      case 'E': t='s';break;
      case 'F': t='Y';break;
      case 'G': t='X';break;
      case 'H': t=')';break;
      case 'I': t='u';break;
      case 'J': t='4';break;
      case 'K': t='>';break;
      case 'L': t='U';break;
      case 'M': t='\'';break;
      case 'N': t='Q';break;
      case 'O': t='?';break;
      case 'P': t='#';break;
      case 'Q': t='O';break;
      case 'R': t='A';break;
      case 'S': t='{';break;
      case 'T': t=':';break;
      case 'U': t='3';break;
      case 'V': t='"';break;
      case 'W': t='M';break;
      case 'X': t='B';break;
      case 'Y': t='i';break;
      case 'Z': t='=';break;
      case '[': t='q';break;
      case '\\': t='P';break;
      case ']': t='h';break;
      case '^': t='(';break;
      case '_': t='0';break;
      case '`': t='x';break;
      case '{': t='C';break;
      case '|': t='K';break;
      case '}': t='8';break;
      case '~': t='5';break;
      default: t = hashKey.charAt(i) < ' ' ? '\0' : '\u00cc';break;
      }
      key[i] = t;
    }
    String keyString = String.copyValueOf(key, 0, 32);
    // The signature is the hex HMAC of the exact content string, so the receiver must check it
    // against that same payload text.
    String signature = hmacSha256Hex(keyString, content);
    result.put("signature", signature);
    return result;
  }

  private HashMap<String, String> buildPayloadParams(JSONObject payload) throws HashKeyException {
    if (hashKey == null || hashKey.length() < 32) {
      throw new HashKeyException();
    }
    HashMap<String, String> retParams = buildSignedParams(payload.toString(), sigKeyValue, hashKey);
    // cten is added after signing, so the signature covers only the content value.
    retParams.put("cten", "p");
    return retParams;
  }

  /**
   * Joins key=value pairs with '&'. Only values are URL-encoded and keys are written as they are.
   * The order follows HashMap iteration, which is unspecified.
   */
  private static String encodeParams(Map<String, String> params) {
    StringBuffer postData = new StringBuffer("");
    boolean first = true;
    for (String key: params.keySet()) {
      if (!first) {
        postData.append("&");
      } else {
        first = false;
      }
      try {
        postData.append(key + "=" + URLEncoder.encode(params.get(key), "UTF-8"));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return postData.toString();
  }

  private static String hmacSha256Hex (String secret, String message) {
    String hash = null;
    try {
      Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
      byte[] bytes = null;
      try {
        SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        bytes = sha256_HMAC.doFinal(message.getBytes("UTF-8"));
      } catch (InvalidKeyException e) {
        e.printStackTrace();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }

      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < bytes.length; i++) {
        // Each byte becomes two lowercase hex digits, for example -1 becomes "ff", so a 32-byte
        // HMAC-SHA256 result gives 64 characters.
        sb.append(String.format("%02x", bytes[i]));
      }
      hash = sb.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return hash;
  }

  @Override
  public final HttpTask setParams(Map<String, String> payload) {
    return null;
  }

  /**
   * Replaces both values on each call; call it before doRequest runs, or doRequest fails with
   * -106.
   */
  public final void setHashKeys(String key, String sigKeyValue) {
    this.hashKey = key;
    this.sigKeyValue = sigKeyValue;
  }

  @Override
  protected final LogError doRequest() {
    try {
      // POST sends the signed parameters in the body, and every other method sends them through
      // the base class params.
      if (this.request.method == HttpMethod.POST) {
        addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        if (extraParams == null) {
          setBody(encodeParams(buildPayloadParams(payload)));
        } else {
          HashMap<String, String> params = buildPayloadParams(payload);
          for (String key: params.keySet()) {
            // Each signed parameter becomes its own form part, added to the list held in
            // extraParams.
            extraParams.add(new FormPart(key, params.get(key)));
          }
          setMultipartBody(extraParams);
        }
      } else {
        super.setParams(buildPayloadParams(payload));
      }
    } catch (HashKeyException e) {
      // The error is reported to listeners through notifyError and also returned, and nothing is
      // sent.
      error = new LogError(-106, "Invalid or No Available Hash Key");
      notifyError(error);
      return error;
    }
    // Runs only after the body or params have been filled in above, so the base request carries
    // the signed data.
    return super.doRequest();
  }

}
