/*
 * Looks up the device's country by IP through a configured server and caches the answer in
 * preferences, where getCachedCountryCode reads it back. fetchCountryCode sends the request from a
 * new thread. It builds a JSON description of the app and device, signs it with HMAC-SHA256 under
 * a configured key, and sends the content and signature as parameters. Only a response whose meta
 * code is 200 stores data.country_code and counts as success. In every case the Callback gets
 * exactly one result, posted to the caller's handler or to the main looper.
 */
package com.tormerio.commons.iplocale;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.util.AppConfig;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.commons.http.HttpRequest;
import com.tormerio.commons.http.connection.HttpConnection;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class IpLocaleManager {
    private static final String TAG = "a";

    private Context context;

    public IpLocaleManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the last country code stored by a successful fetch, exactly as the server sent it,
     * or the empty string if none has been stored.
     */
    public static String getCachedCountryCode() {
        return Preferences.getDefault().getString("hs.app.iplocale.PREF_KEY_IPLOCALE", "");
    }

    /**
     * Returns the MAC as lowercase hex with two digits per byte, so the 32-byte HMAC-SHA256 output
     * becomes a 64-character string. Returns null if the platform has no HmacSHA256.
     */
    private static String hmacSha256(final String message, final String secret) {
        try {
            Mac sha256hmac = Mac.getInstance("HmacSHA256");
            byte[] bytes = null;
            try {
                SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256");
                sha256hmac.init(secret_key);
                bytes = sha256hmac.doFinal(message.getBytes("UTF-8"));
            } catch (InvalidKeyException e1) {
                e1.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                result.append(String.format("%02x", bytes[i]));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public interface Callback {
        void onResult(boolean isSuccess);
    }

    public final void fetchCountryCode(final Callback callback, final Handler handler) {
        // When the feature is switched off in AppConfig, no request is made, but the callback
        // still gets false. The result is posted rather than called directly, so it never runs
        // inside this call.
        if (!AppConfig.isIpLocaleEnabled()) {
            Handler target = handler == null ? new Handler(Looper.getMainLooper()) : handler;
            target.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(false);
                }
            });
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                try {
                    String serverUrl = AppConfig.getIpLocaleServerUrl();
                    // Makes sure the URL ends with a slash; a URL that already ends with one is
                    // left unchanged.
                    if (!serverUrl.endsWith("/")) {
                        serverUrl += "/";
                    }

                    HttpRequest request = new HttpRequest(serverUrl, HttpConnection.HttpMethod.GET);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("app", context.getPackageName());
                    jsonObject.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                    jsonObject.put("platform", "android");
                    jsonObject.put("os_version", Build.VERSION.SDK_INT);
                    // Puts the current time in milliseconds into the signed content, so the signed
                    // string changes from one request to the next.
                    jsonObject.put("timestamp", System.currentTimeMillis());

                    // The request carries the JSON content together with its HMAC-SHA256 signature.
                    HashMap<String, String> params = new HashMap<>();
                    String contentString = jsonObject.toString();
                    String signatureString = hmacSha256(contentString, AppConfig.getIpLocaleSignatureKey());

                    params.put("content", contentString);
                    params.put("signature", signatureString);

                    request.withParams(params);
                    request.withReadTimeout(30 * 1000);
                    request.withDefaultTimeout();
                    request.startSync();

                    if (request.isSuccessful()) {
                        String resultString = request.getResponseString();
                        JSONObject resultJsonObject = new JSONObject(resultString);
                        // A successful transport is not enough: the body's meta.code must be 200.
                        // Otherwise the code is logged and the stored value is left as it was. A
                        // missing key throws JSONException, which the catch below turns into
                        // failure.
                        if (resultJsonObject.getJSONObject("meta").getInt("code") == 200) {
                            JSONObject data = resultJsonObject.getJSONObject("data");
                            String countryCode = data.getString("country_code");
                            // The code is stored as received, with no change of case;
                            // countryCodeCallback in CountryCodeManager upper-cases it when it
                            // takes it.
                            Preferences.getDefault().putString("hs.app.iplocale.PREF_KEY_IPLOCALE", countryCode);
                            isSuccess = true;
                        } else {
                            Logger.log(TAG, "failed. code: " + resultJsonObject.getJSONObject("meta").getInt("code"));
                            isSuccess = false;
                        }
                    } else {
                        Logger.log(TAG, request.getError().toString());

                        isSuccess = false;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    isSuccess = false;
                } finally {
                    // Posting from finally means that even an exception produces a callback. The
                    // result is copied into a final local because the posted runnable can only
                    // capture final values.
                    Handler handler1 = handler == null ? new Handler(Looper.getMainLooper()) : handler;
                    final boolean result = isSuccess;
                    handler1.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }

            }
        }).start();

    }
}
