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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio227833_PlaylistManager extends IntentService {

    /**
     * The intent action prefix for the service.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app551366.Radio227833.PlaylistManager.";

    /**
     * The prefix for the names of the intent extras.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app551366.PlaylistManager.";

    /**
     * The name of the shared preferences holding the persisted status.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app551366.Radio227833.PlaylistManager";

    /**
     * Action to load a playlist.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";

    /**
     * Action to expand the resources to a playlist.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";

    /**
     * Action to save the expanded playlist to a local file.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

    /**
     * Action to cancel loading or expanding the playlist.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    /**
     * The name of the local file to load from/save to.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";

    /**
     * The maximum allowed age in milliseconds for a playlist to load. Default is 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

    /**
     * The id of the resource array containing the audio file names of the tracks.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";

    /**
     * The id of the resource array containing the titles of the tracks.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";

    /**
     * The id of the resource array containing the descriptions of the tracks.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";

    /**
     * The id of the resource array containing the types of the tracks.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";

    /**
     * Indicates to save the expanded playlist after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

    /**
     * The id of the playlist being loaded, expanded or saved.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";

    /**
     * Returns the prefix for playlist manager intent actions.
     *
     * @return The action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns an intent to load a playlist.
     *
     * @param context
     *              The context used to create the intent.
     * @param filename
     *              The name of the local file to load.
     * @return An intent configured to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Radio227833_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns the age check off, since loadPlaylist accepts any age when
        // maxAgeMillisecs is zero or less. Without this extra, handleLoad would fall back to its
        // 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // No age limit
        return intent;
    }

    /**
     * A broadcast intent action sent when a playlist is successfully loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";

    /**
     * A broadcast intent action sent when loading a playlist is unsuccessful.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";

    /**
     * A broadcast intent action sent when a playlist is successfully expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";

    /**
     * A broadcast intent action sent when a playlist is successfully saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";

    /**
     * A broadcast intent action sent when there is an error creating or saving a playlist.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    /**
     * The status of the playlist load/expand/save operation.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";

    /**
     * Indicates the filename of the saved playlist when broadcasting {@link #BROADCAST_ERROR}.
     */
    private static final String EXTRA_ERROR_FILENAME = EXTRA_PREFIX+"extra.FILENAME";

    /**
     * The broadcaster for sending intents to other components.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The object used to load the playlist from a local file.
     */
    volatile private Playlist.PlaylistLoader playlistLoader;

    /**
     * The object used to expand the playlist from a set of resources.
     */
    volatile private Playlist.PlaylistExpander playlistExpander;

    /**
     * The status of the loading, expanding or saving of the playlist.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Indicates the playlist loading or expansion has been cancelled.
     */
    volatile private boolean cancelled;

    /**
     * The current playlist.
     */
    static private Playlist currentPlaylist;

    /**
     * Sets the current playlist.
     *
     * @param playlist
     *              The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Loads a playlist from a local file.
     *
     * @param filename
     *              The name of the file to load from.
     * @param maxAgeMillisecs
     *              The maximum age in milliseconds for the playlist to be fresh.
     * @return The playlist as a {@link Playlist} object, or null if the playlist could
     * not be loaded or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // A new loader is made for each load and kept in the volatile field so that onStartCommand
        // and onDestroy can cancel it from another thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load starts, so the age is measured from the start
                // of the load.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load leaves playlist null and does not change the status here;
                // handleLoad decides what to report. A failed load sets ERROR_LOADING.
                if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!(playlistLoader.isCancelled() || playlistLoader.hasError())) {
                    // For example, now 1,000,000 and timestamp 400,000 give an age of 600,000 ms.
                    // That is fresh under the 86,400,000 ms default.
                    long age = now - playlistLoader.timestamp;
                    // A negative age, where the timestamp is after now, counts as stale unless
                    // there is no limit.
                    if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs))) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh playlist is handed to the audio service. Stale ones never
                        // are.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass of IOException. A missing file gets its own status and no stack
                // trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sets the status of the playlist load/expand/save operation.
     *
     * @param status
     *              The object representing the status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is also persisted so the static getStatus can read it outside this service.
        // commit() writes synchronously, so a read right after this sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gets the status of the loading/expanding/saving of a playlist. This is persisted so
     * it can be accessed outside the playlist manager service.
     *
     * @param context
     *              The context used to retrieve the persisted information.
     * @return The status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // If no status has been stored yet, UNKNOWN is returned.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates whether the current playlist is being expanded.
     *
     * @param context
     *      The context used to retrieve the playlist status.
     * @return True if the current playlist is being expanded, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the current playlist is being loaded or expanded.
     *
     * @param context
     *      The context used to retrieve the playlist status.
     * @return True if the playlist is being loaded or expanded, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether the current playlist is being saved or expanded.
     *
     * @param context
     *      The context used to retrieve the playlist status.
     * @return True if the playlist is being saved or expanded, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an instance of the playlist manager.
     */
    public Radio227833_PlaylistManager() {
        super("Radio227833_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            // Cancel the loading or expanding of the playlist
            String action = intent.getAction();
            // Cancel is handled here, on the calling thread. onHandleIntent runs requests one at a
            // time on the worker thread, so a queued cancel would only be seen after the running
            // load or expand had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued. onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel the loading or expanding of the playlist unless it is being saved
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
            (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled even while the status is SAVING.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Processes an intent sent to this service.
     *
     * @param intent
     *              The intent to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                handleLoad(intent);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                handleExpand(intent);
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                handleSave(intent);
                return;
            }

            // The cancel already took effect in onStartCommand.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /**
     * Loads a playlist from a local file.
     *
     * @param intent
     *              The intent containing information about how to process the action.
     */
    private void handleLoad(Intent intent) {
        // LOADING is stored first so that isLoadingOrExpanding reports true while the file is
        // read.
        setStatus(PlaylistStatus.LOADING);

        // Load the playlist
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra means 86,400,000 ms (24 hours). Intents from createLoadIntent carry 0,
        // so they never get this default.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

        // Bad file name
        if ((filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            // filename may be null here, in which case the error intent carries no filename.
            broadcastError(filename, null);
            return;
        }

        // Load the playlist
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        // Cancelled, broadcast an error
        if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
            ((playlistExpander != null) && playlistExpander.isCancelled())) {
            // Cancellation is checked before playlist == null, so a cancelled load is reported as
            // an error and not as "not loaded".
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }

        // The playlist could not be loaded
        if (playlist == null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
            return;
        }

        // Broadcast the loaded playlist
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced only on success, so a failed load keeps the previous
            // playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    /**
     * Expands a set of resources to the current playlist.
     *
     * @param intent
     *              The intent containing information about how to process the action.
     */
    private void handleExpand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);

        // Bad playlist
        Playlist playlist, oldPlaylist = getCurrentPlaylist();
        // Expansion builds on the current playlist. Without one there is nothing to expand.
        if (oldPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }

        // Initialize the expansion
        String originalPlaylistId = oldPlaylist.id;
        // All four resource ids must be supplied. A missing one reads as 0.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes the empty-string test, so saveAfterExpanding can be true with no
        // name. savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // Cancelled, broadcast an error
        if (cancelled){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
        }
        else {
            playlist = expandPlaylist(
                    oldPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
        }

        // Cancelled, broadcast an error
        if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
            return;
        }

        // Broadcast and save the expanded playlist
        if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // The audio service gets the old playlist, before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(oldPlaylist);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the expanded intent is passed on and before any
            // save.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
            if (saveAfterExpanding) {
                // The save runs on the same worker thread straight after expansion. The status
                // moves on through SAVING to SAVED or ERROR_SAVING.
                savePlaylist(playlist, saveFilename);
            }
            return;
        }

        // The playlist could not be expanded
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, originalPlaylistId);
    }

    /**
     * Saves the current playlist to a local file.
     *
     * @param intent
     *              The intent containing information about how to process the action.
     */
    private void handleSave(Intent intent) {
        // While the status is SAVING, onDestroy leaves the loader running and isSavingOrExpanding
        // reports true.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Whatever playlist is current is saved. If it is null, savePlaylist reports ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), filename);
    }

    /**
     * Saves a playlist to a local file.
     *
     * @param playlist
     *          The playlist to save.
     * @param filename
     *          The name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // No playlist or bad file name
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Save the playlist
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving. The SAVING status is what keeps onDestroy from
        // cancelling it partway through.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            // SAVED is persisted before the saved intent is built.
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Expands a playlist.
     *
     * @param playlist
     *              The playlist to be expanded.
     * @param filesResId
     *              The id of the resource array containing the file names of the tracks.
     * @param titlesResId
     *              The id of the resource array containing the titles of the tracks.
     * @param descriptionsResId
     *              The id of the resource array containing the descriptions of the tracks.
     * @param trackTypesResId
     *              The id of the resource array containing the type of track.
     * @return The expanded playlist, or null if the expansion was not possible.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
        int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        Resources res = getResources();
        if ((res == null) || (playlist == null)) {
            return expandedPlaylist;
        }
        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (playlistExpander != null) {
            String[] files, titles, descriptions, trackTypes;
            // getStringArray throws Resources.NotFoundException for an id that does not exist,
            // including 0.
            files = res.getStringArray(filesResId);
            titles = res.getStringArray(titlesResId);
            descriptions = res.getStringArray(descriptionsResId);
            trackTypes = res.getStringArray(trackTypesResId);
            // Creator, info, annotation and image are copied from the original playlist. Only the
            // tracks come from the resource arrays.
            playlistExpander.creator = playlist.creator;
            playlistExpander.info = playlist.info;
            playlistExpander.annotation = playlist.annotation;
            playlistExpander.image = playlist.image;
            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
        }
        return expandedPlaylist;
    }

    /**
     * Sends a broadcast with information about a playlist error.
     *
     * @param filename
     *              The name of the file.
     * @param playlistId
     *              The id of the playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        // EXTRA_STATUS reads the status field, so callers must call setStatus before
        // broadcastError.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            // EXTRA_ERROR_FILENAME has the same string value as EXTRA_FILENAME, so receivers find
            // the filename under one key in every intent.
            broadcast.putExtra(EXTRA_ERROR_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
