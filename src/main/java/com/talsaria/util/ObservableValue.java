/*
 * Holds one public value and at most one listener: observe replaces the previous listener and
 * calls the new one at once if value is non-null, while assigning value directly notifies no one.
 */
package com.talsaria.util;

public final class ObservableValue<T> {
    public interface ValueListener<T> {
        void onValue(T value);
    }

    public T value;

    public ValueListener<T> listener;

    public final void observe(final ValueListener<T> newListener) {
        listener = newListener;

        if (null != value) {
            newListener.onValue(value);
        }
    }
}
