/*
 * Names the available ad view switch animations and parses a config value into one of them. Each
 * constant owns a single animation and animate delegates to it. Unknown values fall back to the
 * sliding style.
 */
package net.vallara.ads.expressad.transition;

import android.view.View;

import com.crashlytics.android.core.CrashlyticsCore;

import net.vallara.ads.expressad.ExpressAdView;

public enum SwitchStyle {
    SwitchStyle1(new SlideSwitchAnimation()),
    SwitchStyle2(new InstantSwitchAnimation());

    private static final SwitchStyle DEFAULT_STYLE = SwitchStyle1;
    /**
     * Cached so that index lookups do not copy the values array on every parse.
     */
    private static SwitchStyle[] VALUES = values();
    private SwitchAnimation animation;

    private SwitchStyle(SwitchAnimation animation) {
        this.animation = animation;
    }

    // Accepts a style name or its index as a string
    public static SwitchStyle parse(Object object) {

        // A null or non-String value gives the default style.
        if (object == null) {
            return DEFAULT_STYLE;
        } else if (object instanceof String) {
            String stype = (String) object;
            // Names are matched first, ignoring case, so "switchstyle2" selects SwitchStyle2.
            for (SwitchStyle style : values()) {
                if (stype.equalsIgnoreCase(style.name())) {
                    return style;
                }
            }
            try {
                // Otherwise the string is taken as an index: "1" gives SwitchStyle2, while "7" or
                // "abc" throws, is logged and gives the default.
                int index = Integer.parseInt(stype);
                return VALUES[index];
            } catch (Exception ex) {
                try {
                    // A failure while logging is swallowed so that parse still returns the
                    // default.
                    CrashlyticsCore.getInstance().logException(ex);
                } catch (Throwable error) {
                }
                return DEFAULT_STYLE;
            }
        } else {
            return DEFAULT_STYLE;
        }
    }

    public final void animate(ExpressAdView adView, View oldView, View newView, Runnable onDone) {
        animation.animate(adView, oldView, newView, onDone);
    }
}
