/*
 * Exposes the generated ScrimInsetsFrameLayout styleable array under AppResources.Styleable, so
 * views read it by that name.
 */
package net.mivorio.dev260045.app551366;

/**
 * Holds the app's styleable attribute arrays under the names the views read.
 */
public final class AppResources {

    public static final class Styleable {
        /** Index 0 is the scrim drawable. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
