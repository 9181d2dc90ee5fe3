/*
 * Reads a media file's title, artist, album and year from a MediaMetadataRetriever into an
 * immutable value, mapping every missing or empty tag to null.
 */
package net.mivorio.dev260045.app551366;

import android.media.MediaMetadataRetriever;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Tag values of a file; each is null when the file lacks that tag. */
public final class TrackInfo {

    /**
     * find() takes the first run of four digits anywhere in the date, so a date of
     * "20040501T000000" gives "2004".
     */
    private static final Pattern YEAR = Pattern.compile("\\d{4}");

    public final String title, artist, album, year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The tags of the retriever's data source. The artist falls back to the album artist, the
     * year to the first 4 digits of the date.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            // A missing date is matched as the empty string, so find() fails and year stays null
            // instead of the matcher getting null.
            Matcher digits = YEAR.matcher(date == null ? "" : date);
            year = digits.find() ? digits.group() : null;
        }
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
            artist != null ? artist : tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST),
            tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    /**
     * extractMetadata can return null or an empty string, and both become null so callers only
     * test for null.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null || value.isEmpty() ? null : value;
    }
}
