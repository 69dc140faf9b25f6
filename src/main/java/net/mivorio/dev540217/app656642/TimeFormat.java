/*
 * Formats milliseconds as minutes and zero-padded seconds, dropping the remainder: 65432 gives
 * "1:05", and minutes never roll into hours.
 */
package net.mivorio.dev540217.app656642;

import java.util.Locale;

/** Playback times as minutes and seconds, "m:ss". */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
