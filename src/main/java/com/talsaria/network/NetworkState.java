/*
 * Asks ConnectivityManager for the active network on every call and reduces it to none, Wi-Fi or
 * mobile; nothing is cached.
 */
package com.talsaria.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tormerio.app.framework.AppContext;

/**
 * The device's current connectivity.
 */
public final class NetworkState {

    public enum NetworkType {
        NETWORK_NO,
        NETWORK_WIFI,
        NETWORK_MOBILE
    }

    private NetworkState() {
    }

    public static NetworkType getType() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, no active network, or a network that exists but isn't connected all
        // count as no connection.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NO;
        }
        // Any connected type other than Wi-Fi, Ethernet for example, is reported as
        // NETWORK_MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.NETWORK_WIFI : NetworkType.NETWORK_MOBILE;
    }

    public static boolean isAvailable() {
        return getType() != NetworkType.NETWORK_NO;
    }
}
