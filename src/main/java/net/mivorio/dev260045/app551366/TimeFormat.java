/*
 * Formats a millisecond position as elapsed clock time, truncated to whole seconds.
 */
package net.mivorio.dev260045.app551366;

import java.util.Locale;

/**
 * Playback positions as text.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from one hour up; a negative position gives "0:00". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        // Example: 3,725,000 ms is 3725 s, or 1 h 2 min 5 s, giving 1:02:05, while 65,000 ms gives
        // 1:05. Locale.US keeps the digits ASCII.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
