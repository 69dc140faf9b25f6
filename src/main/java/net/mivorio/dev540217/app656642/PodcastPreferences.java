/*
 * Reads the stored podcast player type from a private preferences file.
 */
package net.mivorio.dev540217.app656642;

import android.content.Context;

/** The podcast settings, kept in the app's preferences. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant; when nothing is stored the result is STREAM.
        return PlayerType.valueOf(context.getSharedPreferences(
                "net.mivorio.dev540217.app656642.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
