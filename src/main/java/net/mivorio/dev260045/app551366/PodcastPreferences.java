/*
 * Static access to player settings; the private constructor keeps the class from being
 * instantiated.
 */
package net.mivorio.dev260045.app551366;

import android.content.Context;

/** The player settings the station screens read. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Nothing chooses another player type: always STREAM. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
