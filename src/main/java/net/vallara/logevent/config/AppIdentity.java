/*
 * Reads the event store's servers, upload path and signing keys from the app's config once, into a
 * lazily created singleton. get() is synchronized so that concurrent first calls build one
 * instance. Each value is read in the constructor only, so a config change after the first get()
 * is not seen. A missing entry becomes an empty string.
 */
package net.vallara.logevent.config;

import android.content.Context;

import com.tormerio.commons.config.ConfigReader;

/**
 * Where the event store sends its batches and how it signs them, from the app's config
 * (libCommons/Trident): the server for users who granted consent, the one for the others, the
 * upload path on both, and the signing keys (at least 32 characters) with the key's id.
 */
public final class AppIdentity {
    private static AppIdentity instance;

    private final String identifierPrimary;
    private final String identifierFallback;
    private final String suffix;
    private final String hashKey;
    private final String hashKeyId;
    private final String debugHashKey;

    private AppIdentity() {
        identifierPrimary = ConfigReader.getString("", new String[] {"libCommons", "Trident", "ServerPrimary"});
        identifierFallback = ConfigReader.getString("", new String[] {"libCommons", "Trident", "ServerFallback"});
        suffix = ConfigReader.getString("", new String[] {"libCommons", "Trident", "UploadPath"});
        hashKey = ConfigReader.getString("", new String[] {"libCommons", "Trident", "HashKey"});
        hashKeyId = ConfigReader.getString("", new String[] {"libCommons", "Trident", "HashKeyId"});
        debugHashKey = ConfigReader.getString("", new String[] {"libCommons", "Trident", "DebugHashKey"});
    }

    /**
     * The context is not used, since the values come from ConfigReader.
     */
    public static synchronized AppIdentity get(Context context) {
        if (instance == null) {
            instance = new AppIdentity();
        }
        return instance;
    }

    /**
     * For users who granted consent.
     */
    public String getIdentifierPrimary() {
        return identifierPrimary;
    }

    /**
     * For users without recorded consent.
     */
    public String getIdentifierFallback() {
        return identifierFallback;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * The key used to sign the batches.
     */
    public String getHashKey() {
        return hashKey;
    }

    public String getHashKeyId() {
        return hashKeyId;
    }

    /**
     * A separate key kept for debug builds.
     */
    public String getDebugHashKey() {
        return debugHashKey;
    }
}
