/*
 * Keeps the download state of each uri of one cache file and stores it in a compact binary form.
 * Mutators change an entry under the map's lock, creating it when absent. Afterwards they tell
 * cacheListener, outside the lock, and only when something actually changed. Readers receive
 * entries through copy() and never the stored objects. setCacheSize hands the deletion of a local
 * copy to a FileDeleter and updates the entry from its callback. merge, writeTo and readFrom move
 * whole sets of entries between maps and streams.
 */
package net.mivorio.dev260045.app551366;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache entries of one cache file, keyed by uri. Thread-safe: the service, the
 * activities' sync task and the loader, saver and updater threads all use it. Listeners are
 * called outside the lock.
 */
public class AudioCacheMap {

    /** Shared empty map; its mutators do nothing. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Set by the owner and read into a local variable before each call, so a concurrent change
     * cannot clear it between the check and the call.
     */
    ArtworkLoader.CacheListener cacheListener;
    /**
     * May be null; the deletion callback checks for that before calling it.
     */
    DefaultDeleteListener deleteListener;
    /**
     * Guarded by this. Entries leave the map only through copy().
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    /**
     * Told the outcome of each file deletion the map does itself; this one ignores it.
     */
    public static class DefaultDeleteListener {
        public void onDeleted(String fromUri, String toPath, boolean success) {
        }
    }

    /**
     * readFrom and AudioCacheUpdater build maps with no delete listener.
     */
    AudioCacheMap(DefaultDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** A copy of the entry, or an empty item when there is none. */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    boolean isDownloaded(String uri) {
        return getItem(uri).cached;
    }

    /**
     * Setting the same state returns before any notification. In EMPTY, entry gives null, so
     * nothing changes.
     */
    void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item == null || item.state == state) {
                return;
            }
            item.state = state;
        }
        changed(uri, state);
    }

    /**
     * The listener receives only a state, so a change to cached is reported with the entry's
     * current state.
     */
    void setDownloaded(String uri, boolean cached) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item == null || item.cached == cached) {
                return;
            }
            item.cached = cached;
            state = item.state;
        }
        changed(uri, state);
    }

    /**
     * Like setDownloaded, this reports the unchanged state; listeners see only that something
     * about the uri changed.
     */
    void setPath(String uri, String path) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item == null || item.fileName.equals(path)) {
                return;
            }
            item.fileName = path;
            state = item.state;
        }
        changed(uri, state);
    }

    /** The stored path of a key, an absolute path as it is, else an empty string. */
    String getPath(String keyOrName) {
        String path = getItem(keyOrName).fileName;
        if (path.length() > 0) {
            return path;
        }
        return keyOrName.startsWith("/") ? keyOrName : "";
    }

    /** A path in the cache directory: the uri's file name, prefixed with the uri's hash. */
    String createPath(String uri) {
        // Characters other than word characters, dots and dashes become underscores, so "a b.mp3"
        // becomes "a_b.mp3". The hex hash keeps apart uris with the same file name. A negative
        // hash prints in two's complement, so -1 gives "ffffffff".
        String name = URLUtil.guessFileName(uri, null, null).replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    String getDirectory() {
        return CacheSettings.getDirectory();
    }

    /**
     * Records the size. At 0 the local copy is deleted; once it is gone the entry is no longer
     * cached.
     */
    void setCacheSize(final String uri, int maxSize) {
        // Uses items.get rather than entry, so an unknown uri is ignored, not created, and EMPTY
        // is never touched.
        final String path;
        synchronized (this) {
            CacheItem item = items.get(uri);
            if (item == null) {
                return;
            }
            item.maxSize = maxSize;
            path = item.fileName;
        }
        // The file is removed on FileDeleter's own schedule with no lock held. Its callback clears
        // cached and resets the state to NONE, and each of those calls notifies only if it changes
        // something.
        if (maxSize == 0 && path.length() > 0) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onFinished(boolean deleted) {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(uri, path, deleted);
                    }
                    if (deleted) {
                        setDownloaded(uri, false);
                        setStatus(uri, CacheItem.CacheState.NONE);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Brings in the entries of other, which holds the newer state. A key in both keeps the local
     * copy of whichever side has one.
     */
    void merge(AudioCacheMap other) {
        // other's entries are copied under other's lock first, and each one is then put under this
        // lock on its own, so the two locks are never held together. Example: if mine is cached at
        // /a and theirs is not, theirs is stored with cached true and fileName /a. merge notifies
        // no listener.
        for (CacheItem theirs : other.copies()) {
            synchronized (this) {
                if (this == EMPTY) {
                    return;
                }
                CacheItem mine = items.get(theirs.uri);
                if (mine != null && mine.cached && !theirs.cached) {
                    theirs.cached = true;
                    theirs.fileName = mine.fileName;
                }
                items.put(theirs.uri, theirs);
            }
        }
    }

    /**
     * Layout: an entry count, then for each entry the uri, cached, the state's name, fileName and
     * maxSize. The order follows HashMap iteration, so it can differ from one save to the next.
     * writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes.
     */
    void writeTo(OutputStream out) throws IOException {
        List<CacheItem> list = copies();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(list.size());
        for (CacheItem item : list) {
            data.writeUTF(item.uri);
            data.writeBoolean(item.cached);
            data.writeUTF(item.state.name());
            data.writeUTF(item.fileName);
            data.writeInt(item.maxSize);
        }
        // Pushes everything through to out; the caller owns out and closes it.
        data.flush();
    }

    /** Reads what writeTo wrote. An unknown state reads as NONE, DOWNLOADING as QUEUED (to retry). */
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        // The new map has neither a delete listener nor a cache listener until its owner sets
        // them.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream data = new DataInputStream(in);
        // A count of 0 or less gives an empty map. A stream that ends early throws EOFException.
        for (int n = data.readInt(); n > 0; n--) {
            CacheItem item = CacheItem.empty();
            item.uri = data.readUTF();
            item.cached = data.readBoolean();
            String state = data.readUTF();
            for (CacheItem.CacheState s : CacheItem.CacheState.values()) {
                if (s.name().equals(state)) {
                    item.state = s == CacheItem.CacheState.DOWNLOADING ? CacheItem.CacheState.QUEUED : s;
                }
            }
            item.fileName = data.readUTF();
            item.maxSize = data.readInt();
            // If the same uri appears twice in the stream, the later entry wins.
            map.items.put(item.uri, item);
        }
        return map;
    }

    /**
     * The snapshot is taken under the lock, so callers can iterate over it without holding the
     * lock.
     */
    private synchronized List<CacheItem> copies() {
        List<CacheItem> list = new ArrayList<>();
        for (CacheItem item : items.values()) {
            list.add(item.copy());
        }
        return list;
    }

    /** The entry of uri, created when absent; null in EMPTY. Called holding the lock. */
    private CacheItem entry(String uri) {
        // This check makes the shared EMPTY read-only for setStatus, setDownloaded and setPath.
        if (this == EMPTY) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            item.uri = uri;
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Runs on the thread that made the change, after the lock has been released.
     */
    private void changed(String uri, CacheItem.CacheState state) {
        ArtworkLoader.CacheListener listener = cacheListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }
}
