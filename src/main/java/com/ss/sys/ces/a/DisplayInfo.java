/*
 * Reads the screen size and density for a context into static fields, which getBuildInfo reads
 * right after calling refresh. Size uses the real size including system decorations from SDK 17,
 * getSize from 13, and the deprecated width and height below that. Each of the three blocks
 * catches its own errors, so a failure in one leaves its fields as set by an earlier call while
 * the others still update.
 */
package com.ss.sys.ces.a;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayInfo {

    private static String unitsTag = "[DisplayUnits]";
    private static int xdpi = 0;
    private static int ydpi = 0;
    private static int density = 0;
    public static int screenHeight = 0;
    public static int screenWidth = 0;
    public static int densityDpi = 0;

    public static void refresh(Context context) {
        try {
            // "window" is the string value of Context.WINDOW_SERVICE.
            Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
            Point outSize = new Point();
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealSize(outSize);
                screenWidth = outSize.x;
                screenHeight = outSize.y;
            } else if (Build.VERSION.SDK_INT >= 13) {
                display.getSize(outSize);
                screenWidth = outSize.x;
                screenHeight = outSize.y;
            } else {
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (null != context) {
            try {
                DisplayMetrics _metrics = new DisplayMetrics();
                _metrics = context.getResources().getDisplayMetrics();
                // The scale factor is truncated to an int, so 2.75 becomes 2.
                density = (int) _metrics.density;
                densityDpi = _metrics.densityDpi;
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
        }
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            metrics = context.getResources().getDisplayMetrics();
            // Both dpi values are truncated to whole numbers, e.g. 440.5 becomes 440.
            xdpi = (int) metrics.xdpi;
            ydpi = (int) metrics.ydpi;
        } catch (Throwable e22) {
            e22.printStackTrace();
        }
    }
}
