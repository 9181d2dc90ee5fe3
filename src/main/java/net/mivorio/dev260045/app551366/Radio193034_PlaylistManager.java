/*
 * An IntentService that runs playlist jobs one at a time on its worker thread. LOAD reads a
 * playlist file through a PlaylistLoader and rejects it when it is too old, EXPAND merges the last
 * loaded playlist with string-array resources through a PlaylistExpander, and SAVE writes the last
 * playlist through a loader. Results go out as local broadcasts, and each phase is kept in the
 * status field and mirrored into private SharedPreferences so the static helpers can read it
 * without a service instance. The static lastPlaylist links the jobs: LOAD and EXPAND set it,
 * while EXPAND and SAVE read it, so they need a prior successful LOAD or a call to
 * setLastPlaylist. CANCEL is acted on at once in onStartCommand, which flags the running loader or
 * expander and stops the service.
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

/**
 * This service loads the playlist and / or expands it.
 *
 * Intents handled:
 * LOAD   => load the specified playlist
 * EXPAND => expand the last loaded playlist with the built-in tracks, save if flag indicates
 * SAVE   => save the last playlist under the specified filename
 * CANCEL => cancel any operation currently in progress
 */
public class Radio193034_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this prefix, which ends in a dot so each suffix appends
     * directly; getActionPrefix hands it out so receivers can match the broadcasts.
     */
    private static final String ACTION_BASE   = "net.mivorio.dev260045.app551366.Radio193034.PlaylistManager.";
    private static final String EXTRA_BASE    = "net.mivorio.dev260045.app551366.PlaylistManager.";

    private static final String ACTION_LOAD   = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String BROADCAST_ERROR            = ACTION_BASE + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED  = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED   = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_STATUS               = EXTRA_BASE + "extra.STATUS";
    private static final String EXTRA_FILENAME             = EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID          = EXTRA_BASE + "extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS    = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID         = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID        = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";

    /**
     * The preferences file name is ACTION_BASE without its trailing dot.
     */
    private static final String PLAYLIST_MANAGER_PREFS = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    static Intent createLoadIntent(Context context, String filename) {
        Intent                                                      intent = new Intent(ACTION_LOAD, null,
                context, Radio193034_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, which only checks age when
        // it is positive, so intents from this helper never come back STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    static public String getActionPrefix() {
        return ACTION_BASE;
    }

    //------------------------------------------------------------------------------

    private static Playlist lastPlaylist;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, so it is
     * volatile to make the write visible between them.
     */
    private volatile boolean cancelled;

    /**
     * The loader field holds the loader for the current load and is replaced by a new one for each
     * save; onStartCommand and onDestroy reach both it and the expander from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    //------------------------------------------------------------------------------

    public Radio193034_PlaylistManager() {
        super("Radio193034_PlaylistManager");
    }

    //------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so every broadcast below has a manager; all broadcasts
        // stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String    action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before validation so isLoadingOrExpanding reports true as soon as
            // the job starts.
            setStatus(PlaylistStatus.LOADING);
            final String    filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
            final long      maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
            // returns null on failure or cancellation.
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading because a CANCEL can arrive mid-load; a playlist that did load
            // is then dropped and lastPlaylist is left unchanged.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    final Intent    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist changes only on success, so a later EXPAND or SAVE works on
                    // this playlist.
                    lastPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            } else {
                // The status tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
                final Intent    broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            Resources res = null;
            // Takes a local copy of the static so a concurrent setLastPlaylist cannot change the
            // source partway through expanding.
            final Playlist    srcPlaylist = lastPlaylist;
            if (srcPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String                    playlistId = srcPlaylist.playlistId;
            // Callers must supply all four ids, because getStringArray throws
            // Resources.NotFoundException for an id that names no array, and 0 is the default
            // here.
            final int     filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int     titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int     descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int     trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String    filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so with the flag set savePlaylist still runs and
            // reports ERROR_SAVING; an empty filename skips saving entirely.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylist.playlistId);
                return;
            } else if ((res = getResources()) == null) {
                expandedPlaylist = null;
            } else if ((expander = new Playlist.PlaylistExpander(srcPlaylist.playlistId, srcPlaylist.title)) != null) {
                final String[]    baseFiles = res.getStringArray(filesResId);
                final String[]    baseTitles = res.getStringArray(titlesResId);
                final String[]    baseDescriptions = res.getStringArray(descriptionsResId);
                final String[]    baseTrackTypes = res.getStringArray(trackTypesResId);
                // The expander starts from the source playlist's own arrays, and expand combines
                // them with the resource arrays before build produces the new playlist.
                expander.files = srcPlaylist.files;
                expander.titles = srcPlaylist.titles;
                expander.descriptions = srcPlaylist.descriptions;
                expander.trackTypes = srcPlaylist.trackTypes;
                expandedPlaylist = expander.expand(baseFiles, baseTitles, baseDescriptions, baseTrackTypes).build();
            } else {
                expandedPlaylist = null;
            }
            // Checked after expand returns, because a CANCEL can arrive while it runs; the result
            // is then discarded.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is handed the source playlist, not the expanded one.
                AudioService.onPlaylistExpanded(srcPlaylist);
                if (expandedPlaylist != null) {
                    final Intent    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing lastPlaylist with the expanded playlist means a later SAVE writes
                    // the expanded version.
                    lastPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    // Saving follows the EXPANDED broadcast, so the status then moves on to SAVING
                    // and ends as SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String    filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null lastPlaylist, or a null or empty filename, ends in ERROR_SAVING with an error
            // broadcast.
            savePlaylist(lastPlaylist, filename);
            return;
        }
        else if (ACTION_CANCEL.equals(action)) {
            // The real work for CANCEL happened in onStartCommand; this queued copy only reaches
            // the worker after earlier jobs and does nothing.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is handled here because onStartCommand runs on the main thread right away,
            // while onHandleIntent would see it only after the running job finishes.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // A loader is cancelled by setting its state directly, whereas the expander
                    // has a cancel method.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The super call still queues every intent, including CANCEL, which is why onHandleIntent
        // has a branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone, so destroying the service does not cancel a save
        // in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Load the specified filename, rejecting it as stale if older than maxAgeMillis (when positive)
     * @return loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A fresh loader is published in the field before load runs so onStartCommand can cancel
        // it mid-load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                final long        startedAtMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns without setting a status; onHandleIntent then sees the cancellation and
                // sets CANCELLED_LOADING.
                if (loader.isCancelled())
                    return null;
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: loading starts at 1,000,000 and the file's timestamp is 900,000, so the
                // age is 100,000 ms, fresh under a one-day limit; a timestamp later than the start
                // gives a negative age, which also counts as stale.
                final long        ageMillis = startedAtMillis - loader.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // hand the new playlist to AudioService
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected input falls through to the ERROR_SAVING report at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now belongs to the save, which is why onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent    broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
        // Reached on rejected input or when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Persisted with a synchronous commit so the static helpers, which only read preferences, see
     * the new value at once.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences pm = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor    editor = (pm != null) ? pm.edit() : null;
        if (editor != null) {
            editor.putString(PREF_STATUS, status.name());
            editor.commit();
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus  result = PlaylistStatus.UNKNOWN;
        SharedPreferences pm = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (pm != null && pm.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException on a string that is not a constant name; the
            // stored value only ever comes from setStatus writing name().
            result = PlaylistStatus.valueOf(pm.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Lets other code seed the playlist so EXPAND and SAVE can run without a LOAD in this process.
     */
    static void setLastPlaylist(Playlist lastPlaylist) {
        Radio193034_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent    broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at send time tells receivers which phase failed, for example
        // CANCELLED_EXPANDING or ERROR_SAVING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //--------------------------------------------------------------------------------
    //  Static status helpers
    //--------------------------------------------------------------------------------

    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted value, so it works from any ContextWrapper, even when the service is
        // not running, and returns whatever setStatus last stored.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
}
