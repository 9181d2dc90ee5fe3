/*
 * Holds one cache entry as plain public fields. copy() takes a snapshot whose alias fields mirror
 * the three primary ones, so readers using either name see the same values as of the copy.
 */
package net.mivorio.dev260045.app551366;

/**
 * One entry of the audio cache, keyed by the track's uri.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public String uri = "";
    /** A complete local copy exists. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** Path of the local copy, or empty. */
    public String fileName = "";
    /** Last value given to setCacheSize, -1 when never set. */
    public int maxSize = -1;

    /** Other names the activities read: copies of cached, fileName and state, filled by copy(). */
    public boolean pinned, downloaded, flagged, kept, keep, keepCached, available, inPublicDir;
    public String localPath = "", filePath = "", publicPath = "";
    public CacheState status = CacheState.NONE;

    /**
     * A fresh entry: empty uri and fileName, NONE state and maxSize -1.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /** A copy with the other names filled in. */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.uri = uri;
        // All nine booleans take the source's cached value. The source's own alias fields are
        // never read, so of the source only uri, cached, state, fileName and maxSize carry over.
        item.cached = item.pinned = item.downloaded = item.flagged = item.kept = item.keep = item.keepCached
            = item.available = item.inPublicDir = cached;
        item.state = item.status = state;
        item.fileName = item.localPath = item.filePath = item.publicPath = fileName;
        item.maxSize = maxSize;
        return item;
    }
}
