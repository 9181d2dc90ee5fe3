/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static readers can
 * check progress from any ContextWrapper without binding to the service. The current playlist
 * lives in a static field shared across instances, and EXPAND and SAVE act on that field rather
 * than on data in the intent, so a LOAD or a setLoadedPlaylist call must come first. CANCEL is
 * acted on in onStartCommand on the main thread: it sets a flag and cancels the current loader or
 * expander while onHandleIntent is still busy.
 */
package net.mivorio.dev260045.app551366;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio155831_PlaylistManager extends IntentService {

    /**
     * Private preferences file holding the last status written by setStatus; readStatus opens the
     * same file, so both must use this name.
     */
    private static final String SHARED_PREFS_NAME = "net.mivorio.dev260045.app551366.Radio155831.PlaylistManager";

    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app551366.Radio155831.PlaylistManager.";

    // intent extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app551366.PlaylistManager.";

    /**
     * Lets other classes build action and broadcast names that match the strings compared and sent
     * here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private LocalBroadcastManager broadcastManager;

    private static final String KEY_STATUS = "STATUS";
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced for each request and volatile so that the main-thread cancel paths reach the
     * instance currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared in this class, so it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist loadedPlaylist;

    public Radio155831_PlaylistManager() {
        super("Radio155831_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the saving loader (see savePlaylist), so it is left
        // running; an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * These checks read the persisted status, not the field, so they work from any component even
     * after the instance is gone; with nothing stored the status is UNKNOWN and each check returns
     * false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so an intent built here
     * accepts a file of any age; intents without this extra use the one-day default.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio155831_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private static final String KEY_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 1000L * 60L * 60L * 24L;
    private static final String KEY_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // reports LOADING briefly.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(KEY_FILENAME);
                long maxAgeMillis = intent.getLongExtra(KEY_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel source wins over the result, so a playlist that finished loading
                    // just before a cancel is discarded and CANCELLED_LOADING is broadcast
                    // instead.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // With no cancel, a null playlist means loadPlaylist stored STALE,
                            // NOT_FOUND or ERROR_LOADING; the broadcast carries that status so
                            // receivers can tell these cases apart.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion uses the static loadedPlaylist, not data in the intent; with nothing
                // loaded it ends in ERROR_EXPANDING and an error broadcast without a filename or
                // id.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    String playlistToExpandId = playlistToExpand.id;
                    // An absent extra gives id 0, which getStringArray cannot resolve, so callers
                    // need to supply all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(KEY_FILENAME);
                    // Example: filename null and the flag true gives saveAfter true, because
                    // "".equals(null) is false; savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs so that a
                            // CANCEL arriving meanwhile can reach it.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);

                                // The expander starts from the current playlist's lists before
                                // expand is given the resource arrays.
                                expander.fileNames = playlistToExpand.fileNames;
                                expander.titles = playlistToExpand.titles;
                                expander.descriptions = playlistToExpand.descriptions;
                                expander.trackTypes = playlistToExpand.trackTypes;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand wins over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while the
                        // broadcast and loadedPlaylist carry the expanded one.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlistToSave = loadedPlaylist;
                String filename = intent.getStringExtra(KEY_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                //noop
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is handled here because onHandleIntent would only see it after the current
            // request finishes; when the queued copy reaches onHandleIntent it does nothing there.
            if ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels an active expander and, unless a save
                // is running, an active loader.
                stopSelf();
            }
        }
        // The intent still goes to super, so IntentService queues it like any other.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static and shared by every instance; the loaded and expanded broadcasts also update it.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null when cancelled, failed, stale, not found or on an IO error. After a cancel,
     * status stays LOADING; a loader failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader for each call, kept in the field so onStartCommand and onDestroy can cancel
        // it.
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // The age is measured from the file's timestamp to the moment loading began.
                // Example: max age one day and a timestamp 25 hours earlier gives age 90,000,000 >
                // 86,400,000, so STALE.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                boolean cancelledOrFailed = loader.isCancelled() || loader.isFailed();
                if (!cancelledOrFailed) {
                    // a positive max age rejects files older than that or dated in the future
                    long age = start - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        // getPlaylist runs only for an accepted file; FRESH is stored before
                        // AudioService is notified.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // NOT_FOUND is kept apart from other IO errors so receivers can tell a missing file
            // from a failed read.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field, which onDestroy leaves alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or after an IOException; a successful save returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the status is stored before the broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field is updated before the preferences, so this instance sees the new status even
        // if the commit is slow.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                // The stored names come from setStatus through status.name(), which matches the
                // names valueOf expects; any other string would make valueOf throw.
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The current status goes with every error, so the reason travels with it; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // loadedPlaylist is updated before sending, so a receiver that calls getLoadedPlaylist
            // gets the new playlist.
            Radio155831_PlaylistManager.setLoadedPlaylist(playlist);
            playlistLoadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
            playlistLoadedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(playlistLoadedIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Updated before the broadcast for the same reason: receivers that read loadedPlaylist
            // get the expanded playlist.
            Radio155831_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
            expandedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

}
