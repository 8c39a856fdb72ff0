/*
 * Maps the phone's active network to a NetworkType by its transport, checked in the order Wi-Fi,
 * cellular, Ethernet, and declares the observer interface for network changes.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/** The kind of network the phone is on now. */
public class NetworkUtil {
    public enum NetworkType {
        NETWORK_WIFI, NETWORK_MOBILE, NETWORK_ETHERNET, NETWORK_UNKNOWN, NETWORK_NO
    }

    /** Told when the network comes and goes. */
    public interface NetStateChangeObserver {
        void onNetDisconnected();

        void onNetConnected(NetworkType type);
    }

    public static NetworkType getNetworkType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network reads as NETWORK_NO, as do missing
        // capabilities below.
        if (cm == null || cm.getActiveNetwork() == null) return NetworkType.NETWORK_NO;
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (nc == null) return NetworkType.NETWORK_NO;
        // A network with several transports takes the first match, so Wi-Fi wins over cellular.
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return NetworkType.NETWORK_WIFI;
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return NetworkType.NETWORK_MOBILE;
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return NetworkType.NETWORK_ETHERNET;
        return NetworkType.NETWORK_UNKNOWN;
    }
}
