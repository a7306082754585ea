/*
 * Groups purchase-related types on top of PurchaseResultNotifier: the verification states a
 * purchase can be in, an empty Listener interface and integer level constants from 1 to 3.
 */
package net.vallara.common.iap;

import net.vallara.internal.service.iap.PurchaseResultNotifier;

public final class PurchaseSupport extends PurchaseResultNotifier {
    /**
     * Possible verification states of a purchase; nothing in this class moves between them.
     */
    public enum VerifyState {
        NONE,
        PURCHASING,
        VERIFYING,
        SHOULD_VERIFY,
        VERIFIED,
    }

    /**
     * Declares no methods.
     */
    public interface Listener {
    }

    public static final class Level {
        public static final int LOW = 1;
        public static final int MEDIUM = 2;
        public static final int HIGH = 3;
        private static final int[] ALL = new int[] {LOW, MEDIUM, HIGH};

        protected Level() {}
    }
}
