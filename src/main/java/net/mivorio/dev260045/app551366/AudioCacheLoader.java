/*
 * An IntentService that loads one saved cache file on its worker thread. It checks that the file
 * exists, parses it with AudioCacheMap.readFrom and registers the map with AudioCacheService under
 * the file name. It then sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or
 * ERROR. The reply carries the file name and echoes the request's MERGE_AND_DELETE flag, so the
 * receiver knows what to do with the map it looks up.
 */
package net.mivorio.dev260045.app551366;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's private files into a new map, registers it with
 * AudioCacheService under the file name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app551366.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev260045.app551366.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR only when reading throws, and in that case no map is registered.
        String result = "ERROR";
        if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try (InputStream in = openFileInput(fileName)) {
                // Registered before LOADED goes out: the receiver looks the map up by name.
                AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(in));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("net.mivorio.dev260045.app551366.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Defaults to false when the request did not set the flag.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
