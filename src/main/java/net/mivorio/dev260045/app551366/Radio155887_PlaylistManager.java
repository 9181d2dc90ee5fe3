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
 * IntentService handles one queued intent at a time on a single worker thread. Status is also
 * written to shared preferences so other components can read it through the static helpers.
 */
public class Radio155887_PlaylistManager extends IntentService {
    public Radio155887_PlaylistManager() {
        // The class's simple name becomes the name of the worker thread.
        super(Radio155887_PlaylistManager.class.getSimpleName());
    }

    //
    // Handle incoming Intents
    //

    @Override
    protected void onHandleIntent(Intent intent) {
        // Don't handle null Intents or action is null
        if ( (intent == null) || (intent.getAction() == null) ) return;

        final String action = intent.getAction();

        // LOAD needs a non-empty filename. Cancellation is checked first, then the result, so a
        // cancelled load is never reported as loaded.
        if ( "net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.action.LOAD".equals(action) ) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
            // Applies only when the extra is absent: 86400000 = 24 * 60 * 60 * 1000, one day. A
            // value of 0 or less turns the age check off.
            final long maxAgeMilliseconds =
                    intent.getLongExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L);

            if ( (filename != null) && (!"".equals(filename)) ) {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                //
                // If cancelled then broadcast an error
                //

                if ( (cancelled) || ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled())) ) {
                    // Reported even when loadPlaylist returned a playlist, because the cancel may
                    // have arrived after the file was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

                //
                // Playlist is loaded. Broadcast results.
                //

                else if ( playlist != null ) {
                    // If playlist is loaded then broadcast PLAYLIST_LOADED
                    if ( playlist != null ) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the intent is handed to the broadcaster, so receivers calling
                        // getCurrentPlaylist() get the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }

                //
                // Playlist was not loaded. Broadcast not_loaded.
                //

                else {
                    // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            }

            //
            // Filename was not supplied. Broadcast ERROR_LOADING.
            //

            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }

        //
        // Expand...
        //

        else if ( "net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.action.EXPAND".equals(action) ) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the static currentPlaylist, so a LOAD must have succeeded earlier,
            // possibly in an earlier service instance.
            final Playlist sourcePlaylist = currentPlaylist;

            // No playlist to expand
            if ( sourcePlaylist == null ) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;
            final String playlistId = sourcePlaylist.playlistId;
            // The resource ids default to 0, which is not a valid resource id. getStringArray(0)
            // throws Resources.NotFoundException, so callers must supply all four ids.
            final int expandFiles = intent.getIntExtra(
                    "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", 0);
            final int expandTitles = intent.getIntExtra(
                    "net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int expandDescriptions = intent.getIntExtra(
                    "net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int expandTrackTypes = intent.getIntExtra(
                    "net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
            // A null filename passes the empty-string test. If the flag is set, savePlaylist then
            // reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                    "net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            // Playlist was cancelled
            if ( cancelled ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.playlistId);
                return;
            }

            // Playlist is not null, so expand
            else if ( sourcePlaylist != null ) {
                final Resources res = getResources();
                if ( res != null ) {
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.title);
                    if ( expander != null ) {
                        final String[] files = res.getStringArray(expandFiles);
                        final String[] titles =res.getStringArray(expandTitles);
                        final String[] descriptions = res.getStringArray(expandDescriptions);
                        final String[] trackTypes = res.getStringArray(expandTrackTypes);

                        // Set file arrays, then expand
                        expander.files = sourcePlaylist.files;
                        expander.descriptions = sourcePlaylist.descriptions;
                        expander.titles = sourcePlaylist.titles;
                        expander.trackTypes = sourcePlaylist.trackTypes;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            //
            // Playlist was cancelled
            //

            if ( (expander != null) && (expander.isCancelled()) ) {
                // Checked after expand() returns, because cancel() can arrive from the main thread
                // while it runs.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }

            //
            // Playlist was expanded
            //

            else if ( playlist != null ) {
                setStatus(PlaylistStatus.EXPANDED);

                // Update currentPlaylist in the AudioService
                AudioService.onPlaylistExpanded(sourcePlaylist);

                if ( playlist != null ) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandedIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                    broadcaster.sendBroadcast(expandedIntent);
                }

                // Save after expanding
                if ( saveAfterExpanding ) {
                    // Runs after the EXPANDED broadcast. Status then moves on to SAVING and ends
                    // as SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            }

            //
            // Playlist was not expanded
            //

            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        //
        // Save...
        //

        else if ( "net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.action.SAVE".equals(action) ) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");

            // Saves whatever currentPlaylist holds. A null playlist or a missing filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }

        //
        // Cancel...
        //

        else if ( "net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.action.CANCEL".equals(action) ) {
            // Take action in onStartCommand()
        }
    }

    /**
     * Runs on the main thread before the intent is queued. This lets CANCEL reach the loader and
     * expander while an earlier intent is still being handled. The CANCEL intent itself is still
     * queued and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle ACTION_CANCEL (it should already be not null)
        if ( intent != null ) {
            if ( "net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
                // Set cancelled flag
                cancelled = true;

                // Signal loader to cancel
                if ( loader != null )
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                // Cancel expander
                if ( expander != null )
                    expander.cancel();

                // onDestroy signals the loader and expander again if they are still busy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //
    // Loading the Playlist
    //

    /**
     * Loads a Playlist from a file.
     *
     * @param filename  short filename to load
     * @param maxAgeMilliseconds  maximum accepted age of the file; 0 or less for no limit
     *
     * @return  loaded Playlist for success; null if failed or too old
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // The start time is taken before reading, so the age is measured against when the
                // load began.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                if ( !(loader.isCancelled() || loader.isFailed()) ) {

                    //
                    // If max age is specified and playlist is too old then return a null playlist
                    //

                    final long age = start - loader.timestamp;
                    // A negative age means the file is dated after the start and is treated as
                    // stale. Example: max 86400000 and a file written 25 h earlier gives an age of
                    // 90000000, so the status is STALE and null is returned.
                    if ( (maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds)) ) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // The playlist is only built after the age check passes, so stale files never
                    // replace currentPlaylist.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Set reference to currentPlaylist in AudioService
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if ( loader.isFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch ( FileNotFoundException e ) {
                // This catch must stay before IOException, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch ( IOException e ) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    //
    // Playlist status and current playlist
    //

    /**
     * Returns status of the last operation performed by the PlaylistManager.
     *
     * @param contextWrapper context containing shared preferences
     * @return  status
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file and key names must match those in setStatus.
        final SharedPreferences settings = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager", Context.MODE_PRIVATE);
        if ( (settings != null) && settings.contains("STATUS") ) {
            // valueOf throws IllegalArgumentException for a name that is not a constant, so
            // renaming a PlaylistStatus constant breaks reading values already stored.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Indicates current status of the PlaylistManager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Stored the currently loaded playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Local broadcaster
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Reference to PlaylistLoader
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain LocalBroadCaster instance
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading in progress
        if ( (status != PlaylistStatus.SAVING) && (loader != null) ) {
            if ( loader.isRunning() || loader.isPending() ) {
                // Signal loader to cancel
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Cancel any expanding in progress
        if ( (expander != null) && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }

        // Call base class
        super.onDestroy();
    }

    /**
     * Stores current status of the PlaylistManager.
     *
     * @param status    status
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first, so broadcastError and onDestroy see the new value even if the
        // preference write fails.
        this.status = status;

        final SharedPreferences settings = getSharedPreferences("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager", Context.MODE_PRIVATE);
        if ( settings != null ) {
            final SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the static readers see the status as soon as
                // this returns.
                editor.commit();
            }
        }
    }

    /**
     * Indicates if the PlaylistManager is currently loading a playlist.
     *
     * @param contextWrapper context containing shared preferences
     * @return  true if playlist is loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    /**
     * Indicates if the PlaylistManager is currently saving a playlist.
     *
     * @param contextWrapper context containing shared preferences
     * @return  true if playlist is saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as well, because an EXPAND with SAVE_AFTER_EXPANDING ends in a save.
        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    /**
     * Indicates if the PlaylistManager is currently expanding.
     *
     * @param contextWrapper context containing shared preferences
     * @return  true if playlist is expanding, false otherwise
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return ( readStatus(contextWrapper) == PlaylistStatus.EXPANDING );
    }

    /**
     * Returns the currently-loaded playlist.
     *
     * @return  currently loaded playlist; null if none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the active playlist.
     *
     * @param playlist    playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    //
    // Save Playlist methods
    //

    private void broadcastError(final String filename, final String playlistId) {
        // STATUS is taken from the field, so callers must call setStatus before this. Filename and
        // playlist id are added only when non-null.
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", status.name());
        if ( filename != null ) {
            intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
        }
        if ( playlistId != null ) {
            intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if ( (playlist == null) || (filename == null) || ("".equals(filename)) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The saving loader replaces any loading loader in the shared field.
        loader = new Playlist.PlaylistLoader(playlist);
        if ( loader == null ) {
            return;
        }

        //
        // Save the playlist
        //

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
        }
        catch ( IOException e ) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    //
    // Intent creators
    //

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.action.LOAD", null,
                context, Radio155887_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
        // 0 disables the age check, so a load started from here accepts a file of any age. The
        // one-day default applies only when the extra is missing.
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getPrefix() {
        // This is only the prefix of the action strings. Extra keys use a shorter prefix without
        // Radio155887.
        return "net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.";
    }
}
