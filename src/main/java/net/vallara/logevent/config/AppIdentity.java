package net.vallara.logevent.config;

import android.content.Context;

import com.tormerio.commons.config.ConfigReader;

/**
 * Where the event store sends its batches, from the app's config (libCommons/Trident): the
 * server for users who granted consent, the one for the others, and the upload path on both.
 */
public final class AppIdentity {
    private static AppIdentity instance;

    private final String identifierPrimary;
    private final String identifierFallback;
    private final String suffix;

    private AppIdentity() {
        identifierPrimary = ConfigReader.getString("", "libCommons", "Trident", "ServerPrimary");
        identifierFallback = ConfigReader.getString("", "libCommons", "Trident", "ServerFallback");
        suffix = ConfigReader.getString("", "libCommons", "Trident", "UploadPath");
    }

    public static synchronized AppIdentity get(Context context) {
        if (instance == null) {
            instance = new AppIdentity();
        }
        return instance;
    }

    public String getIdentifierPrimary() {
        return identifierPrimary;
    }

    public String getIdentifierFallback() {
        return identifierFallback;
    }

    public String getSuffix() {
        return suffix;
    }
}
