/*
 * Parses the comma-separated status line from a stream server page into listener counts, status,
 * bitrate and title, and keeps one shared empty value. parse reads the body's text when there is a
 * body tag, otherwise the whole page, and returns null on any malformed line rather than throwing.
 * Instances never change after construction.
 */
package net.mivorio.dev260045.app551366;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Values of one status line of a stream server's /7.html page: current listeners, stream status
 * (not 0: on air), peak, max and unique listeners, bitrate in kbit/s, song title.
 */
public final class TrackMetadata {

    /**
     * Built once, with zero counts and an empty title.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");
    /**
     * DOTALL lets the body span lines, and the greedy group runs to the last closing body tag.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int currentListeners, streamStatus, peakListeners, maxListeners, uniqueListeners, bitrate;
    private final String songTitle;

    TrackMetadata(int current, int status, int peak, int max, int unique, int bitrate, String songTitle) {
        currentListeners = current;
        streamStatus = status;
        peakListeners = peak;
        maxListeners = max;
        uniqueListeners = unique;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no stream data" instance; callers compare it by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song title, "" when the server gave none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The status line in the page's body: six integers and the song title, comma separated (the
     * title may hold commas). Null if the page is not a status line.
     */
    static TrackMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        // Limit 7 keeps the commas after the sixth field inside the title, so "5,1,9,32,4,128,A,
        // B" gives the title "A, B".
        String[] parts = (body.find() ? body.group(1) : page).split(",", 7);
        // Fewer than six fields, such as an HTML error page without commas, is not a status line.
        if (parts.length < 6) {
            return null;
        }
        int[] values = new int[6];
        try {
            // One non-integer among the first six fields rejects the whole line, and trim allows
            // spaces around each value.
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // With exactly six fields there is no title and "" is stored. Otherwise HTML entities in
        // the title are decoded before trimming.
        String title = parts.length > 6 ? Html.fromHtml(parts[6]).toString().trim() : "";
        return new TrackMetadata(values[0], values[1], values[2], values[3], values[4], values[5], title);
    }
}
