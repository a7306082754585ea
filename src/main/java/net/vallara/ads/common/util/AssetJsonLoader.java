/*
 * Opens a named asset and hands the stream, with a fresh Inflater, to SecureJsonParser, which
 * returns the parsed top-level JSON object as a map. An exception while opening or parsing is
 * reported to Crashlytics and yields null. The finally block closes the stream and ends the
 * inflater.
 */
package net.vallara.ads.common.util;

import com.crashlytics.android.core.CrashlyticsCore;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.Inflater;

/**
 * 读取Asset目录下的JSON文件
 */
public final class AssetJsonLoader {

    public static Map<String, Object> loadJsonAsset(AssetManager am, String jsonName) {
        InputStream in = null;
        Inflater inflater = null;
        try {
            in = am.open(jsonName);
            // The Inflater is created here so this method owns it and can release its resources
            // with end() once parsing is done.
            inflater = new Inflater();
            return SecureJsonParser.parseJsonMap(in, inflater);
        } catch (Exception e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {}
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable ignored) {}
                }
                if (inflater != null) {
                    inflater.end();
                }
            }
        }
    }


}
