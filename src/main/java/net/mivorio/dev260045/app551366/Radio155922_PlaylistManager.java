/*
 * Runs playlist work on the IntentService's single worker thread: onHandleIntent dispatches LOAD,
 * EXPAND and SAVE intents to loadPlaylist, the inline expansion code and savePlaylist, and reports
 * each outcome as a local broadcast carrying filename, playlist id or status extras. Each step
 * records its stage through setStatus, which keeps it in a volatile field and also commits it to
 * shared preferences, so the static readStatus/isExpanding helpers can query progress from other
 * components. The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE read, so a LOAD (or setCurrentPlaylist) must come first. CANCEL is intercepted in
 * onStartCommand on the main thread, where it sets the cancelled flag and cancels the running
 * loader or expander while onHandleIntent is still busy.
 */
package net.mivorio.dev260045.app551366;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An {@link IntentService} that loads, expands and saves playlists on a separate handler thread.
 * Results are reported back to listeners as local broadcasts. */
public class Radio155922_PlaylistManager extends IntentService {
    
    /**
     * Action strings that onHandleIntent and onStartCommand compare against the incoming intent's
     * action.
     */
    private static final String ACTION_LOAD         = "net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND       = "net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.action.EXPAND";              
    private static final String ACTION_SAVE         = "net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.action.SAVE";     
    private static final String ACTION_CANCEL       = "net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.action.CANCEL"; 
    
    /**
     * Broadcast actions sent through the LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    private static final String BROADCAST_ERROR               = "net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED      = "net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED     = "net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    private static final String EXTRA_FILENAME              = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS     = "net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                = "net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID           = "net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID          = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Preferences file that holds the persisted status under the key PREF_PLAYLIST_STATUS, stored
     * as the enum's name().
     */
    private static final String PREFS_NAME            = "net.mivorio.dev260045.app551366.Radio155922.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS  = "STATUS";
    
    /**
     * 86,400,000 ms is 24 hours, the age limit used when a LOAD intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * Static, so it outlives a single service instance; written on the worker thread by LOAD and
     * EXPAND and read by SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
     * loader or expander the worker thread last stored here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander    expander;
    /**
     * In-memory copy of the last status; the broadcast extras read this field rather than the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only in onStartCommand and never reset by the code shown, so every intent this instance
     * still handles after a cancel sees it as true.
     */
    private volatile boolean              cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    /** Returns an intent that loads the given file regardless of its age. Does not start the load. */
    static Intent buildLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD);
        i.setClass(c, Radio155922_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist, so any timestamp is accepted.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Common prefix of the ACTION_ and BROADCAST_ strings that include
     * Radio155922.PlaylistManager.
     */
    public static String getActionPrefix() { return "net.mivorio.dev260045.app551366.Radio155922.PlaylistManager."; }
    
    public Radio155922_PlaylistManager() {
        super("Radio155922_PlaylistManager");
    }
    
    /**
     * Returns the loaded playlist, or null after setting CANCELLED-free failure statuses:
     * ERROR_LOADING, STALE or NOT_FOUND; a cancelled load returns null without touching the status
     * so onHandleIntent can mark it CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before load() starts, so a concurrent cancel can flip its state
        // while it is reading.
        loader = new Playlist.PlaylistLoader(); // store globally so we can cancel it
        Playlist playlist = null;
        if (loader != null) {
            try {
                long loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) { // either we got cancelled or there was an error
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                
                // Reject the file if it is older than the allowed age
                long ageMillis = loadStartTime - loader.timestamp;
                // Age is measured from when loading began; a timestamp in the future (negative
                // age) is also rejected, e.g. maxAge 86,400,000 and a file saved 90,000,000 ms
                // earlier gives STALE.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /** Reads the last status stored in the shared preferences. */
    static PlaylistStatus readStatus(ContextWrapper c) {
        // Falls back to UNKNOWN when nothing has been stored yet; a stored string that is not an
        // enum name would make valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; filename and playlist id are added only
     * when non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)   msg.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(msg);
    }
    
    /** IMPORTANT: Directly sets currentPlaylist. */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename or a null playlist fails immediately with ERROR_SAVING and an
        // error broadcast, without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any previous loader in the field; onDestroy skips cancelling it while status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist); // store globally so it can be cancelled
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            // Report that the playlist was saved and give the filename
            Intent msg = new Intent();
            msg.setAction(BROADCAST_PLAYLIST_SAVED);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(msg);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates both the volatile field and shared preferences, so in-process readers and readStatus
     * callers see the same stage.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_STATUS, status.name());                
                // commit() writes synchronously on the worker thread, so readStatus in another
                // component sees the new stage as soon as setStatus returns.
                editor.commit(); 
            }
        }
    }
    
    /** IMPORTANT: Returns currentPlaylist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    /**
     * Based only on the persisted status, so a stage left behind by a killed process still reads
     * as in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast path dereferences
        // broadcaster.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel our components if still running (except save which should be allowed to finish).
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) 
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        // The expander is cancelled unconditionally if running or pending; only the loader is
        // spared during a save.
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored because there is no action to dispatch on.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            
            // Set before validation so isLoadingOrExpanding reports true while the load is in
            // progress.
            setStatus(PlaylistStatus.LOADING);
            
            // Read file name / expiry details
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means a 24-hour age limit, while buildLoadIntent passes 0 to disable
            // the limit.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            
            // Validate
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // Load Playlist
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked before the null test so a cancelled load is reported as CANCELLED_LOADING
            // through BROADCAST_ERROR instead of PLAYLIST_NOT_LOADED.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // Report that the playlist could not be loaded
            if (playlist == null) {
                // The status extra carries whichever failure loadPlaylist recorded: STALE,
                // NOT_FOUND or ERROR_LOADING.
                Intent msg = new Intent();
                msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra(EXTRA_STATUS, status.name());
                msg.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(msg);
                return;
            }

            // Report the loaded playlist
            if (playlist != null) {
                Intent msg = new Intent();
                msg.setAction(BROADCAST_PLAYLIST_LOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is updated before the broadcast goes out, so receivers that call
                // getCurrentPlaylist get the new playlist.
                currentPlaylist = playlist;
                msg.putExtra(EXTRA_FILENAME, filename);
                msg.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                broadcaster.sendBroadcast(msg);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            
            setStatus(PlaylistStatus.EXPANDING);
            
            // Base our expanded playlist on the original one
            Playlist original = currentPlaylist;
            // Expansion needs a playlist already loaded or set via setCurrentPlaylist; otherwise
            // it fails with ERROR_EXPANDING and no filename or id.
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Read resource ids and save options
            String originalPlaylistId = original.playlistId;
            // Missing resource ids default to 0, which getStringArray below cannot resolve.
            int filesResId            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId           = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionResId      = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId       = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveFilename       = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test, but savePlaylist then rejects it with
            // ERROR_SAVING.
            boolean saveWhenDone      = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expand Playlist
            Playlist expanded = null;
            // If cancelled already, expansion is skipped and the check below broadcasts
            // CANCELLED_EXPANDING.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            } else if (original != null && getResources() != null) {
                expander = new Playlist.PlaylistExpander(original.playlistId, original.title);
                if (expander != null) {
                    String[] files          = getResources().getStringArray(filesResId);          // throws if the resource is missing
                    String[] titles         = getResources().getStringArray(titlesResId);
                    String[] descriptions   = getResources().getStringArray(descriptionResId);
                    String[] trackTypes     = getResources().getStringArray(trackTypesResId);
                    expander.streamUrl = original.streamUrl;                 
                    expander.imageUrl = original.imageUrl;
                    expander.author = original.author;
                    expander.genre = original.genre;
                    // Stream URL, image, author and genre are copied from the original so the
                    // expanded playlist keeps them.
                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
            // A cancel that arrives while expand() runs is reported as CANCELLED_EXPANDING with
            // the original playlist id.
            if (cancelled || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the original playlist, and this happens before
                // currentPlaylist is switched to the expanded one.
                AudioService.onPlaylistExpanded(original);
                
                // Report the expanded playlist
                if (expanded != null) {
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    msg.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                    broadcaster.sendBroadcast(msg);
                }
                // Saving happens after the EXPANDED broadcast, so listeners see EXPANDED first and
                // then SAVED or an error.
                if (saveWhenDone) savePlaylist(expanded, saveFilename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
            
        } else if (ACTION_SAVE.equals(action)) {
            
            // savePlaylist sets SAVING again itself, or ERROR_SAVING if the filename or
            // currentPlaylist is missing.
            setStatus(PlaylistStatus.SAVING);
            
            // Read file name
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
            
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        // onStartCommand runs on the main thread before the intent is queued, so the cancel takes
        // effect while the worker thread is still busy.
        if (ACTION_CANCEL.equals(intent.getAction())) { // handled here so it is not queued behind running work
            cancelled = true;
            if (loader != null) 
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf(); // stop the service
            // The CANCEL intent is still passed on and queued; onHandleIntent then ignores it.
            return super.onStartCommand(intent, flags, startId);
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }
    
}
