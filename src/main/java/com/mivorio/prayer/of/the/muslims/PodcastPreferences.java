/*
 * Gives the player type to use; the context is ignored and the answer is always the same.
 */
package com.mivorio.prayer.of.the.muslims;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
class PodcastPreferences {

    /** There is no setting to choose: the player always streams. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
