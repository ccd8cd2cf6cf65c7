/*
 * Answers connectivity questions from a statically held application context. Until init has run
 * every answer is false.
 */
package com.miritix.arielsheney;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's connectivity, read from ConnectivityManager through the context handed to init. */
public class NetworkState {
    private static Context context;

    /** Keeps the application context; AudioCacheService calls it when it is created. */
    static void init(Context context) {
        // The application context outlives the service that calls init.
        NetworkState.context = context.getApplicationContext();
    }

    /** Whether the active network is connected; false before init. */
    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No service or no active network both read as not connected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** A download may start whenever the device is connected. */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }
}
