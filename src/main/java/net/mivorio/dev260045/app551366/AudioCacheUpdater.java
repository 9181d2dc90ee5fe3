/*
 * A background service that records a finished download directly in a cache file's map. It uses
 * the map registered for AUDIO_CACHE_FILENAME; otherwise it reads the file from disk, and
 * otherwise it starts an empty map. It marks KEY as downloaded at PATH with state DOWNLOADED,
 * saves through AudioCacheSaver.save and registers the map. The reply copies every extra of the
 * request so the receiver can tell which download it answers.
 */
package net.mivorio.dev260045.app551366;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Marks a finished download in a cache file that is not the current one (action SET_DOWNLOADED:
 * KEY downloaded to PATH, in AUDIO_CACHE_FILENAME), saves that file as the saver does and
 * registers its map. Broadcasts SAVED or ERROR with all the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    int notificationId() {
        return R.id.audio_cache_updater_notification;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.KEY");
        boolean saved = false;
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            // A registered map is changed in place, so its cacheListener hears about each of the
            // three changes.
            if (map == null && getFileStreamPath(fileName).exists()) {
                try (InputStream in = openFileInput(fileName)) {
                    map = AudioCacheMap.readFrom(in);
                }
            } else if (map == null) {
                map = new AudioCacheMap(null);
            }
            // A missing entry is created by these setters; the three calls together leave it
            // cached, with its path, and DOWNLOADED.
            map.setDownloaded(key, true);
            map.setPath(key, intent.getStringExtra("net.mivorio.dev260045.app551366.extra.PATH"));
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            saved = save(this, fileName, map);
            // The map is registered even if the save failed, so the in-memory state still holds
            // the download.
            AudioCacheService.registerCache(fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("net.mivorio.dev260045.app551366.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
