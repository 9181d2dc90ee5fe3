/*
 * Playlist holds a list of items and a cursor index that next, previous and setCurrentIndex move
 * under the repeat and shuffle modes; most other methods are extra names for a few core ones.
 * PlaylistExpander collects items from resource arrays or by expanding m3u lists over the network,
 * then build copies them into a new Playlist. PlaylistLoader round-trips one Playlist through a
 * JSON file in app storage. Both helpers keep a LoadState that, once CANCELLED, no later setState
 * changes.
 */
package net.mivorio.dev260045.app551366;

import android.content.Context;
import android.content.res.Resources;

import net.mivorio.dev260045.app551366.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's tracks, the current one, and the repeat and shuffle modes. Built by a
 * PlaylistExpander; saved and read back by a PlaylistLoader.
 */
public class Playlist extends PlaylistMetadata {

    /** The names are stored in preferences. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL always moves; AUTOMATIC (a track ended) plays the same track again under ONE_TRACK. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * One generator shared by every playlist's shuffle picks.
     */
    private static final Random RANDOM = new Random();

    /** The owning activity's class name. */
    public final String id, playlistId;
    public final String title;
    /** Folder of the ASSET items in the assets; null or "" for the assets root. */
    public final String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** The audio service's state, copied by the activities. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * The list passed in is kept as it is, not copied; PlaylistExpander.build passes a fresh copy.
     */
    private final List<AudioItem> items;
    /**
     * Stays -1 until setCurrentIndex picks a track or next or previous moves; build and load both
     * leave it at -1.
     */
    private int index = -1;

    Playlist(String id, String title, String folder, List<AudioItem> items) {
        this.id = playlistId = id;
        this.title = title;
        this.folder = folder;
        this.items = items;
    }

    /** True when an entry of the arrays is a track list that a manager has to expand. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Only as many entries as both arrays have are checked, and empty file entries are
        // skipped.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (!files[i].isEmpty() && TrackType.fromString(types[i], files[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before two playlists are compared; nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        // All the accessors below go through here, so an out-of-range index gives null rather than
        // an exception.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem get(int i) {
        return getItem(i);
    }

    public AudioItem getTrack(int i) {
        return getItem(i);
    }

    public AudioItem itemAt(int i) {
        return getItem(i);
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return index;
    }

    public int getPosition() {
        return getCurrentIndex();
    }

    public int currentIndex() {
        return getCurrentIndex();
    }

    /** An invalid index is ignored. */
    public void setCurrentIndex(int i) {
        if (isValidIndex(i)) {
            index = i;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(index);
    }

    public AudioItem getCurrent() {
        return getCurrentItem();
    }

    public boolean isCurrentIndex(int i) {
        return i == index;
    }

    public boolean isCurrent(int i) {
        return isCurrentIndex(i);
    }

    /** Moves to the next track; false when there is none (the end, with repeat off). */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Returning true without changing the index is what makes the same track play again.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(index)) {
            return true;
        }
        // Shuffle ignores the repeat mode, so on a non-empty list next never returns false while
        // shuffling.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            index = randomOther();
        } else if (index + 1 < items.size()) {
            index++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            index = 0;
        } else {
            return false;
        }
        return true;
    }

    public boolean advance(AdvanceReason reason) {
        return next(reason);
    }

    /** Moves to the previous track; false when there is none (the start, with repeat off). */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            index = randomOther();
        } else if (index > 0) {
            index--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            index = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /** A random index other than the current one, when there is another. */
    private int randomOther() {
        if (!isValidIndex(index)) {
            // With no valid current track, any index may come out.
            return RANDOM.nextInt(items.size());
        }
        if (items.size() == 1) {
            // With one item that item is the only choice, so shuffling repeats it.
            return 0;
        }
        int i = RANDOM.nextInt(items.size() - 1);
        // Drawing from size-1 values and shifting those at or above the current index skips it
        // evenly: with 5 items and index 2, draws 0 to 3 map to 0, 1, 3 and 4.
        return i >= index ? i + 1 : i;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.isSameAs; the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string comparison of uris; the first match wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        return indexOfUri(uri);
    }

    public int indexOfUrl(String uri) {
        return indexOfUri(uri);
    }

    /** The item's uri, the key of its cache entry. */
    public String getUri(int i) {
        // getItem gives null for an invalid index, so the index must be valid here.
        return getItem(i).uri;
    }

    public String urlAt(int i) {
        return getUri(i);
    }

    public String getUrl(int i) {
        return getUri(i);
    }

    public String getTrackUri(int i) {
        return getUri(i);
    }

    public String getItemUri(int i) {
        return getUri(i);
    }

    public String getEntry(int i) {
        return getUri(i);
    }

    /** The same list (the same owner), not necessarily the same instance. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another playlist whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSamePlaylist(Playlist other) {
        return isSameAs(other);
    }

    public boolean isSame(Playlist other) {
        return isSameAs(other);
    }

    public boolean sameAs(Playlist other) {
        return isSameAs(other);
    }

    public boolean matches(Playlist other) {
        return isSameAs(other);
    }

    public boolean hasSameId(Playlist other) {
        return isSameAs(other);
    }

    public boolean isSameList(Playlist other) {
        return isSameAs(other);
    }

    /** The same instance. */
    public boolean isEqualTo(Object other) {
        // Identity only: unlike isSameAs, two playlists of one owner built separately are not
        // equal here.
        return this == other;
    }

    private static String at(String[] values, int i) {
        // Parallel arrays shorter than the files array give "" for the missing positions instead
        // of throwing.
        return i < values.length ? values[i] : "";
    }

    private static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        // The stream is decoded as UTF-8 and lines are rejoined with '\n', so text with "\r\n"
        // endings comes out with plain '\n'.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    /**
     * Builds a playlist: on the activity side from the four track arrays, on the manager side by
     * expanding them (each track list entry becomes the tracks it lists). expand runs on a worker
     * thread and may be cancelled from another.
     */
    public static class PlaylistExpander extends PlaylistMetadata {

        /** Becomes the playlist's folder, and its title when none is set. */
        public String path, id, title;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Collects across calls: fromResources and expand both append, so calling both adds both
         * sets.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by the loop in expand.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /**
         * The context is unused. id, title and path stay null until set, so build gives a playlist
         * with null id, title and folder.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            // title and path start out equal, so the built playlist's folder is this title.
            this.title = path = title;
        }

        /** Adds one item per array entry, without expanding; returns this. */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId,
                int typesId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] types = resources.getStringArray(typesId);
            // Loops over files only; entries with an empty file string are still added here, and
            // each type comes from the type entry together with the file.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    TrackType.fromString(at(types, i), files[i])));
            }
            return this;
        }

        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId,
                int typesId) {
            return fromResources(context, filesId, titlesId, descriptionsId, typesId);
        }

        public PlaylistExpander withResources(Context context, int filesId, int titlesId, int descriptionsId,
                int typesId) {
            return fromResources(context, filesId, titlesId, descriptionsId, typesId);
        }

        /**
         * Adds the entries, each track list entry replaced by the tracks it lists (read over the
         * network). A failed read makes build() return null. Returns this.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // RUNNING is not set if the expander was already cancelled, since setState never
            // leaves CANCELLED.
            setState(PlaylistLoader.LoadState.RUNNING);
            try {
                // The cancel check happens once per entry, so a track list that is being read is
                // finished first.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    TrackType type = TrackType.fromString(at(types, i), files[i]);
                    if (type == TrackType.PLAYLIST) {
                        // The tracks of a list entry take that entry's title and description as
                        // their defaults.
                        readTracks(files[i], at(titles, i), at(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                // After a cancel the state stays CANCELLED here, and build still returns the items
                // added so far.
                setState(PlaylistLoader.LoadState.DONE);
            } catch (IOException e) {
                // A read failure ends the loop at that entry; the items added before it stay, but
                // build now returns null.
                setState(PlaylistLoader.LoadState.FAILED);
            }
            return this;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return expand(files, titles, descriptions, types);
        }

        /**
         * Adds the tracks of an .m3u list, one URL a line; an #EXTINF title names the next track,
         * else the entry's title does.
         */
        private void readTracks(String list, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(list).openConnection();
            try {
                String trackTitle = title;
                // The whole response is read before parsing; blank lines and "#" lines other than
                // #EXTINF are skipped.
                for (String line : readText(connection.getInputStream()).split("\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is what follows the first comma: "#EXTINF:215,Band - Song"
                        // gives "Band - Song". With no comma, the whole line is taken.
                        trackTitle = line.substring(line.indexOf(',') + 1);
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        String file = new URL(new URL(list), line).toString();
                        // The type is derived from the URL with an empty type string.
                        items.add(new AudioItem(file, trackTitle, description, TrackType.fromString("", file)));
                        // An #EXTINF title applies to one track only; the next track falls back to
                        // the entry's title.
                        trackTitle = title;
                    }
                }
            } finally {
                // Disconnects in every case, while an IOException still propagates to expand.
                connection.disconnect();
            }
        }

        /** The playlist, no track current; null when expanding failed. */
        public Playlist build() {
            // Only FAILED blocks the build; in the PENDING, RUNNING and CANCELLED states it builds
            // from the items collected so far.
            if (state == PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            // The items are copied, so later appends to this expander do not change a playlist
            // already built.
            Playlist playlist = new Playlist(id, title != null ? title : path, path, new ArrayList<>(items));
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // description, author and image are inherited from PlaylistMetadata.
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            return playlist;
        }

        public Playlist getPlaylist() {
            return build();
        }

        public Playlist toPlaylist() {
            return build();
        }

        /** Stops a running expand at the next entry or track. */
        public void cancel() {
            // Written directly rather than through setState, so it takes effect in any state, and
            // no later setState can undo it.
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        private synchronized void setState(PlaylistLoader.LoadState next) {
            // CANCELLED is final: a DONE or FAILED arriving after a cancel is dropped.
            if (state != PlaylistLoader.LoadState.CANCELLED) {
                state = next;
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }
    }

    /** Writes a playlist to an app-private JSON file and reads it back, with its save time. */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoadState state = LoadState.PENDING;
        /** Save time of the file, in ms since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for save, or replaced by a successful load; null otherwise.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file: FileNotFoundException when it is absent; content that is not a playlist
         * leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            String text;
            // The stream is closed before parsing, even if reading throws.
            try (InputStream in = context.openFileInput(filename)) {
                text = readText(in);
            }
            // A cancel during reading leaves the previous playlist and timestamp in place.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // items, uri, title, description, type, source and timestamp are required: a
                // missing one throws JSONException and the load fails. album, artist, year, id,
                // title, folder and the metadata fall back to null.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // save wrote the types as lowercased enum names.
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.getString("title"),
                        entry.getString("description"), TrackType.fromString(entry.getString("type"), ""));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                // Repeat and shuffle modes are not stored, so a loaded playlist starts with OFF,
                // SEQUENTIAL and no current track.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null),
                    json.optString("folder", null), items);
                // An unknown source name makes valueOf throw IllegalArgumentException, which is
                // caught below as a failed load.
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.image = json.optString("image", null);
                timestamp = json.getLong("timestamp");
                // playlist and timestamp change only once the whole file has parsed.
                playlist = loaded;
                setState(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoadState.FAILED);
            }
        }

        /** Writes the playlist given to the constructor through a temporary file. */
        public void save(Context context, String filename) throws IOException {
            // Needs the playlist given to the constructor; its private item list is read directly.
            setState(LoadState.RUNNING);
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json drops keys whose value is null, so a null album, artist or year is
                    // simply absent and load reads it back as null.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name().toLowerCase())
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // The save time is taken before writing and kept both in timestamp and in the
                // file.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                    .put("title", playlist.title).put("folder", playlist.folder)
                    .put("source", playlist.source.name()).put("description", playlist.description)
                    .put("author", playlist.author).put("image", playlist.image).put("items", items);
                // The data goes to filename.tmp and is then renamed onto filename, so the old file
                // is replaced only by a complete one.
                try (OutputStream out = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                // JSON errors reach the caller as IOException, the method's only checked
                // exception.
                throw new IOException(e);
            }
            if (!context.getFileStreamPath(filename + ".tmp").renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Cannot write " + filename);
            }
            setState(LoadState.DONE);
        }

        /** The playlist the last load read. */
        public Playlist getPlaylist(Context context) {
            // The context is unused. Before any load this is the constructor's playlist, or null.
            return playlist;
        }

        public Playlist createPlaylist(Context context) {
            return getPlaylist(context);
        }

        public Playlist toPlaylist(Context context) {
            return getPlaylist(context);
        }

        private synchronized void setState(LoadState next) {
            // The same rule as in PlaylistExpander: once CANCELLED, the state no longer changes.
            if (state != LoadState.CANCELLED) {
                state = next;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isFailed() {
            return hasFailed();
        }

        public boolean hasError() {
            return hasFailed();
        }
    }
}
