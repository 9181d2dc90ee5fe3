package net.mivorio.dev260045.app551366;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that manages playlists.
 *
 * <p>To load a playlist:
 *
 * <pre>
 *   Intent playlistServiceIntent = Radio155817_PlaylistManager.createLoadIntent(context, filename);
 *   context.startService(playlistServiceIntent);
 *   ...
 *   boolean isLoading = Radio155817_PlaylistManager.isLoading(context)
 * </pre>
 *
 * <p>A completed load will fire an intent for {@code Radio155817.PlaylistManager.broadcast.PLAYLIST_LOADED} if successful, or
 * {@code Radio155817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED} if
 * not.
 *
 */
public class Radio155817_PlaylistManager extends IntentService {

    // --- INTENT ACTIONS ---

    /** Action to load a playlist. */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.action.LOAD";

    /** Action to expand a playlist. */
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.action.EXPAND";

    /** Action to save a playlist. */
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.action.SAVE";

    /** Cancel an outstanding load or expand. */
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.action.CANCEL";


    // --- BROADCASTS ---

    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.broadcast.ERROR";

    /**
     * Carries EXTRA_FILENAME with the file that was written.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID of the loaded playlist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Carries EXTRA_FILENAME and EXTRA_STATUS, the status loadPlaylist left: STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries only EXTRA_PLAYLIST_ID, taken from the expanded playlist.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


    // --- INTENT PARAMETERS ---

    /** Location of the playlist.
     * Value is a string. */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME";

    /** Specifies if a playlist should be saved once it has been expanded. Ignored if
     * <code>FILENAME</code> is empty.
     * Value is a <code>boolean</code> */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Maximum age of the local playlist. If this is missing, one day is used.
     * Value is a <code>long</code> containing the maximum age in milliseconds. 0 loads the
     * local playlist regardless of its age. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Resource ID of a String Array that lists item files. */
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID";

    /** Resource ID of a String Array that lists item titles. */
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID";

    /** Resource ID of a String Array that lists item descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Resource ID of a String Array that lists item types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** ID of the playlist that was loaded, expanded or failed. */
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID";

    /***
     * The status of the playlist operation.
     * Value is String representation of enum. */
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS";

    /** Name of the shared preferences holding the manager status. */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app551366.Radio155817.PlaylistManager";

    /**
     * Key inside PREFS_NAME. The value is PlaylistStatus.name() and is read back with valueOf in
     * getStatus.
     */
    private static final String STATUS = "STATUS";

    /** Default maximum age of the local playlist: one day. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * This is the common start of the action and broadcast names, including the trailing dot. The
     * EXTRA_ keys use a different prefix without "Radio155817", so they do not start with this
     * string.
     */
    public static String getPrefix() {
        return "net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives one service instance. EXPAND and SAVE act on whatever it
     * holds when they run.
     */
    static private Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. setStatus mirrors it into shared preferences for getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a CANCEL intent and never cleared in this class. Once set, every later LOAD and
     * EXPAND handled by the same instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    /**
     * Creates a new Playlist Manager.
     */
    public Radio155817_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio155817_PlaylistManager");
    }


    /**
     * Creates an intent to load a playlist. Used by other classes to obtain a suitable <code>Intent</code>.
     *
     * @param context   Context
     * @param filename  Local filename of playlist
     * @return          Intent for the Playlist Manager service: <code>Radio155817_PlaylistManager</code>
     */
    static Intent createLoadIntent(Context context, String filename) {
        // All intents handled by this service are matched by action in onHandleIntent, so the
        // action must be one of the ACTION_ constants.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio155817_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes the local file load regardless of age. Without this extra,
        // onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Method to set the loaded playlist.
     *
     * @param playlist Playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces the playlist that later EXPAND and SAVE intents operate on.
        Radio155817_PlaylistManager.loadedPlaylist = playlist;
    }


    /**
     * Returns the currently loaded playlist.
     * @return  Loaded playlist or null if no playlist has been loaded.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Loads a playlist. Can be called from <code>onHandleIntent</code> only.
     *
     * @param  filename     Playlist to load (local file)
     * @param  maxAgeMillis maximum age of the local file in milliseconds. If 0 or less, the
     *                      file is used regardless of its age.
     * @return Playlist or null (status set to STALE, NOT_FOUND or ERROR_LOADING).
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        Playlist       loaded = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age becomes now minus lastModified. For
                // example, now 1,000,000 and lastModified 900,000 gives an age of 100,000 ms, well
                // within the default 86,400,000.
                long localPlaylistLastModified = System.currentTimeMillis();

                // load locally
                loader.load(this, filename);
                // Returns null. A failed load sets ERROR_LOADING, while a cancelled load keeps
                // whatever the caller set, normally LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loaded;
                }
                localPlaylistLastModified = localPlaylistLastModified - loader.timestamp;

                // Max age of 0 means we'll load the local file unconditionally.
                //
                // If the file is stale nothing is returned.
                if ((maxAgeMillis > 0) &&
                        ((localPlaylistLastModified < 0) || (localPlaylistLastModified > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return loaded;
                }

                loaded = loader.createPlaylist(this);
                // FRESH is stored before AudioService is notified, so anything it triggers already
                // sees the new status.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loaded);
            }
            catch (FileNotFoundException noFileException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }



    /**
     * Saves a playlist to the specified file.
     * Can be called from <code>onHandleIntent</code> only.
     *
     * @param playlist Playlist to save
     * @param filename Target file
     */
    private void savePlaylist (Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This overwrites the loader field. onDestroy does not mark it cancelled while the
            // status is SAVING, but a CANCEL intent still does.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent saveIntent = new Intent();
                    saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saveIntent);
                    // Returning here skips the ERROR_SAVING path below.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for invalid arguments or an IOException while saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcasts an error with the current status.
     * @param filename   Playlist file, may be null
     * @param playlistId Playlist ID, may be null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus first, because this reads the status field, not the stored
        // preference.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns the current {@link PlaylistStatus} of the manager.
     * @param context Context. Activities can pass themselves.
     * @return        Current manager status. Defaults to UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus statusReturned = PlaylistStatus.UNKNOWN;
        // Reads the stored copy, so any component of the app can query the status without a
        // reference to the service instance.
        SharedPreferences pmSharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (pmSharedPreferences != null && pmSharedPreferences.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a current
            // constant name. Renaming a PlaylistStatus constant therefore breaks reading a
            // previously stored value.
            statusReturned = PlaylistStatus.valueOf(pmSharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return statusReturned;
    }

    /**
     * Sets the current {@link PlaylistStatus} of the manager.
     * @param statusToSet the new status
     */
    private void setStatus(PlaylistStatus statusToSet) {
        this.status = statusToSet;
        SharedPreferences pmSharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pmSharedPreferences != null) {
            SharedPreferences.Editor editor = pmSharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, statusToSet.name());
                // commit writes synchronously, so the new status is stored before the next step,
                // such as a broadcast, happens.
                editor.commit();
            }
        }
    }

    /**
     * Whether the manager is expanding a playlist.
     * @param context Context. Activities can pass themselves.
     * @return true if playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the manager is loading a playlist.
     * @param context Context. Activities can pass themselves.
     * @return true if playlist is loading or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING
                        || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the manager is saving a playlist.
     * @param context Context. Activities can pass themselves.
     * @return true if playlist is saving or expanding.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as saving even when no save after expanding was requested.
        return (status == PlaylistStatus.SAVING ||
                        status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this, so it must exist before the first intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active loader is left running while the status is SAVING. An active expander is
        // always cancelled.
        if (this.status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD intent
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename               = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives one day. createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // A CANCEL can arrive on the main thread while the load runs, so cancellation
                    // is checked after it returns and overrides any result.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (loaded != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers calling getLoadedPlaylist see
                            // this playlist. It is replaced only on success.
                            loadedPlaylist = loaded;

                            // Set up response parameters.
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                        else {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is one set by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }

            // EXPAND intent
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;

                if (playlist != null) {
                    // The ID is kept so the error broadcasts below report the playlist that was
                    // being expanded.
                    final String oldPlaylistId   = playlist.id;

                    // A missing extra gives 0, which is never a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException. All four extras must
                    // be supplied.
                    final int filesResId   = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename  = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty check. In that case savePlaylist ends
                    // in ERROR_SAVING.
                    final boolean saveExpandedPlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Checked before any work starts, so a CANCEL received earlier stops the
                    // expansion without touching loadedPlaylist.
                    if (cancelled) {
                        // Cancel the operation and don't store anything.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null){
                        Resources resources = getResources();  // to get resource lists
                        if (resources != null) {
                            // The expander gets the original ID and title, and the remaining
                            // metadata is copied below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            // Get resource arrays
                            if (expander != null) {
                                String [] files =
                                        resources.getStringArray(filesResId);

                                String [] titles =
                                        resources.getStringArray(titlesResId);

                                String [] descriptions =
                                        resources.getStringArray(descsResId);

                                String [] types =
                                        resources.getStringArray(typesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during the build wins over any result, and loadedPlaylist is left
                    // unchanged.
                    if (expander != null && expander.isCancelled()) {
                        // Cancel the operation and don't store anything.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The playlist passed here is the one before expansion, not
                        // expandedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        // Set up response parameters.
                        if (expandedPlaylist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers read the expanded playlist.
                            loadedPlaylist = expandedPlaylist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandIntent);
                        }

                        if (saveExpandedPlaylist) {
                            // savePlaylist overwrites the stored EXPANDED status with SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    // There is no loaded playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // If nothing is loaded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist (loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            // CANCEL intent
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * As we are a {@link IntentService}, the system calls this method each time a client supplies
     * an {@link Intent} request.
     * This gives us the opportunity to check if the client wants to cancel loading or expanding
     * a playlist.
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Look for CANCEL intent and stop any running operation.
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent is queued, so a CANCEL takes
                // effect at once instead of waiting behind the running intent.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Without a start ID this asks the service to stop regardless of queued intents.
                // onDestroy then cancels an active expander again, and an active loader too unless
                // the status is SAVING.
                stopSelf();
            }
        }

        // No specific action by default. Delegate to an IntentService.
        return super.onStartCommand(intent, flags, startId);
    }
}
