/*
 * Posts one self-reposting runnable on the main looper: each run calls the tick, then schedules
 * itself again, so ticks go on until stop removes the pending post.
 */
package net.mivorio.dev260045.app551366;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped; the screens blink the elapsed
 * time with it while playback is paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;

    public BlinkTimer(final Runnable tick) {
        repeat = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** (Re)starts the ticks; the first one comes after one interval. */
    public void start() {
        // Removing any pending post first keeps a second start from running two interleaved chains
        // of ticks.
        stop();
        handler.postDelayed(repeat, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
