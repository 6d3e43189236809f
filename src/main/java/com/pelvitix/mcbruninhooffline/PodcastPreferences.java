/*
 * Reads the player type stored under player_type in the default shared preferences, and gives
 * STREAM when nothing is stored.
 */
package com.pelvitix.mcbruninhooffline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player's stored settings. */
public class PodcastPreferences {

    private static final String PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored name is not a PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
