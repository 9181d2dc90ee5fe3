/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each job records a PlaylistStatus in
 * the volatile field and in private SharedPreferences, so the static readStatus helpers can answer
 * from other components without an instance. A successful load or expansion replaces the static
 * current playlist. Expand and save read that playlist, so one of them needs a prior load or
 * setCurrentPlaylist call in the same process. Cancel intents are acted on in onStartCommand,
 * which flags the running loader or expander before the queued work reaches that intent.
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

public class Radio227832_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so getPrefix matches
     * only the latter.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS";

    /**
     * The four *_RES_ID extras carry string-array resource ids. The expand job reads them with a
     * default of 0.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered with it in this
     * app get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "net.mivorio.dev260045.app551366.Radio227832.PlaylistManager";

    /**
     * Static so the playlist outlives a single service instance, which can be destroyed between
     * intents while the process lives.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, or 24 hours. It applies only when a load intent has no
     * MAX_AGE extra. createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 60 * 60 * 24 * 1000;

    public static String getPrefix() {
        return "net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.";
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * reads these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name passed to super becomes the name of the IntentService worker thread.
     */
    public Radio227832_PlaylistManager() {
        super("Radio227832_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist skip the staleness test, so a file loaded through this intent
     * is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio227832_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE, 0L);

        return result;
    }

    /**
     * Returns the last persisted status, or UNKNOWN if none was ever written. The status survives
     * process restarts, so a job ended by process death leaves LOADING, EXPANDING or SAVING
     * behind. A stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * The field is set first for this instance. commit() writes synchronously, so a readStatus
     * call after setStatus returns sees the new value.
     */
    private void setStatus(final PlaylistStatus value) {
        this.status = value;

        SharedPreferences prefs = this.getPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", value.name());

                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Radio227832_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Like the other status helpers, this reads the persisted value rather than the field, so a
     * caller needs only a ContextWrapper, not the running service.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        boolean result = (readStatus(cw) == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        boolean result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        boolean result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

        return result;
    }

    /**
     * Always carries the current status, so receivers can tell failure kinds apart. The filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when loading is cancelled, fails, or finds the file stale, missing or
     * unreadable. The status records which. If the loader is cancelled without an exception, the
     * status stays LOADING; if it fails without an exception, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long max_age_millis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before load so the file timestamp is compared with the job's start
                // time.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;

                    // A max_age_millis of 0 or less disables the check. Example: max 86,400,000
                    // and a timestamp 25 hours old gives age 90,000,000, which is over the max, so
                    // the status becomes STALE and null is returned. A future timestamp gives a
                    // negative age and is also STALE.
                    if ((max_age_millis > 0) && ((age < 0) || (age > max_age_millis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent decides
                        // on cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * success turns true only after save returns without an exception. A null playlist, a null or
     * empty filename, or an IOException all end in ERROR_SAVING plus an error broadcast. The new
     * PlaylistLoader replaces the loader field, so a later cancel or onDestroy acts on this saver.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;

                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any onHandleIntent call; every broadcast path relies on it being
        // non-null.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left to finish the write. Otherwise a pending or running
        // loader is marked CANCELLED by setting its state directly. The expander is cancelled
        // regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so a missing filename still
                // moves from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours only when the extra is absent. An explicit 0 disables the
                // age check.
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLIS);
                Playlist playlist = null;

                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, max_age);

                    // Three signals count as cancellation: the service-wide flag, the loader's own
                    // state, and an expander left over from an earlier expand in this instance.
                    // Any one of them yields CANCELLED_LOADING even if a playlist was produced.
                    // That playlist then never becomes current, though AudioService was already
                    // told of it.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // Reached when loadPlaylist returned null without cancellation. The
                            // status extra then holds the reason recorded there, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;
                    // An absent extra yields 0. Resources.getStringArray rejects 0 with
                    // Resources.NotFoundException, which is not caught here.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still counts
                    // as save_after_expanding. savePlaylist then reports ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(filename) &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The service-wide flag is tested only once, before expanding. A later cancel
                    // reaches the expander through onStartCommand instead.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander copies the current playlist's id, title and the four
                            // settings below. addTracks appends tracks from the four resource
                            // arrays, and build returns a new Playlist, leaving the old one
                            // untouched.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (expander != null) {
                                String[] files_arr = resources.getStringArray(files_res_id);
                                String[] titles_arr = resources.getStringArray(titles_res_id);
                                String[] descriptions_arr = resources.getStringArray(descriptions_res_id);
                                String[] track_types_arr = resources.getStringArray(track_types_res_id);

                                expander.maxAgeMillis = currentPlaylist.maxAgeMillis;
                                expander.accessUrl = currentPlaylist.accessUrl;
                                expander.expandable = currentPlaylist.expandable;
                                expander.visible = currentPlaylist.visible;
                                playlist = expander.addTracks(files_arr, titles_arr, descriptions_arr, track_types_arr).build();
                            }
                        }
                    }

                    // The expander stays null only if resources were null, in which case playlist
                    // is null too and the result is ERROR_EXPANDING.
                    if ((expander == null) || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the pre-expansion playlist object. The
                            // expanded one replaces it as current just below.
                            AudioService.onPlaylistExpanded(currentPlaylist);

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs after the EXPANDED broadcast, so status moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (save_after_expanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so the error broadcast has neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid, and otherwise replaces
                // it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // onStartCommand runs on the main thread before the intent is queued, so the cancel
        // reaches the job already running instead of waiting behind it. cancelled is never
        // cleared, so it affects every later intent this instance handles. stopSelf ends the
        // service, and onDestroy then cancels again.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startid);
    }
}
