/*
 * Asks a remote service for the device's country code and hands it to an optional callback. The
 * request is sent as a signed GET whose JSON body holds the package name, app version, platform,
 * OS version and a timestamp. The response's "country_code" is wrapped in a CountryResult, which
 * onRequestSucceeded unwraps; failures are not reported to the callback.
 */
package net.vallara.common.location;

import android.content.Context;
import android.os.Build;

import com.tormerio.app.utils.AppVersion;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.http.connection.HttpConnection.HttpMethod;

import net.vallara.common.error.AcbError;
import com.tormerio.app.framework.AppContext;
import net.vallara.internal.service.BaseServiceRequest;
import net.vallara.internal.service.ServiceResult;
import net.vallara.internal.service.signed.BaseRequest;
import net.vallara.internal.service.signed.SignedRequest;

import org.json.JSONObject;

public final class CountryRequest extends BaseServiceRequest {

    public CountryCallback callback;

    public CountryRequest(CountryCallback callback) {
        this.callback = callback;
    }

    @Override
    public final String getPath() {
        return "iplocale/";
    }

    @Override
    public final String getUrl() {
        // Read from the configuration path libCommons, Country, URL; the literal is used only when
        // that path is not set.
        return ConfigReader.getString("https://geo-api.example/prod/country/", new String[]{"libCommons", "Country", "URL"});
    }

    @Override
    public final void onRequestSucceeded(ServiceResult result) {
        if (callback != null) {
            // The cast assumes the result is the CountryResult built by parseResponse.
            callback.onCountryCode(((CountryResult) result).countryCode);
        }
    }

    @Override
    public final void onRequestFailed(AcbError error) {}

    @Override
    public final void start() {
        super.start();
    }

    @Override
    public final ServiceResult parseResponse(JSONObject json) {
        CountryResult result = new CountryResult();
        // A missing "country_code" gives an empty string, not null.
        result.countryCode = json.optString("country_code");
        return result;
    }

    @Override
    public final BaseRequest createRequest() {
        // Sends the body from getRequestBody with a GET through SignedRequest rather than the base
        // request type.
        return new SignedRequest(getUrl(), HttpMethod.GET, getRequestBody());
    }

    @Override
    public final JSONObject getRequestBody() {
        JSONObject requestJson = new JSONObject();
        try {
            Context context = AppContext.getContext();
            requestJson.put("app", context.getPackageName());
            requestJson.put("version", AppVersion.getVersionCode());
            requestJson.put("platform", "android");
            requestJson.put("os_version", Build.VERSION.SDK);
            requestJson.put("timestamp", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestJson;
    }

    public interface CountryCallback {
        void onCountryCode(String countryCode);
    }

    /**
     * Carries only the country code; its private constructor means only CountryRequest creates it.
     */
    static final class CountryResult implements ServiceResult {
        String countryCode;

        private CountryResult() {
        }
    }
}
