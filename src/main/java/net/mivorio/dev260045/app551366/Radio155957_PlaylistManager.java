/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action string
 * and calls loadPlaylist, the expander or savePlaylist. Each step records a PlaylistStatus through
 * setStatus, both in the volatile mStatus field and in private shared preferences, so readStatus
 * and its helpers can read it back from any context. The playlist from the latest successful load
 * or expand, or one given to setLastPlaylist, is kept in a static field that EXPAND and SAVE
 * consume. A CANCEL intent is acted on in onStartCommand on the main thread, which flags the
 * running loader or expander while the worker is busy.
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

public class Radio155957_PlaylistManager extends IntentService {

    /**
     * Returned by getPrefix; the action, extra and broadcast strings below are written out in full
     * rather than built from it.
     */
    private static String sPrefix = "net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.";

    /**
     * Static so it outlives a single service instance: IntentService stops when its queue empties,
     * yet a later EXPAND or SAVE still reads the playlist left by an earlier LOAD or EXPAND.
     */
    private static Playlist sLastLoadedOrExpandedPlaylist = null;

    /**
     * The key setStatus writes and readStatus reads, in the same preferences file, which lets
     * callers query status without binding to the service.
     */
    private static final String PREFERENCE_KEY = "STATUS";

    /**
     * Set in onCreate, which runs before any onHandleIntent, so every broadcast below can rely on
     * it being non-null.
     */
    private LocalBroadcastManager mMessageBroker;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;

    /**
     * Mirrors the last value passed to setStatus; broadcastError sends its name, and onDestroy
     * reads it to avoid cancelling a save.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL in onStartCommand; once true it stays true for this instance, so later
     * items handled by the same instance take their cancelled branches.
     */
    private volatile boolean mIsCancelled;

    public Radio155957_PlaylistManager() {

        // The name is passed to IntentService, which uses it for its worker thread.
        super("Radio155957_PlaylistManager");

    }

    public static String getPrefix() {

        return sPrefix;

    }

    static Playlist getLastPlaylist() {

        return sLastLoadedOrExpandedPlaylist;

    }

    /**
     * Lets other classes supply the playlist that EXPAND and SAVE will operate on.
     */
    static void setLastPlaylist(Playlist playlist) {

        sLastLoadedOrExpandedPlaylist = playlist;

    }

    /**
     * MAX_AGE_MILLISECS is set to 0, which disables the age check in loadPlaylist because that
     * check runs only when the limit is above 0; without this extra the default would be one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {

        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.action.LOAD", null, context,
                Radio155957_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;

    }

    /**
     * Returns UNKNOWN when preferences or the key are absent. valueOf throws
     * IllegalArgumentException for a string that is not a constant name, but setStatus writes only
     * name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        String statusStr = PlaylistStatus.UNKNOWN.name();

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "net.mivorio.dev260045.app551366.Radio155957.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREFERENCE_KEY)) {
            statusStr = prefs.getString(PREFERENCE_KEY, statusStr);
        }

        return PlaylistStatus.valueOf(statusStr);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);

    }

    /**
     * SAVING and EXPANDING are grouped here, while isLoadingOrExpanding pairs LOADING with
     * EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);

    }

    /**
     * Carries the current mStatus name so receivers can tell causes apart, such as
     * CANCELLED_LOADING versus ERROR_SAVING; the filename and id extras are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", mStatus.name());

        if (filename != null) {
            intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        mMessageBroker.sendBroadcast(intent);

    }

    /**
     * Returns null unless the file opened, was neither cancelled nor in error, and passed the age
     * check. The loader is kept in mLoader so onStartCommand and onDestroy can cancel it from
     * another thread. A cancel reported without an exception leaves the status as the caller set
     * it; an error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {

        Playlist playlist = null;

        mLoader = new Playlist.PlaylistLoader();

        if (mLoader != null) {

            try {
                // The time is taken before load runs, so a slow read does not make the playlist
                // look older.
                long currTime = System.currentTimeMillis();

                mLoader.load(this, filename);

                if (!mLoader.isCancelled() && !mLoader.hasError()) {

                    // Example: with a limit of 86400000 and a timestamp two days back, pldAge is
                    // 172800000, which exceeds the limit, so the status becomes STALE and null is
                    // returned. A timestamp in the future gives a negative age and is also treated
                    // as stale.
                    long pldAge = currTime - mLoader.timestamp;

                    if ((maxPlaylistAge > 0) && ((pldAge < 0) || (pldAge > maxPlaylistAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!mLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException exception) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }

    /**
     * A null playlist, a null filename or an empty filename skips the write and ends in
     * ERROR_SAVING with an error broadcast. A successful write ends in SAVED and a PLAYLIST_SAVED
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replacing mLoader lets a CANCEL reach the saving loader; onDestroy checks for SAVING
            // so it does not cancel it.
            mLoader = new Playlist.PlaylistLoader(playlist);

            if (mLoader == null) {
                return;
            }

            try {
                mLoader.save(this, filename);
                saved = true;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
            mMessageBroker.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * commit() writes synchronously before returning, so a readStatus call made right after this
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        mStatus = status;

        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev260045.app551366.Radio155957.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFERENCE_KEY, status.name());
                editor.commit();
            }
        }

    }

    @Override
    public void onCreate() {

        super.onCreate();

        mMessageBroker = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // Stop a load still in progress (unless a save is running) and cancel any expansion.
        if (mStatus != PlaylistStatus.SAVING && (mLoader != null) && (mLoader.isPending() || mLoader.isRunning())) {
            // The loader is cancelled by setting its state field directly, the same way
            // onStartCommand does it.
            mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((mExpander != null) && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is persisted before the filename is checked, so any status query made
                // during this request reports it.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is missing; buildLoadIntent passes 0 to turn
                // the age check off.
                final long maxPlaylistAge =
                        intent.getLongExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                // A missing or empty filename is rejected before any loader is created.
                if ((filename == null) || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);

                    // Checked after loadPlaylist returns, so a cancel that arrived mid-load
                    // overrides whatever status loadPlaylist set, and even a loaded playlist is
                    // reported as cancelled.
                    if (mIsCancelled ||
                            ((mLoader != null) && mLoader.isCancelled()) ||
                            ((mExpander != null) && mExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (playlist != null) {

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast is sent, so a receiver that calls
                                // getLastPlaylist finds the new playlist.
                                sLastLoadedOrExpandedPlaylist = playlist;

                                broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME",
                                        filename);
                                broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);

                                mMessageBroker.sendBroadcast(broadcast);
                            }

                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra lets receivers tell STALE from NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS",
                                    mStatus.name());
                            broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME",
                                    filename);

                            mMessageBroker.sendBroadcast(broadcast);
                        }
                    }
                }

            } else if ("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPANDING is persisted first so isExpanding and the combined checks report it
                // while the arrays are read.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole expansion works from one playlist even if
                // the static field is replaced meanwhile.
                Playlist lastPlaylist = sLastLoadedOrExpandedPlaylist;

                if (lastPlaylist != null) {

                    Intent broadcast = null;

                    String playlistId = lastPlaylist.id;

                    // The four resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so the intent
                    // must supply all four.
                    int filesResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");

                    // "".equals(null) is false, so a null filename passes this test; savePlaylist
                    // then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;

                    if (mIsCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    } else if (lastPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is seeded with the source playlist's id, title and four
                            // defaults, and builds a new playlist from the parallel resource
                            // arrays.
                            mExpander = new Playlist.PlaylistExpander(
                                    lastPlaylist.id,
                                    lastPlaylist.title);
                            if (mExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descrResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                mExpander.defaultArtist = lastPlaylist.defaultArtist;
                                mExpander.defaultAlbum = lastPlaylist.defaultAlbum;
                                mExpander.defaultImageUrl = lastPlaylist.defaultImageUrl;
                                mExpander.defaultGenre = lastPlaylist.defaultGenre;
                                playlist = mExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Checked after the expansion so a cancel during expand wins. The early return
                    // skips the EXPANDED broadcast and any save.
                    if (mIsCancelled || ((mExpander != null) && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(lastPlaylist);

                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing the static playlist means a later SAVE writes the expanded
                            // list.
                            sLastLoadedOrExpandedPlaylist = playlist;

                            broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            mMessageBroker.sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, and moves the status through
                        // SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {

                    // With no earlier playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } else if ("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");

                // Saves whatever the last load or expand produced; when that is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(sLastLoadedOrExpandedPlaylist, filename);

            } else if ("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.action.CANCEL".equals(action)) {

                // Cancellation is handled in onStartCommand.

            }
        }

    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.action.CANCEL".equals(action)) {
                mIsCancelled = true;
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (mExpander != null) {
                    mExpander.cancel();
                }

                // Asks the service to stop; onDestroy then also cancels any loader or expander
                // still pending or running.
                this.stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // reaches an empty branch.
        return super.onStartCommand(intent, flags, startId);

    }

}
