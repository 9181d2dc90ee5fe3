/*
 * Template for the screens. onCreate calls the subclass's setContentView, then shows Up according
 * to isParentReachable. onPostCreate, which runs after the subclass's onCreate, fires the colour
 * hook and queues the ad hook on a main-thread handler that onDestroy clears. Up resolves parent
 * names through findParentClass, which ParentChecker also calls and memoises.
 */
package net.mivorio.dev260045.app551366;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the station screens: sets the content view and the action bar's Up arrow, hands the
 * controls their colours once the screen is built, loads the ad slot a little later and takes Up
 * back to the parent screen named by {@link #getParentClassNamesArray()}.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checking isFinishing skips the ad hook for a screen that is already closing. onDestroy also
     * removes the post, so the hook never runs on a destroyed screen.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /** Sets the screen's layout; called by onCreate right after the platform's own. */
    protected abstract void setContentView();

    /** Class names of the screens that Up may return to, first reachable one wins. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen just closes on Up. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Colours for the screen; -1 means none (no palette source exists, so both are -1). */
    protected void onToolbarSwatchReady(int dominantColor, int textColor) {
    }

    /** Called about a second after the screen is built, unless it is finishing by then. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the platform's onCreate, so the window exists and the subclass has its layout
        // as soon as its super call returns.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            // isParentReachable is false by default, so the arrow appears only on screens that
            // override it.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Not earlier: the subclass inflates its controls in its own onCreate.
        onToolbarSwatchReady(-1, -1);
        // Posted once per creation; a recreated screen posts again for its new instance.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar, as with a theme that has none, the title goes to the window
        // instead.
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** The menu is already inflated; this base adds no common items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // Returns the platform's result for the given menu; inflater and addCommonItems are not
        // used.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // A detail screen skips the parent lookup, so Up only finishes it.
        Class<?> parent = isDetailActivity() ? null : findParentClass();
        if (parent != null) {
            // CLEAR_TOP together with SINGLE_TOP brings an existing parent instance to the front
            // and closes the screens above it, instead of stacking a new copy.
            startActivity(new Intent(this, parent)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        // finish runs in both cases, so when no parent is found Up just closes this screen.
        finish();
        return true;
    }

    /** The first loadable activity class of the parent names, other than this one, or null. */
    private Class<?> findParentClass() {
        for (String name : getParentClassNamesArray()) {
            // ".X" and "X" are relative to the package, as in the manifest.
            if (name.indexOf('.') <= 0) {
                // indexOf gives -1 for a bare name and 0 for a leading dot. With package p, ".Foo"
                // and "Foo" both become "p.Foo", while "a.Foo" is used as is.
                name = getPackageName() + (name.startsWith(".") ? "" : ".") + name;
            }
            try {
                Class<?> type = Class.forName(name);
                // Non-activity classes and this screen's own class are skipped, so Up never
                // restarts the current screen.
                if (Activity.class.isAssignableFrom(type) && type != getClass()) {
                    return type;
                }
            } catch (ClassNotFoundException e) {
                // Try the next name.
            }
        }
        return null;
    }

    /** Tells whether a screen has a parent to go Up to, remembered per screen class and key. */
    public static class ParentChecker {

        private final Map<String, Boolean> reachable = new HashMap<>();

        public boolean isReachable(MivorioActivity activity, String key) {
            // The key keeps answers apart for one screen class. The first answer is cached for the
            // checker's lifetime and never computed again.
            String cacheKey = activity.getClass().getName() + "/" + key;
            Boolean result = reachable.get(cacheKey);
            if (result == null) {
                // Calls the private lookup, which is reachable because ParentChecker is nested in
                // the same class.
                result = activity.findParentClass() != null;
                reachable.put(cacheKey, result);
            }
            return result;
        }
    }
}
