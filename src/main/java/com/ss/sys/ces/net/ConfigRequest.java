/*
 * Requests the "/v2/r" endpoint, built from HostConfig's base URL and BaseRequest's query string,
 * and records in ConfigState whether the decoded reply had content.
 */
package com.ss.sys.ces.net;

import android.content.Context;

import java.net.HttpURLConnection;

import com.ss.sys.ces.ConfigState;
import com.ss.sys.ces.SecurityCore;

public final class ConfigRequest extends BaseRequest {

	private Context context = null;

	public ConfigRequest(Context context, String id) {
		super(context, id);

		this.context = context;
		// The base URL is read here, so a later HostConfig.setEnv does not change this request.
		url = HostConfig.getBaseUrl() + "/v2/r" + buildQuery();
	}

	@Override
	public final boolean onResponse(int statusCode, byte[] result) {
        try {
            if (statusCode == HttpURLConnection.HTTP_OK && result != null && result.length > 0) {
                String content = new String(SecurityCore.decode(result));
                if (!content.equals("")) {
                    ConfigState.configLoaded = true;
                } else {
                    ConfigState.configLoaded = false;
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return true;
    }
}
