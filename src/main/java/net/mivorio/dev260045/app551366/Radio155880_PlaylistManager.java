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
 * Runs each intent one at a time on a worker thread. The status is mirrored into shared
 * preferences so the static getters can read it from any context. CANCEL is acted on in
 * onStartCommand because queued intents wait behind the running one.
 */
public class Radio155880_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared with other components; it is replaced only after a successful load
     * or expand.
     */
    private static Playlist currentPlaylist;

    /** The playlist loader. */
    private volatile Playlist.PlaylistLoader loader;

    /** The playlist expander. */
    private volatile Playlist.PlaylistExpander expander;

    /** The broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /** Has the current action been cancelled? */
    private volatile boolean cancelled;

    /** The current status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Create a new PlaylistManager object.
     */
    public Radio155880_PlaylistManager() {
	super("Radio155880_PlaylistManager");
    }

    /**
     * Create an Intent for loading a playlist file.
     *
     * @param context       The context.
     * @param filename      The filename.
     * @return              The Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
	Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.action.LOAD", null, context, Radio155880_PlaylistManager.class);
	intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
	// A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
	// its age. The one-day default in onHandleIntent applies only when this extra is absent.
	intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
	return intent;
    }

    /**
     * Get the prefix for Strings associated with this class.
     *
     * @return The prefix.
     */
    public static String getActionPrefix() {
	// The trailing "." is removed to form the preferences file name used by getStatus and
	// setStatus, so those two must keep deriving it the same way.
	return "net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.";
    }

    /**
     * Is the playlist manager expanding a playlist?
     *
     * @param context       The context.
     * @return              Is the manager expanding?
     */
    static boolean isExpanding(ContextWrapper context) {
	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the playlist manager loading or expanding a playlist?
     *
     * @param context       The context.
     * @return              Is the manager loading?
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Is the playlist manager saving or expanding a playlist?
     *
     * @param context       The context.
     * @return              Is the manager saving?
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Load a playlist, given a filename, with an up to date copy if possible.
     *
     * @param filename      The filename.
     * @param maxAge        The maximum age of the playlist file, in milliseconds.
     *
     * @return              The Playlist object, which may be null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
	Playlist playlist = null;
	loader = new Playlist.PlaylistLoader();

	if (loader != null) {
	    try {
		// The time is taken before opening the file. With maxAge > 0, a timestamp in the future
		// (negative age) also counts as stale. For example, with maxAge 86400000 and a file two
		// days old, age is 172800000, the status becomes STALE and null is returned.
		long now = System.currentTimeMillis();
		loader.load(this, filename);
		// If the loader reports cancellation or an error, null is returned. A cancel leaves the
		// status unchanged, an error sets ERROR_LOADING.
		if (!loader.isCancelled() && !loader.hasError()) {
		    long age = now - loader.timestamp;
		    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
			setStatus(PlaylistStatus.STALE);
		    } else {
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// Cache the playlist
			AudioService.onPlaylistLoaded(playlist);
		    }
		} else if (loader.hasError()) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    } catch (FileNotFoundException e) {
		// This must be caught before IOException, because FileNotFoundException is a subclass of
		// it.
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}

	return playlist;
    }

    /**
     * Get the current PlaylistManager status.
     *
     * @param context       The current context.
     *
     * @return              The current status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;

	SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
	if ((prefs != null) && prefs.contains("STATUS")) {
	    // valueOf throws if the stored name is not a PlaylistStatus constant, so renaming a
	    // constant breaks reading values already stored.
	    status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	return status;
    }

    /**
     * Broadcast an error.
     *
     * @param filename      The filename.
     * @param playlistId    The Playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
	// Send error broadcast
	Intent intent = new Intent();
	intent.setAction("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// Uses this instance's field, not the stored preference.
	intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", status.name());
	if (filename != null) {
	    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
	}
	if (playlistId != null) {
	    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	}
	broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set the currentPlaylist.
     *
     * @param playlist      The Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    /**
     * Save a playlist, given a filename.
     *
     * @param playlist      The playlist.
     * @param filename      The filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	// Every failure path falls through to ERROR_SAVING and an error broadcast; only a successful
	// save returns early.
	if (playlist != null) {
	    if ((filename != null) && !"".equals(filename)) {
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
		    try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Send broadcast
			Intent intent = new Intent();
			intent.setAction("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);

			return;
		    } catch (IOException e) {
			e.printStackTrace();
		    }
		}
	    }
	}

	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
    }

    /**
     * Set the current PlaylistManager status.
     *
     * @param newStatus     The new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
	// The field is set first so broadcasts from this instance carry the new status. commit()
	// writes synchronously, so getStatus elsewhere sees it once this returns.
	status = newStatus;

	SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	    }
	}

    }

    /**
     * Get the currentPlaylist.
     *
     * @return      The Playlist.
     */
    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    @Override
    public void onCreate() {
	// Every broadcast depends on broadcastManager, which is set here before any intent is handled.
	super.onCreate();

	// Get the broadcast manager
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// Kill any threads
	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
	    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	}
	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
	    expander.cancel();
	}

	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	String action;

	if (intent != null) {
	    action = intent.getAction();

	    if ("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.action.LOAD".equals(action)) {
		// Handle loading a playlist
		setStatus(PlaylistStatus.LOADING);
		String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
		// Defaults to one day
		long maxAge = intent.getLongExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		if ((filename != null) && !"".equals(filename)) {
		    Playlist playlist = loadPlaylist(filename, maxAge);

		    // Check for cancellation
		    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		    } else if (playlist != null) {
			if (playlist != null) {
			    // Send broadcast
			    Intent loadedIntent = new Intent();
			    loadedIntent.setAction("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // Set before sending so receivers that call getCurrentPlaylist see the new
			    // playlist.
			    setCurrentPlaylist(playlist);
			    loadedIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
			    loadedIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    broadcastManager.sendBroadcast(loadedIntent);
			}
		    } else {
			// Send broadcast
			Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries why nothing was loaded, for example STALE, NOT_FOUND or ERROR_LOADING.
			notLoadedIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", status.name());
			notLoadedIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(notLoadedIntent);
		    }
		} else {
		    // A null or empty filename is reported as a load error.
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		}
	    } else if ("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.action.EXPAND".equals(action)) {
		// Handle expanding a playlist
		setStatus(PlaylistStatus.EXPANDING);

		// Reads the static field once so a concurrent change cannot split this run.
		Playlist current = currentPlaylist;
		if (current != null) {
		    // Get expander parameters
		    Playlist playlist = null;
		    String playlistId = current.id;
		    // All four array IDs must be supplied. The default 0 is not a valid resource ID and
		    // getStringArray fails on it.
		    int filesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", 0);
		    int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", 0);
		    int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
		    boolean save = false;
		    // A null filename with the flag set still enables saving; savePlaylist then reports
		    // ERROR_SAVING.
		    if (!"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
			save = true;
		    }

		    // Check for cancellations
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, current.id);
			return;
		    } else if (current != null) {
			Resources res = getResources();
			if (res != null) {
			    expander = new Playlist.PlaylistExpander(current.id, current.title);
			    if (expander != null) {
				String[] files = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descriptionsResId);
				String[] trackTypes = res.getStringArray(trackTypesResId);
				expander.creator = current.creator;
				expander.image = current.image;
				expander.description = current.description;
				expander.info = current.info;
				playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
			    }
			}
		    }
		    if ((expander != null) && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		    } else if (playlist != null) {
			setStatus(PlaylistStatus.EXPANDED);

			// Clear the existing playlist from the cache
			AudioService.onPlaylistExpanded(current);

			if (playlist != null) {
			    // Send broadcast
			    Intent loadedIntent = new Intent();
			    loadedIntent.setAction("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    setCurrentPlaylist(playlist);
			    loadedIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    broadcastManager.sendBroadcast(loadedIntent);
			}

			// Save the playlist, if required
			if (save) {
			    // Runs after the EXPANDED broadcast, so the final status becomes SAVED or
			    // ERROR_SAVING.
			    savePlaylist(playlist, filename);
			}
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    } else if ("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.action.SAVE".equals(action)) {
		// Handle saving a playlist
		setStatus(PlaylistStatus.SAVING);
		// Saves the static current playlist; if it is null, ERROR_SAVING is reported.
		savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME"));
	    } else if ("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.action.CANCEL".equals(action)) {
		// Cancellation is handled in onStartCommand
	    }
	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// Check for cancellations
	if (intent != null) {
	    String action = intent.getAction();
	    // This runs on the main thread as soon as the intent arrives, while onHandleIntent may
	    // still be busy, so cancellation reaches the running job. Unlike onDestroy, this also
	    // cancels a loader that is saving.
	    if ("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.action.CANCEL".equals(action)) {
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

	// The super call still queues the intent; CANCEL does nothing in onHandleIntent.
	return super.onStartCommand(intent, flags, startId);
    }

}
