/*
 * A track of a playlist that can be sent in a Parcel. A track's identity is its uri together with
 * its type. Every equality helper ends in isSameAs, and every URL or cache test ends in either an
 * http(s) prefix check or a type check. The constructor fills the extra fields url, stream,
 * trackType, streamInfo and streamType from uri and type. Only album, artist and year can change
 * after construction.
 */
package net.mivorio.dev260045.app551366;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset, a remote file, a live stream or a remote track list. */
public class AudioItem implements Parcelable {

    /** The values of the Radio&lt;N&gt;_track_types arrays, in lower case. */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        /**
         * Only STREAM counts; isStream and isLive give the same answer.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isStream() {
            return isLiveStream();
        }

        public boolean isLive() {
            return isLiveStream();
        }

        /** Any case; empty or unknown gives FILE for an http(s) file, else ASSET. */
        static TrackType fromString(String value, String file) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return isUrl(file) ? FILE : ASSET;
        }
    }

    /**
     * Shared by every caller of empty(), with an empty uri and type ASSET.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /** Asset name relative to the playlist's folder, or an http(s) URL. */
    public final String uri, url;
    public final String title, description;
    public String album, artist, year;
    public final TrackType type, stream, trackType, streamInfo, streamType;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = url = uri;
        this.title = title;
        this.description = description;
        this.type = stream = trackType = streamInfo = streamType = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == b || (a != null && a.isSameAs(b));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public boolean isSameAs(AudioItem other) {
        // Title and description are ignored. The same uri as ASSET and as FILE counts as two
        // different tracks.
        return other != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean matches(AudioItem other) {
        return isSameAs(other);
    }

    public boolean isSameTrack(AudioItem other) {
        return isSameAs(other);
    }

    public boolean isSame(AudioItem other) {
        return isSameAs(other);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that is not live: it may be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    public boolean isCacheable() {
        return isDownloadable();
    }

    public boolean hasUrl() {
        return isUrl(uri);
    }

    public boolean hasLink() {
        return hasUrl();
    }

    public boolean isUrl() {
        return hasUrl();
    }

    public boolean isRemote() {
        return hasUrl();
    }

    static boolean isUrl(String file) {
        return file != null && (file.startsWith("http://") || file.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel. The extra fields are not
        // written, because the constructor derives them again.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
