/*
 * Ad hooks the screens call when they show and when they come back: both methods do nothing, so
 * the ad container stays empty and may be null.
 */
package net.mivorio.dev260045.app551366;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows nothing and leaves the ad slot
 * empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into the container (which may be null); shows nothing. */
    public static void loadAd(Activity activity, ViewGroup container) {
    }

    /** Would refresh the ads when a screen comes back; does nothing. */
    public static void refresh() {
    }
}
