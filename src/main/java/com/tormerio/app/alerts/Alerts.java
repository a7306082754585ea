/*
 * Groups three interfaces with no behaviour of their own: an enabled check, a supplier of alert
 * items, and showable items.
 */
package com.tormerio.app.alerts;

import java.util.List;

public final class Alerts {

    public interface AlertCondition {
        boolean isEnabled();
    }

    public interface AlertProvider {
        List<AlertItem> getItems();
    }

    public interface AlertItem {

        void show();

        boolean isReady();

        boolean isShown();
    }
}
