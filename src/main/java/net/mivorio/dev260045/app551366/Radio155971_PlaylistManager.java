/*
 * Runs playlist work as an IntentService: each LOAD, EXPAND or SAVE intent is handled one at a
 * time on the worker thread in onHandleIntent. Every step records a PlaylistStatus in the volatile
 * field and also in private shared preferences, so other components can query it through
 * readStatus and the is* helpers. Results go out as local broadcasts carrying filename, playlist
 * id or status extras. A loaded or expanded playlist is kept in the static cachedPlaylist, which
 * EXPAND and SAVE read, so a LOAD or setCachedPlaylist must come first. CANCEL is caught on the
 * main thread in onStartCommand, which flags and cancels the running loader or expander and then
 * stops the service.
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

public class Radio155971_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread; savePlaylist also replaces loader with a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays in force for every intent this
     * instance handles afterwards.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value setStatus last persisted; onDestroy and the broadcast extras read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(getPrefix() + "action.LOAD", null, context, Radio155971_PlaylistManager.class);
        result.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
        // maxAge > 0. The 24-hour default applies only when this extra is absent.
        result.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences name is the prefix without its trailing dot and must match the one in
        // setStatus. valueOf would throw if the stored string were not a PlaylistStatus constant.
        SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * This reads the persisted last step, so it turns false as soon as loading reaches FRESH,
     * STALE, an error or a cancel state.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The static cache is shared by all instances and callers; EXPAND and SAVE read it, and LOAD
     * and EXPAND replace it.
     */
    static void setCachedPlaylist(Playlist playlist) { cachedPlaylist = playlist; }

    static Playlist getCachedPlaylist() { return cachedPlaylist; }

    public Radio155971_PlaylistManager() {
        super("Radio155971_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        // onHandleIntent and the private helpers send through this manager, so it must be set
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless a save is in
        // progress, since a save also runs through loader. A pending or running expander is always
        // cancelled.
        if (status != PlaylistStatus.SAVING ) {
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

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (("" + getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
                // When the extra is missing the default is 24*3600*1000 = 86,400,000 ms;
                // createLoadIntent always supplies 0 instead.
                final long maxAge = intent.getLongExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*3600*1000);
                // A null or empty filename fails at once. With null, the ERROR broadcast carries
                // no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over the result, so a playlist that did load is
                    // dropped here and the cache is not updated. A cancelled expander from earlier
                    // EXPAND work also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING. A loader that reported an error without throwing also
                            // leaves ERROR_LOADING.
                            broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The cache is set before sending, so a receiver that calls
                                // getCachedPlaylist gets this playlist.
                                cachedPlaylist = playlist;
                                broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            }
            else if (("" + getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = getCachedPlaylist();
                // Expansion builds on the cached playlist; without one it reports ERROR_EXPANDING
                // with neither filename nor id.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = currentPlaylist.id;
                // A missing resource extra leaves id 0, and Resources.getStringArray throws
                // Resources.NotFoundException for that id, so callers must supply all four.
                int filesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
                // Saving happens only when the flag is set and the filename is not empty. A null
                // filename still passes here, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist newPlaylist;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    newPlaylist = null;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and title, and the lines below copy creator,
                        // info, annotation and image, so the new playlist keeps the old identity
                        // and metadata.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // A local copy keeps the build on this expander even if the volatile
                            // field is reassigned.
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.creator = currentPlaylist.creator;
                            currentExpander.info = currentPlaylist.info;
                            currentExpander.annotation = currentPlaylist.annotation;
                            currentExpander.image = currentPlaylist.image;
                            newPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                }
                // As with loading, a cancel seen after the build overrides the result; the error
                // carries the old playlist id.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the pre-expansion playlist, before the cache is
                    // replaced below.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (newPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedPlaylist = newPlaylist;
                        broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs after the EXPANDED broadcast and moves the status on to SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (("" + getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
                // With no cached playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCachedPlaylist(), filename);
            }
            else if (("" + getPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can reach work
            // already running in onHandleIntent. stopSelf leads to onDestroy, and the queued
            // CANCEL intent itself does nothing.
            if (("" + getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null with status STALE, NOT_FOUND or ERROR_LOADING, or the playlist with FRESH. A
     * cancelled loader returns null and leaves the status at LOADING for the caller to turn into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before loading, so time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasError()) {
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long age = now - loader.timestamp;
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
                // exceeds maxAge and the result is STALE. A timestamp later than now gives a
                // negative age, which is also STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds the saving loader, which is why onDestroy leaves it alone
        // while status is SAVING; a CANCEL still marks it cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is always included; filename and playlist id are added only when they are
        // non-null.
        broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getPrefix() {
        return "net.mivorio.dev260045.app551366.Radio155971.PlaylistManager" + ".";
    }

    private void setStatus(PlaylistStatus value) {
        // The field is set first, so broadcasts sent after this call carry the new name. commit
        // writes synchronously on the worker thread, so readStatus elsewhere sees the value once
        // this returns.
        status = value;
        SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    private static Playlist cachedPlaylist;

}
