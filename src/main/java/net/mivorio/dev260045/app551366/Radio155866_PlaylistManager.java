package net.mivorio.dev260045.app551366;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** A long-running service for loading, saving and expanding Playlists. */
public class Radio155866_PlaylistManager extends IntentService {

    //=======Intent actions
    private static final String ACTION_BASE = "net.mivorio.dev260045.app551366.Radio155866.PlaylistManager.";
    /**
     * The four actions and the broadcast actions all start with ACTION_BASE, which
     * getActionPrefix() returns for matching. The extras use a different prefix.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    //=======Extras for actions
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME";
    /**
     * Long extra. A value <= 0 accepts a playlist of any age. When the extra is absent,
     * onHandleIntent falls back to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extras for action EXPAND:
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //=======Extras for broadcasts
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID";


    //=======Broadcast actions
    public static final String BROADCAST_ACTION_BASE = ACTION_BASE + "broadcast.";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";

    /**
     * Assigned in onCreate. Every broadcast goes through it, so nothing may broadcast before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    // Starting and restarting the service retains the last calculated status code.
    private static final String STATUS_RES_FILENAME = "net.mivorio.dev260045.app551366.Radio155866.PlaylistManager";
    /**
     * Holds the enum name. loadStoredStatus parses it with valueOf, so renaming a PlaylistStatus
     * constant makes an older stored name throw IllegalArgumentException.
     */
    private static final String STATUS__RES_KEY_STATUS = "STATUS";
    /**
     * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives one service instance and is shared with the static getter and setter.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, it stays true for this service instance, so later LOAD and EXPAND requests handled
     * by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    public Radio155866_PlaylistManager() {
        super("Radio155866_PlaylistManager");
    }

    /**
     * Create an Intent to load a Playlist in the background by sending it to the PlaylistManager.
     *
     * @param context  a Context
     * @param filename the name of the playlist file
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service. The action picks the branch in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio155866_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Overrides the one-day default that applies when this extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0: accept a playlist of any age
        return intent;
    }

    /**
     * Returns the prefix of the Intent actions supported by the PlaylistManager.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Load the most recently saved playlist, if any.
     *
     * @param filename    the name of the saved playlist file to load
     * @param maxAgeMillis reject the playlist if it's older than maxAgeMillis; <= 0 means never
     * @return the loaded playlist, or null if unable to load it
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long deltaMillis = -1L;
                // Age is measured from before the load, so time spent reading the file does not
                // count toward it.
                final long now = System.currentTimeMillis();
                // FileNotFoundException is a subclass of IOException, so its catch must stay first
                // to be reached.
                loader.load(this, filename);

                // Don't do anything if the loader has been cancelled or failed.
                if (loader.isCancelled() || loader.isFailed()) {
                    // A cancel leaves the status as the caller set it (LOADING), a failure sets
                    // ERROR_LOADING. onHandleIntent then reports cancellation or NOT_LOADED.
                    playlist = null;
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Analyze the recency of the playlist
                    deltaMillis = now - loader.timestamp;
                    // Example: maxAgeMillis = 86,400,000 (one day) and a last update 25 hours ago
                    // gives delta 90,000,000, which is STALE. A negative delta (a timestamp in the
                    // future) is also STALE. With maxAgeMillis <= 0 every age is accepted.
                    if (maxAgeMillis > 0L && (deltaMillis < 0L || deltaMillis > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);  // unrecognizable, or too stale to use
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called before onHandleIntent checks for cancellation, so it runs even if
                        // the load is later reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);  // reasonable for first load
            }
            catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the specified playlist to a file.
     *
     * @param playlist the playlist to save
     * @param filename the name of the file where it will be saved
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Rejected before SAVING is set. A null filename is left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so onDestroy sees it. onDestroy does not cancel the loader
        // while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            // Success returns here. Only the IOException path falls through to the error below.
            broadcaster.sendBroadcast(broadcastIntent);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Check whether the stored status is EXPANDING. */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted value, not the field, so callers need no running instance of this
        // service.
        PlaylistStatus status = loadStoredStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /** Check whether the stored status is LOADING or EXPANDING. */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = loadStoredStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /** Check whether the stored status is SAVING or EXPANDING. */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = loadStoredStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Load the status of the PlaylistManager.
     *
     * @param contextWrapper a wrapper of a Context, such as a Service or Radio
     * @return the status, if known, or otherwise UNKNOWN.
     */
    static PlaylistStatus loadStoredStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_RES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS__RES_KEY_STATUS)) {
                // valueOf throws IllegalArgumentException for a stored name that is not a
                // PlaylistStatus constant. The contains() check means the default is only used if
                // the key holds no string.
                status = PlaylistStatus.valueOf(
                        prefs.getString(STATUS__RES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void setStatus(final PlaylistStatus playlistStatus) {
        // The field is updated first so that a broadcastError right after this reports the new
        // status.
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(STATUS_RES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATUS__RES_KEY_STATUS, playlistStatus.name());
                // commit() writes synchronously, so loadStoredStatus in another component sees the
                // new value once this returns.
                edit.commit();
            }
        }
    }

    /**
     * Return the current playlist, as last loaded or expanded by this service or set from outside.
     **/
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist.
     **/
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Broadcast an error to the application
     *
     * @param filename   the name of the file on which the operation failed (optional)
     * @param resourceId the ID of the playlist that was not expanded (optional)
     */
    private void broadcastError(final String filename, final String resourceId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which operation failed only from this status, so callers set the status
        // before calling.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (resourceId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resourceId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Tell the loader and expander to stop
        if (status != PlaylistStatus.SAVING) {   // Don't corrupt a file by interrupting a write
            // The loader may be a save loader. The expander is cancelled whatever the status.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before validation, so an invalid request still passes through LOADING
                // before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                boolean validRequest = (filename != null && !"".equals(filename));
                if (validRequest) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Check whether the operation was cancelled:
                    final boolean loaderIdle = loader == null || !loader.isCancelled();
                    final boolean expanderIdle = expander == null || !expander.isCancelled();
                    if (!cancelled && loaderIdle && expanderIdle) {
                        // Broadcast the loaded playlist
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = null;
                            if (loadedPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only by a load that succeeded and
                                // was not cancelled.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {  // cancelled while loading
                        // Overwrites whatever loadPlaylist set, FRESH included.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else { // !isRequestValid
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever a successful LOAD or setCurrentPlaylist left. With nothing
                // there, the request ends in ERROR_EXPANDING.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    Playlist expandedPlaylist;
                    final String resourceId = loadedPlaylist.id;

                    // Each ID names a string-array resource. The four arrays are passed to expand
                    // in this order.
                    final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving whatever the extra says. A null filename
                    // passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean requestsSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // This performs all of the expansion in-thread and delivers a Playlist.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                final String[] fileNames = res.getStringArray(fileNamesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(typesResId);
                                // The expanded playlist keeps these properties of the loaded one:
                                expander.title = loadedPlaylist.title;
                                expander.author = loadedPlaylist.author;
                                expander.description = loadedPlaylist.description;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, types).toPlaylist();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }

                    // A cancel that arrives during expand wins over a non-null result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, resourceId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one for later EXPAND or
                            // SAVE requests.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Save the expanded playlist if requested.
                        if (requestsSave)
                            savePlaylist(expandedPlaylist, filename);

                    } else { // expandedPlaylist==null with expander not cancelled
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, resourceId);
                    }
                } else { // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing or empty filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        } // if (intent != null)
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Handle the cancel request in onStartCommand rather than onHandleIntent to prevent waiting
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first, so onHandleIntent sees it even if no loader or expander
                // exists yet.
                cancelled = true;
                // Tell the loader and expander to stop
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();
                // stopSelf() with no start ID stops the service even if requests are queued.
                // onDestroy then cancels again.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued as usual. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
