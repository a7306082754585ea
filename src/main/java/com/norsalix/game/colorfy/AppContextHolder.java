package com.norsalix.game.colorfy;

import com.tormerio.app.framework.HSApplication;

/**
 * The app's Application. Besides the framework start it keeps where the user is in the app and
 * when the process was launched.
 */
public class AppContextHolder extends HSApplication {
    public static String launchSource;
    public static String currentScreen;
    public static String lastTag;

    private static long launchTime;

    public static long getLaunchTime() {
        return launchTime;
    }

    @Override
    public void onCreate() {
        launchTime = System.currentTimeMillis();
        super.onCreate();
    }
}
