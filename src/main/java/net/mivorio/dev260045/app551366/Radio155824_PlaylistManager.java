/*
 * Runs playlist requests one at a time on the IntentService worker thread: LOAD reads a playlist
 * file, EXPAND builds a fuller playlist from string-array resources, SAVE writes the current
 * playlist, and CANCEL stops work in progress. Each step records a PlaylistStatus in private
 * shared preferences, which other components query through readStatus, isLoading, isSaving and
 * isExpanding. Results go out as local broadcasts whose actions start with getActionPrefix(). The
 * loaded or expanded playlist is kept in the static lastPlaylist, which EXPAND and SAVE read, so a
 * LOAD must succeed first. CANCEL is handled in onStartCommand on the main thread, so the fields
 * it touches are volatile.
 */
package net.mivorio.dev260045.app551366;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Radio155824_PlaylistManager. Loads, saves and expands playlists. Broadcasts status Intents.
 ---------------------------------------------------------------------------- */
public class Radio155824_PlaylistManager extends IntentService
{
   /**
    * Request actions and broadcast actions are suffixes that are always appended to
    * getActionPrefix(). Extra keys use PACKAGE_ID and NAME without RADIO_ID, so they differ in
    * form from the action strings.
    */
   private static final String
      PACKAGE_ID = "net.mivorio.dev260045.app551366",
      RADIO_ID = "Radio155824",
      NAME = "PlaylistManager",

        ACTION_LOAD_REQUEST = "action.LOAD",
        ACTION_EXPAND_REQUEST = "action.EXPAND",
        ACTION_SAVE_REQUEST = "action.SAVE",
        ACTION_CANCEL_REQUEST = "action.CANCEL",

        ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED",
        ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED",
        ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED",
        ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED",
        ACTION_ERROR = "broadcast.ERROR",
      // Intent extras:
      EXTRA_PREFIX = PACKAGE_ID + "." + NAME + ".extra.",
      EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
      EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
      EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Public so that receivers can build matching IntentFilters, e.g. getActionPrefix() +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() { return PACKAGE_ID + "." + RADIO_ID + "." + NAME + "."; }

   /* Creates a LOAD request for the given file, with no age limit.
   */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // The explicit component makes the intent reach this service regardless of the action
        // string.
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD_REQUEST, null,
                                   context, Radio155824_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio155824_PlaylistManager() { super(RADIO_ID + "_" + NAME); }

    /**
     * Name of the preferences file that holds the persisted STATUS key, shared by updateStatus and
     * readStatus.
     */
    private final static String PLAYLIST_MANAGER_PREF_NAME = PACKAGE_ID + "." + RADIO_ID + "." + NAME;
    private final static String STATUS = "STATUS";

    /**
     * The loader and expander are written on the worker thread and cancelled from the main thread
     * in onStartCommand and onDestroy, which is why these fields are volatile.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so that activities and other services can read the last persisted status without
     * binding to this service. Returns UNKNOWN when nothing has been stored yet. Any stored value
     * is an enum name written by updateStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null)
            if (pref.contains(STATUS))
                result = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Keeps the in-memory status, which broadcastError and the NOT_LOADED broadcast copy into
     * extras, and the persisted one in step. commit() writes synchronously, so a receiver of the
     * broadcast sent afterwards already reads the new value.
     */
    private void updateStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null)
            {
                ed.putString(STATUS, newStatus.name());
                ed.commit();
            }
        }
    }

    @Override public void onCreate()
    {
        super.onCreate();

        // Must be set before onHandleIntent runs, because every result path broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save also runs through fileHandler, so the loader is cancelled only when the status is not
     * SAVING. A save in progress is left to finish, while an expansion is always cancelled.
     */
    @Override public void onDestroy()
    {
      // Stop active operations on other threads:
        if (status != PlaylistStatus.SAVING)
            if (fileHandler != null)
                if (fileHandler.isRunning() || fileHandler.isPending())
                    fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null)
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        super.onDestroy();
    }

    /**
     * Carries the current status so that receivers can tell which failure occurred, for example
     * ERROR_LOADING or CANCELLED_EXPANDING. The filename and playlist id are added only when
     * known.
     */
    private void broadcastError(final String filename, final String id)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Runs on the worker thread. Intents are queued, so a request starts only after the previous
     * one has finished.
     */
    @Override protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD_REQUEST).equals(action))
            {
                // LOADING is persisted before the filename is checked, so isLoading() reports true
                // as soon as the request starts.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day. createLoadIntent passes 0, which disables
                // the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                   /* Load text file. Broadcast:
                    ---------------------------------------------------------------------- */
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can come from the flag set in onStartCommand or from the loader
                    // or expander being cancelled directly. Any of these outranks a loaded result.
                    if (cancelled || ((fileHandler != null) && fileHandler.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                        if (loadedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // that calls getLastPlaylist() sees it.
                            setLastPlaylist(loadedPlaylist);
                            if (filename != null)
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, (loadedPlaylist != null) ? loadedPlaylist.id : null);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else
                        {
                            // loadPlaylist has already set the status (STALE, NOT_FOUND or
                            // ERROR_LOADING), and this broadcast carries it.
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                }
            }

            else
            if ((getActionPrefix() + ACTION_EXPAND_REQUEST).equals(action))
            {
                // EXPANDING also counts as loading and saving for isLoading and isSaving.
                updateStatus(PlaylistStatus.EXPANDING);

                String saveFileName = null;
                // Expansion works on whatever the last LOAD or EXPAND left in the static field.
                // With none, the request fails with ERROR_EXPANDING.
                final Playlist inputPlaylist = getLastPlaylist();
                if (inputPlaylist == null)
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    Playlist expandedPlaylist = null;
                    final String originalId = (inputPlaylist != null) ? inputPlaylist.id : null;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // "".equals(null) is false, so a missing filename still passes this test when
                    // the flag is set. savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(
                        saveFileName = intent.getStringExtra(EXTRA_FILENAME)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before expansion starts ends the request here, without
                    // building an expander.
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                        return;
                    }
                    else
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // The expander is stored in the field so that onStartCommand and
                            // onDestroy can cancel it while expand() runs. It inherits the id,
                            // title and metadata of the input playlist.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (expander != null)
                            {
                                String [] files = res.getStringArray(filesResourceId);
                                String [] titles = res.getStringArray(titlesResourceId);
                                String [] descriptions = res.getStringArray(descriptionsResourceId);
                                String [] trackTypes = res.getStringArray(trackTypesResourceId);
                                expander.description = inputPlaylist.description;
                                expander.album = inputPlaylist.album;
                                expander.artist = inputPlaylist.artist;
                                expander.image = inputPlaylist.image;

                                // The four string arrays are passed to expand() together, and its
                                // result supplies the new playlist.
                                expandedPlaylist = expander.expand(
                                    files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Catches a cancel that arrived while expand() was running. In that case any
                    // result is discarded.
                    if ((expander != null) && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the input playlist, not the expanded one.
                            AudioService.onPlaylistExpanded(inputPlaylist);

                            if (expandedPlaylist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is replaced before the broadcast, so later EXPAND
                                // or SAVE requests use the expanded playlist.
                                setLastPlaylist(expandedPlaylist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            if (saveAfterExpanding)
                            {
                                // The save runs on this same worker thread, after the EXPANDED
                                // broadcast. It moves the status on to SAVING and then SAVED or
                                // ERROR_SAVING.
                                savePlaylist(expandedPlaylist, saveFileName);
                            }
                        }
                        else
                        {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalId);
                        }
                    }
                }
            }

            else
            if ((getActionPrefix() + ACTION_SAVE_REQUEST).equals(action))
            {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist LOAD or EXPAND last stored. If there is none, or the
                // filename is null or empty, the result is ERROR_SAVING.
                savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }

            else
            if ((getActionPrefix() + ACTION_CANCEL_REQUEST).equals(action))
            {   // does nothing
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it. This lets
     * CANCEL reach the loader or expander that the worker thread is running now. stopSelf() leads
     * to onDestroy, which also cancels them.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
            if ((getActionPrefix() + ACTION_CANCEL_REQUEST).equals(intent.getAction()))
            {
                cancelled = true;
                if (fileHandler != null)
                    fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives each service instance and is shared with callers of getLastPlaylist
     * for as long as the process lives.
     */
    private static Playlist lastPlaylist;
    static void setLastPlaylist(final Playlist playlist) { lastPlaylist = playlist; }
    static Playlist getLastPlaylist() { return lastPlaylist; }

    static boolean isLoading(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // An expansion can end with a save, so EXPANDING also counts as saving.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist only when the load finishes uncancelled, unfailed and fresh enough.
     * Otherwise it returns null and, except after a cancel, records STALE, NOT_FOUND or
     * ERROR_LOADING for onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist result = null;
        PlaylistStatus errorStatus = null;

        // Stored in the field so that a CANCEL on the main thread can set its state while load()
        // runs.
        fileHandler = new Playlist.PlaylistLoader();

        if (fileHandler != null)
        {
            try
            {
                // The current time is taken before loading, so the age is measured from the start
                // of the request.
                long millis = System.currentTimeMillis();
                fileHandler.load(this, filename);
              // A cancelled load leaves the status unchanged, a failed one sets ERROR_LOADING:
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed())
                {
                    long fileAge = millis - fileHandler.timestamp;
                    // For example, with a one-day limit (86,400,000 ms) and a file timestamp two
                    // days old, fileAge is 172,800,000, which gives STALE. A timestamp in the
                    // future gives a negative age and is also treated as stale.
                    if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis)))
                    {
                        errorStatus = PlaylistStatus.STALE;
                    }
                    else
                    {
                        result = fileHandler.getPlaylist(this);
                        // FRESH is persisted and AudioService is given the playlist before
                        // onHandleIntent broadcasts PLAYLIST_LOADED.
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (fileHandler.hasFailed())
                {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (FileNotFoundException ex)
            {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (errorStatus != null)
                updateStatus(errorStatus);
        }
        return result;
    }

    /**
     * Requires a non-null playlist and a non-empty filename. On success it persists SAVED and
     * broadcasts PLAYLIST_SAVED. An invalid argument or an IOException gives ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean error = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader that does the writing. The loader replaces
            // fileHandler, which onDestroy leaves alone while the status is SAVING.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler != null)
            {
                try
                {
                    fileHandler.save(this, filename);

                    updateStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                catch(IOException ex)
                {   ex.printStackTrace();
                    error = true;
                }
            }
            else
                return;
        }
        else
            error = true;

        if (error)
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
