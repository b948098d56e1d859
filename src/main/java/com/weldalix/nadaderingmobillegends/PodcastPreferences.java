/*
 * Reads the player type from the default shared preferences and falls back to STREAM when nothing
 * is stored under PLAYER_TYPE.
 */
package com.weldalix.nadaderingmobillegends;

import android.content.Context;
import android.preference.PreferenceManager;

// The player preferences.
final class PodcastPreferences
{
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences()
    {
    }

    static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
