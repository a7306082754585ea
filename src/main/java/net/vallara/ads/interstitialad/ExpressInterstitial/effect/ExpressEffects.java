/*
 * Maps effect names to express interstitial layout resources: each EffectType holds a layout id,
 * and fromString finds a type by its name, ignoring case.
 */
package net.vallara.ads.interstitialad.ExpressInterstitial.effect;

import java.util.HashMap;
import java.util.Locale;

import net.vallara.ads.R;

public final class ExpressEffects {

    // Nested Classes

    public enum EffectType {
        EXPRESS_1(R.layout.acb_express_interstitial_effect_1),
        EXPRESS_2(R.layout.acb_express_interstitial_effect_2);

        private static final HashMap<String, EffectType> effectsByName;
        static {
            effectsByName = new HashMap<>();
            for (EffectType effectType : values()) {
                effectsByName.put(effectType.toString().toLowerCase(Locale.ENGLISH), effectType);
            }
        }

        public int resourceId;

        EffectType(int resourceId) {
            this.resourceId = resourceId;
        }

        public static EffectType fromString(final String typeString) {
            // The map keys and the input are both lowercased with the English locale, so
            // "Express_2" finds EXPRESS_2 whatever the device locale is.
            EffectType et = effectsByName.get(typeString.toLowerCase(Locale.ENGLISH));
            // An unknown name falls back to EXPRESS_1; a null typeString throws
            // NullPointerException.
            if (et == null) {
                et = EXPRESS_1;
            }
            return et;
        }
    }
}
