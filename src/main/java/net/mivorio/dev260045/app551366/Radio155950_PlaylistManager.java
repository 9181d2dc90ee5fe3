/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Callers send intents whose action and extra names
 * are built from the prefix constants; createLoadIntent builds a load request. Each step records a
 * PlaylistStatus both in the volatile field and in a private preferences file, so the static
 * helpers can answer from any component without holding a service instance. The loaded or expanded
 * playlist is kept in the static currentPlaylist, which a later SAVE or EXPAND reads. A CANCEL
 * intent takes effect in onStartCommand on the main thread and signals the running job through the
 * volatile fields.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio155950_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "net.mivorio.dev260045.app551366.Radio155950.PlaylistManager";
    private static final String PREFIX = "net.mivorio.dev260045.app551366.Radio155950.PlaylistManager.";
    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * Extra keys use their own prefix rather than PREFIX, so senders and receivers must build keys
     * from EXTRA_PREFIX.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app551366.PlaylistManager.extra.";

    /**
     * Each load, save or expand replaces these, and onStartCommand and onDestroy read them from
     * the main thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written; broadcasts read it to fill their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent on the main thread, and checked by the worker thread after its
     * loading or expanding steps.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives a single service instance; LOAD and EXPAND replace it, and SAVE writes
     * it out.
     */
    private static Playlist currentPlaylist;

    public Radio155950_PlaylistManager() {
        super("Radio155950_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been written yet; a stored string must name a
     * PlaylistStatus constant, as valueOf requires.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously on the worker thread, so a static reader sees the new status as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "LOAD", null, context, Radio155950_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + "LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // When the extra is absent, a playlist older than 86400000 ms (24 hours) is
                // treated as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name skips loading and reports ERROR_LOADING through an ERROR
                // broadcast.
                boolean error = filename == null || "".equals(filename);
                if (!error) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // This is checked before the result, so a CANCEL that arrives during loading
                    // wins even if a playlist came back; the expander is included because CANCEL
                    // also flags it.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH, as set by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist set: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there
                // is none or the name is missing.
                savePlaylist(currentPlaylist, filename);
            } else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The four ids name string-array resources that are read as parallel lists of
                    // files, titles, descriptions and track types; the caller must supply each
                    // one, because 0 names no resource.
                    int filesId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null filename still reads the flag; savePlaylist then rejects that name
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false) : false;
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before this point skips building, and the check below then
                    // reports CANCELLED_EXPANDING with the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the source id, title, artist, album,
                            // image URL and genre, and takes its tracks from the arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.artist = playlist.artist;
                                expander.album = playlist.album;
                                expander.imageUrl = playlist.imageUrl;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService is passed the source playlist; currentPlaylist is then
                        // replaced by the expanded one.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING,
                        // so in that case EXPANDED is not the final status.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the ERROR broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL reaches a job already
     * running on the worker thread; the CANCEL intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + "CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy() {
        // A loader used for saving is left alone so that a save in progress is not cut short; an
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns null when the file is not found, stale, unreadable, cancelled or failed. For cancel
     * the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started.
                long time = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without setting a status; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (loader.isCancelled()) return playlist;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long timestamp = loader.timestamp;
                // Example: with a max age of 86400000, a file stamped 1000 ms before time gives a
                // diff of 1000 and loads as FRESH. A file stamped 90000000 ms before gives STALE,
                // and a stamp later than time gives a negative diff, which is also STALE.
                long diff = time - timestamp;
                // a non-positive max age accepts a playlist of any age
                boolean error = maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis);
                if (!error) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about a fresh load.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch comes first in
                // order to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty name, goes straight to ERROR_SAVING and an ERROR
        // broadcast carrying the name.
        boolean error = playlist == null || filename == null || "".equals(filename);
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the field, with the status at SAVING, lets onDestroy
            // recognise the save and leave it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException falls through to the shared error report below.
                    error = true;
                }
            } else return;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * ERROR broadcasts carry the current status, so callers set the status first; filename and id
     * are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        if (playlistId != null) intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist last stored by LOAD, EXPAND or setCurrentPlaylist, or null if none has
     * been stored.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
