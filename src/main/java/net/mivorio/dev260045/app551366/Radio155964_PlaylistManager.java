/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a
 * private shared-preferences file, so other components can query progress through the static
 * readStatus and isXxx helpers without binding to the service. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE read; a LOAD or setCurrentPlaylist
 * call must come first, or those actions end in an error status. CANCEL is acted on in
 * onStartCommand on the main thread: it sets a flag and cancels the active loader or expander
 * while the worker may still be busy.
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
 * loads or expand playlist on background
 */
public class Radio155964_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns a new loader for each load or save, while
     * onStartCommand and onDestroy on the main thread read it to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread after each load or
     * expand step.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus also persists it, and the error and not-loaded
     * broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which an IntentService stops once its
     * queue is empty, and so the static getter can return it.
     */
    private static Playlist currentPlaylist;
    /**
     * Obtained in onCreate, so it is ready before any intent is handled; every broadcast from this
     * service stays inside the app.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Radio155964_PlaylistManager() {
        super("Radio155964_PlaylistManager");
    }

    /**
     * Creates and returns an intent to load the playlist file at <code>filename</code>. No validation is performed.
     *
     * @param context - we need this to be supplied with a Context
     * @param filename the name of a valid playlist file. No validation is performed.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // The action is getActionPrefix() plus "action.LOAD", the string onHandleIntent compares
        // against.
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.action.LOAD", null,
                context, Radio155964_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the age check in loadPlaylist (it needs maxAgeMillisecs >
        // 0), so intents built here accept a file of any age; the one-day default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }


    /**
     * Action and broadcast names start with this prefix; without its final dot it is also the name
     * of the preferences file for the status.
     */
    public static String getActionPrefix() {

        return "net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.";
    }


    /**
     * Loads and returns the playlist at {@code filename} if it is younger than {@code maxAgeMillisecs} milliseconds.
     * Updates {@link #status}.
     *
     * @param filename The name of the xml playlist file
     * @param maxAgeMillisecs how old we tolerate {@code filename}, in milliseconds
     * @return the playlist, or null if the file is too old, not found, could not be loaded or loading was cancelled
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Stays null on every path except a fresh, successful load.
        Playlist p = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return p;

        try {

            // The time is taken before loading starts, so a slow load does not add to the file's
            // measured age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                // optionally check age:
                long ageMillisecs = now - playlistLoader.timestamp;
                // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now,
                // the age exceeds the limit, so the status becomes STALE and null is returned.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    // a timestamp from the future counts as stale too
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // Only this branch produces a playlist; AudioService hears about it before
                    // onHandleIntent broadcasts it.
                    p = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
            } else if (!playlistLoader.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }


    /**
     * Returns the PlaylistStatus read from shared preferences. If not found, returns PlaylistStatus.UNKNOWN.
     *
     * @param context activity or service
     * @return the playlist status, read from preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Stays UNKNOWN when the preferences hold no STATUS key; valueOf throws if the stored
        // string is not a constant name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The file name is the action prefix without its final dot,
        // "net.mivorio.dev260045.app551366.Radio155964.PlaylistManager", which is the same file
        // setStatus writes.
        SharedPreferences settings = context.getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;

    }


    /**
     * Sends the current status name, so receivers can tell which error occurred; the filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastEvent = new Intent();
        broadcastEvent.setAction("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.broadcast.ERROR");
        broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastEvent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastEvent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastEvent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcastManager.sendBroadcast(broadcastEvent);
    }


    /**
     * Sets the current playlist.
     * @param playlist the loaded or expanded playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {

        // Lets a caller supply the playlist that a later EXPAND or SAVE intent works on.
        currentPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, a null filename or an empty filename each end as ERROR_SAVING with an
        // error broadcast; nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader running, so a save is not cut
        // short.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field, so CANCEL and onDestroy now target this save rather than an earlier
        // load.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;

        try {

            playlistLoader.save(this, filename);
            // SAVED and the saved broadcast follow only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastEvent = new Intent();
            broadcastEvent.setAction("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastEvent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(broadcastEvent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * The field is updated before the write, so a broadcast sent right after this call carries the
     * new status.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (settings != null) {

                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putString("STATUS", status.name());
                    // commit writes synchronously, so readStatus in another component sees the new
                    // value as soon as this call returns.
                    editor.commit();
                }
            }
    }


    /**
     * @return the current playlist, the last loaded or expanded playlist. Null if nothing is loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * @param context activity or service
     * @return true if the stored status says we are in the process of expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {

        // Reads the persisted value, which stays as written until the next setStatus, even after
        // this service has stopped.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }


    /**
     * @param context activity or service
     * @return true if the stored status says we are in the process of loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * @param context activity or service
     * @return true if the stored status says we are in the process of saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {

        super.onCreate();
        // Must run before onHandleIntent, because every broadcast uses this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {


        // A status of SAVING skips the loader cancel; the loader is stopped by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING && // always allow saving to complete
        playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored with no status change.
        if (intent == null)
            return;

        final String action = intent.getAction();
        // parse user intent
        if ("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.action.LOAD".equals(action)) {

            // LOADING is persisted before the filename is checked, so a missing name moves the
            // status from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is missing; intents from createLoadIntent always
            // carry 0.
            final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist p = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked before p, so a cancelled run reports CANCELLED_LOADING even
            // when a playlist was returned; an expander left over from an earlier EXPAND in this
            // instance counts as well.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled())) {
                // loading may have been cancelled meanwhile
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (p != null) {
                if (p != null) {
                    Intent broadcastEvent = new Intent();
                    broadcastEvent.setAction("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                    // gets this playlist.
                    currentPlaylist = p;
                    broadcastEvent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastEvent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", p.id);
                    localBroadcastManager.sendBroadcast(broadcastEvent);
                }
            } else {
                // p is null here, and the STATUS extra tells receivers why: STALE, NOT_FOUND or
                // ERROR_LOADING as set by loadPlaylist.
                Intent broadcastEvent = new Intent();
                broadcastEvent.setAction("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastEvent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", status.name());
                broadcastEvent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcastEvent);
            }
        } else if ("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the playlist most recently loaded, expanded or set.
            Playlist p = currentPlaylist;
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The four resource ids default to 0, which is never a valid resource id, so callers
            // must supply all four for getStringArray to succeed.
            final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off; a null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            } else if (p != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander takes id and title from the current playlist, and the lines
                    // below copy the remaining metadata, so only the track list comes from the
                    // resource arrays.
                    playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.description = p.description;
                        playlistExpander.info = p.info;
                        playlistExpander.creator = p.creator;
                        playlistExpander.image = p.image;
                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // As in LOAD, a cancel seen here wins over a built playlist.
            if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                // expanding may have been cancelled meanwhile
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(p);
                if (playlist != null) {
                    Intent broadcastEvent = new Intent();
                    broadcastEvent.setAction("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
                    // After this, a SAVE intent writes the expanded playlist instead of the loaded
                    // one.
                    currentPlaylist = playlist;
                    broadcastEvent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastEvent);
                }
                // The save runs on the same worker thread after the expanded broadcast, so SAVED
                // or ERROR_SAVING follows EXPANDED.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, p.id);
            }
        } else if ("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If nothing has been loaded or set, currentPlaylist is null and savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME"));
        } else if ("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.action.CANCEL".equals(action)) {

            // handled in onStartCommand()
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so CANCEL can reach a loader
        // or expander that the worker thread is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
