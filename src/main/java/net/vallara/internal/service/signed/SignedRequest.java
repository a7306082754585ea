/*
 * Sends a JSON payload as signed form parameters and reads signed responses. doRequest builds the
 * signed parameters from the payload and marks them with "cten" "p" before it hands them to
 * BaseRequest. decryptResponse reverses the "a" form of a response, and getServerTime reads the
 * response's Date header.
 */
package net.vallara.internal.service.signed;

import android.text.TextUtils;

import com.tormerio.commons.http.EncryptedRequest;
import com.tormerio.commons.http.connection.HttpConnection;

import net.vallara.common.error.AcbError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BaseRequest whose JSON payload is sent as "content" with its signature, signed as
 * EncryptedRequest signs (keys from libCommons/Connection).
 */
public class SignedRequest extends BaseRequest {
    private final JSONObject payload;

    public SignedRequest(String url, HttpConnection.HttpMethod method, JSONObject payload) {
        super(url, method);
        this.payload = payload;
    }

    /**
     * Parses a response body; an encrypted one ("cten" "a") gets its decrypted "content" as
     * "data".
     */
    public static JSONObject decryptResponse(String body, String key) {
        try {
            // Bodies that are not JSON return null; a JSON body without "cten" "a" comes back
            // unchanged.
            JSONObject json = new JSONObject(body);
            if (TextUtils.equals(json.optString("cten"), "a")) {
                // optString yields "" when "content" is missing, and that empty text is what gets
                // decrypted.
                json.put("data", EncryptedRequest.decryptPayload(json.optString("content"), key));
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The server's clock from the response's Date header, in ms; 0 without one.
     */
    public final long getServerTime() {
        // responseHeaders is only filled once a response has arrived.
        String date = responseHeaders.get("Date");
        if (date == null) {
            return 0;
        }
        try {
            // The pattern is the HTTP date format, and Locale.US keeps the day and month names in
            // English on any device. A date in another format gives 0.
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    @Override
    protected AcbError doRequest() {
        try {
            // The parameters are rebuilt on every run from the current payload.
            HashMap<String, String> signed = EncryptedRequest.buildSignedParams(payload.toString(), null, null);
            signed.put("cten", "p");
            setParams(signed);
        } catch (EncryptedRequest.HashKeyException e) {
            // Without a hash key nothing is sent: the error is stored, reported and returned.
            error = new AcbError(-106, "Invalid or No Available Hash Key");
            notifyError(error);
            return error;
        }
        // The request is only sent after the signed parameters are in place.
        return super.doRequest();
    }
}
