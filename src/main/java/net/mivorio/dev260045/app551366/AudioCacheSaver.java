/*
 * A foreground IntentService that stores a registered cache map on disk. Each start posts a
 * notification in onStartCommand; the worker thread then handles the intent. onHandleIntent looks
 * up the map for FILENAME, writes it through save and broadcasts SAVED. It broadcasts ERROR when
 * no map is registered or the write fails. save is static so that AudioCacheUpdater uses the same
 * write path, and notificationId is overridable so that each subclass shows its own notification.
 */
package net.mivorio.dev260045.app551366;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file of the app's
 * private files, and broadcasts SAVED or ERROR. Started with startForegroundService, so it runs in
 * the foreground.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "net.mivorio.dev260045.app551366.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Lets subclasses name their worker thread.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android O and later a service started with startForegroundService must do this soon.
        startForeground(notificationId(), new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.audio_manager_notification_channel))
            .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Removes the notification once the service is done with its queue.
        stopForeground(true);
        super.onDestroy();
    }

    int notificationId() {
        return R.id.audio_cache_saver_notification;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        Intent broadcast = new Intent("net.mivorio.dev260045.app551366.AudioCacheSaver.broadcast."
            + (map != null && save(this, fileName, map) ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Writes the map to a temporary file, then renames that onto the private file fileName. */
    static boolean save(Context context, String fileName, AudioCacheMap map) {
        // Example: the file "cache" is first written as "cache.tmp" in the same directory. The
        // target is replaced only after the whole map has been written, so a failed write leaves
        // the previous file as it was.
        File target = context.getFileStreamPath(fileName);
        File temp = new File(target.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            map.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
            return false;
        }
        // Returns false when the rename fails, even though the write itself succeeded.
        return temp.renameTo(target);
    }
}
