/*
 * Builds ErrorInfo values. A known code gets a fixed message, and a code given with a message
 * keeps that message. A vendor failure carries the vendor name in its extras, which toReason reads
 * to make a short string for analytics.
 */
package net.vallara.ads.base;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.util.ErrorInfo;

/**
 * Builds the errors of the ad stack. Codes: 0 load stopped, 2 no vendor, 3 no load task, 4 timed
 * out, 9 unexpected exception, 11 adapter not created, 14 vendor not available, 15 app id or
 * placement id missing, 20 no fill, 22 vendor SDK not initialised, 23 no activity; 90 a vendor's
 * own error.
 */
public final class AdErrors {

    public static ErrorInfo create(int code) {
        return new ErrorInfo(code, messageOf(code));
    }

    public static ErrorInfo create(int code, String message) {
        return new ErrorInfo(code, message);
    }

    /**
     * A vendor's own failure, tagged with the vendor.
     */
    public static ErrorInfo create(String vendor, String message) {
        Map<String, Object> extras = new HashMap<>();
        extras.put("vendor", vendor);
        // No code is passed here; the code comes from ErrorInfo's own constructor.
        return new ErrorInfo(message, extras);
    }

    /**
     * Short form for analytics: the code and, for a vendor error, the vendor.
     */
    public static String toReason(ErrorInfo error) {
        Object vendor = error.getExtras().get("vendor");
        // An error with code 20 and no vendor gives "20"; with a vendor the result is the code, an
        // underscore and the vendor name.
        return vendor == null ? String.valueOf(error.errorCode) : error.errorCode + "_" + vendor;
    }

    private static String messageOf(int code) {
        switch (code) {
            case 0:
                return "load stopped";
            case 2:
                return "no vendor";
            case 3:
                return "no load task";
            case 4:
                return "timed out";
            case 11:
                return "adapter not created";
            case 14:
                return "vendor not available";
            case 15:
                return "app id or placement id missing";
            case 20:
                return "no fill";
            case 22:
                return "vendor SDK not initialised";
            case 23:
                return "no activity";
            default:
                // Codes with no case here, such as 9, get "error 9".
                return "error " + code;
        }
    }
}
