/*
 * Declares the callback through which AudioCacheMap reports the uri and state of a changed entry.
 */
package net.mivorio.dev260045.app551366;

/**
 * Type of the cache service as the activities hold it.
 */
public interface ArtworkLoader {

    /**
     * Told by AudioCacheMap when an entry changes.
     */
    interface CacheListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
