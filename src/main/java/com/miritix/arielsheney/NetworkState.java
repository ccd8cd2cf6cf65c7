package com.miritix.arielsheney;

/** The device's connectivity. */
public class NetworkState {
    public static boolean isConnected() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
