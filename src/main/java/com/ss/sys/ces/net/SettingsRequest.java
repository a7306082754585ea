/*
 * Fetches the "/v2/s" settings endpoint and saves the decoded reply through CesConfig only when
 * CesConfig.isValid accepts it.
 */
package com.ss.sys.ces.net;

import android.content.Context;

import java.net.HttpURLConnection;

import com.ss.sys.ces.CesConfig;
import com.ss.sys.ces.SecurityCore;

public final class SettingsRequest extends BaseRequest {

	public SettingsRequest(Context context, String id) {
		super(context, id);
		url = HostConfig.getBaseUrl() + "/v2/s" + buildQuery();
	}

	@Override
	public final boolean onResponse(int statusCode, byte[] result) {
		boolean parseRet = false;

		if (statusCode == HttpURLConnection.HTTP_OK && result != null) {
			try {
				String content = new String(SecurityCore.decode(result));

				parseRet = CesConfig.isValid(content);
				if (parseRet) {
					CesConfig.save(content);
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}

		return parseRet;
	}

}
