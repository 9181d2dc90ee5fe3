/*
 * Finds the application's display name for share texts.
 */
package net.mivorio.dev260045.app551366;

import android.content.Context;

/**
 * The app's name, for share texts that have nothing better to name.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string id of the application label, or 0 when it has none; never -1. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with the given id, or the application label when the id is 0. */
    public static String getAppName(Context context, int resId) {
        // A positive id is read as a string resource. A labelRes of 0 falls through to loadLabel,
        // which also returns a label given as plain text.
        if (resId > 0) {
            return context.getString(resId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
