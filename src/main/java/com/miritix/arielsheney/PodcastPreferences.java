/*
 * Reads which player type to use from the app's default preferences, falling back to STREAM so
 * callers always get a usable value.
 */
package com.miritix.arielsheney;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "PlayerType";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none is stored or the stored name is unknown. */
    public static PlayerType getPlayerType(Context context) {
        try {
            final String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
            // valueOf(null) would throw NullPointerException, which the catch below does not
            // cover, hence the explicit null check.
            return name == null ? PlayerType.STREAM : PlayerType.valueOf(name);
        }
        catch (IllegalArgumentException | ClassCastException e) {
            return PlayerType.STREAM;
        }
    }
}
