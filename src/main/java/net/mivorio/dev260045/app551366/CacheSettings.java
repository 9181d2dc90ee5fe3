/*
 * Static holder whose init stores the application context that getDirectory needs, so init must
 * run before any directory lookup. The enabled checks are constants under several names.
 */
package net.mivorio.dev260045.app551366;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Cache settings and the directory downloaded audio goes to. The cache services call init when
 * they start.
 */
public final class CacheSettings {

    private static Context context;

    private CacheSettings() {
    }

    static void init(Context c) {
        // The application context outlives any activity or service that passes itself in, so
        // keeping it in a static field holds no screen alive.
        context = c.getApplicationContext();
    }

    /** Caching is on: the app has no setting that turns it off. */
    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isEnabled() {
        return isCacheEnabled();
    }

    static boolean isCachingEnabled() {
        return isCacheEnabled();
    }

    /** Queued items are downloaded again: the app has no setting that turns it off. */
    static boolean isAutoDownloadEnabled() {
        return true;
    }

    static boolean isAutoDownload() {
        return isAutoDownloadEnabled();
    }

    /** The external music directory when storage is mounted, else audio/ in the files directory. */
    static String getDirectory() {
        // The storage state is checked on every call, so the path can differ between calls if
        // storage is mounted or removed in between.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
            ? context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
            : new File(context.getFilesDir(), "audio");
        return dir.getPath();
    }
}
