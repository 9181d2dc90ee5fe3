package net.mivorio.dev260045.app551366;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app551366.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app551366.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading and saving playlists using an intent service
 */
public class Radio155873_PlaylistManager extends IntentService {
    /**
     * Action to load a playlist
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.action.LOAD";

    /**
     * Action to expand the current playlist with tracks from resource arrays
     */
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.action.EXPAND";

    /**
     * Action to save the current playlist to disk
     */
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.action.SAVE";

    /**
     * Action to cancel any loading or expanding operation
     */
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.action.CANCEL";

    /**
     * Broadcast that a playlist was loaded via app local broadcast. The intent
     * carries the filename with key EXTRA_FILENAME and the playlist id with
     * key EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast that a playlist has been saved via app local broadcast. You can
     * check on the filename via the EXTRA_FILENAME extra.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast receipt of an expanded playlist via app local broadcast. If you register
     * to receive this broadcast, you will get the ID of the expanded playlist in an extra
     * from this intent, with key EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast that loading failed. The status of loading is included in the intent as EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The broadcast has associated with it the status of the operation
     */
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS";

    /**
     * Broadcast that we got an error. If you registered to receive this, you may also get the status
     * in EXTRA_STATUS. You may also get the filename, if applicable, with key EXTRA_FILENAME. If you
     * get an expansion error, you may also get the playlist id with key EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.broadcast.ERROR";

    /**
     * Where settings are stored for this intent service
     */
    private static final String SETTINGS_NAME = "net.mivorio.dev260045.app551366.Radio155873.PlaylistManager";

    /**
     * Filename for load or save requests. Required to load or save a playlist.
     */
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME";

    /**
     * Maximum age in milliseconds that a playlist can be to load it. Default is
     * 24 hours. Zero or less disables the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Save an expanded playlist after the expansion completes. 
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource ID for the array of filenames to reference for expansion
     * (used when generating a playlist composed of resources)
     */
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource ID for the array of titles to associate with the track filenames
     * (used when generating a playlist composed of resources)
     */
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource ID for the array of descriptions for track filenames 
     * (used when generating a playlist composed of resources)
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource ID of the array of track types for track filenames 
     * (used when generating a playlist composed of resources)
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The broadcast has associated with it the playlist id of the playlist generated or acted upon
     */
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Currently loaded playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Loader used for loading a playlist from a file or saving it to one
     */
    private volatile PlaylistLoader loader;

    /**
     * Manager for expanding the loaded playlist
     */
    private volatile PlaylistExpander expander;

    /**
     * Whether any operation has been cancelled
     */
    private volatile boolean cancelled;

    /**
     * Manager for broadcasting intents to local receivers
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Current playlist status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio155873_PlaylistManager() {
        super("Radio155873_PlaylistManager");
    }

    /**
     * Create an intent to request that a playlist be loaded from a file
     * 
     * @param context application context for the intent
     * @param filename name of the playlist file to be loaded
     * @return an intent that can be used to launch this service to request the playlist load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit target class, so the intent starts only this service. The zero max age makes
        // loadPlaylist skip the age check, so a file of any age loads.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio155873_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);

        // Force load
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Currently loaded playlist
     * 
     * @return currently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        // Shared by all instances because the field is static. It stays null until a load or
        // expand succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Read the playlist status
     *
     * @param context the application or activity context
     * @return the stored playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // The stored text must match a PlaylistStatus constant name. Renaming a constant makes
            // valueOf throw IllegalArgumentException for values stored under the old name.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns whether the playlist is expanding
     * 
     * @param context the application or activity context
     * @return whether the playlist is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last status any instance wrote, even
        // after the service has been destroyed.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the playlist is loading or expanding
     * 
     * @param context the application or activity context
     * @return whether the playlist is being loaded or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the playlist is saving or expanding
     * 
     * @param context the application or activity context
     * @return whether the playlist is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Associates the specified playlist with the playlist manager
     * 
     * @param playlist The playlist to associate with the playlist manager
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Obtain the manager for broadcasts coming from this service
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Returns the prefix that all actions should have
     *
     * @return the prefix that all actions should have
     */
    public static String getActionPrefix() {
        // The ACTION_ and BROADCAST_ names start with this prefix. The EXTRA_ keys use a different
        // one.
        return SETTINGS_NAME + ".";
    }

    /**
     * Handle the launch of this intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on one worker thread, one intent at a time. onStartCommand runs
        // on the main thread, so a cancel can change the volatile fields while this method is
        // running.
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms. Zero
                // or less disables the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // default one day in millisecs
                // A null or empty filename ends with ERROR_LOADING. A null filename leaves
                // EXTRA_FILENAME out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // Load the playlist
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Any of these is reported as CANCELLED_LOADING. That includes a loader reporting
                // done, or an expander from an earlier expand request that was cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // The operation was cancelled, so broadcast the fact
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist == null) {
                    // Broadcast that the playlist was not loaded
                    Intent broadcastIntent = new Intent();
                    // EXTRA_STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Broadcast that the playlist was read
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on a successful load. A failed
                        // load leaves the previous one in place.
                        setCurrentPlaylist(playlist);

                        // Add the file and the playlist
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always works on the current playlist. With none, ERROR_EXPANDING is
                // broadcast with no filename or playlist id.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // A missing resource extra defaults to 0, and getStringArray(0) throws
                // Resources.NotFoundException. All four ids must name string array resources.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                Resources res = null;
                // Once a cancel sets this flag, it stays true for the life of this service
                // instance.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylist.id);
                    return;
                } else {
                    res = getResources();
                    if (res != null) {
                        expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Start from the tracks of the current playlist
                            expander.files = sourcePlaylist.files;
                            expander.descriptions = sourcePlaylist.descriptions;
                            expander.titles = sourcePlaylist.titles;
                            expander.trackTypes = sourcePlaylist.trackTypes;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // Cancellation is checked after build. playlistId was taken before expanding, so
                // the error broadcast names the source playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the source playlist, before the current playlist
                    // is replaced below.
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    // Broadcast that the playlist was expanded
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);

                        // Add the playlist ID
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Save it if requested
                    if (saveAfterExpanding) {
                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current. A null playlist ends in ERROR_SAVING inside
                // savePlaylist.
                playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Load the playlist or return null if not found or too old
     * 
     * @return loaded or build playlist or null if not saved, not found, or too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null unless the file loaded without error and passed the age check.
        Playlist playlist = null;

        // Read the saved playlist, if it exists
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so the time spent loading does not count toward
                // the age.
                long schedAtMillisecs = System.currentTimeMillis();

                // Load the playlist
                loader.load(this, filename);

                // In this branch no playlist is returned. An error sets ERROR_LOADING; the caller
                // reports a cancel as CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else  {
                    // Check age
                    long ageMillisecs = schedAtMillisecs - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // Playlist is too old, so skip it
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Have a valid loaded playlist
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // File not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Send a broadcast that we caught an error
     *
     * @param filename name of file associated with the error, or null
     * @param playlistId playlist id associated with the error, or null
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        // EXTRA_STATUS holds the current status field, so callers set the status before calling
        // this.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            // Add the file
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            // Add the playlist ID
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Save the playlist
     * 
     * @param playlist playlist to save
     * @param filename name of the file in which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        // Set again because the expand path reaches this method with the status still EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so a cancel or onDestroy during a save acts on this save
        // loader.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            // Can't even get the loader to save a playlist
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            // Unable to save playlist
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Update the playlist status
     * 
     * @param status the new playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // The status goes both in the field, read by broadcasts, and in shared preferences, read
        // by readStatus.
        this.status = status;

        SharedPreferences sp = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                spe.commit();
            }
        }
    }

    /**
     * Take action on any command coming down
     * 
     * @param intent The intent delivered by the start service request
     * @param flags Additional flags for this start request
     * @param startId A unique integer representing the service request
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check whether the load was cancelled
        if (intent != null) {
            // Runs on the main thread when the intent arrives, before it is queued. A cancel can
            // therefore reach work already running instead of waiting behind it.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // User wants to cancel this operation
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop. onDestroy then cancels any loader or expander still
                // loading, saving or expanding.
                stopSelf();
            }
        }

        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Clean up any resources
     */
    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not
        // cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
