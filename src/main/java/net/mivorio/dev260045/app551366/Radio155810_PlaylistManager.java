/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome by local broadcast. Callers queue ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents,
 * which onHandleIntent handles one at a time. A successful load or expand is stored in the static
 * currentPlaylist, and later expand and save requests read it from there. Every step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can query
 * it through readStatus and the is… helpers. ACTION_CANCEL is acted on in onStartCommand on the
 * main thread, setting flags and cancelling the loader or expander that the worker checks after it
 * finishes a step.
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

public class Radio155810_PlaylistManager extends IntentService {
	/**
	 * Action, extra and preference names are built by concatenating these prefixes, so each key is
	 * specific to this service; ACTION_PREFIX is also exposed through getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app551366.Radio155810.PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app551366.PlaylistManager.";
	private static final String PREFS_NAME = "net.mivorio.dev260045.app551366.Radio155810.PlaylistManager";

	/**
	 * Request actions: LOAD, EXPAND and SAVE are queued and run in arrival order on the worker
	 * thread, while CANCEL takes effect in onStartCommand before queuing.
	 */
	public static final String ACTION_LOAD             = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND           = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE             = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL           = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them; NOT_LOADED and ERROR carry the status name in EXTRA_STATUS.
	 */
	public static final String ACTION_PLAYLIST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR              = ACTION_PREFIX + "broadcast.ERROR";


	/**
	 * The four *_RES_ID extras are string-array resource ids read by ACTION_EXPAND, and
	 * EXTRA_STATUS holds a PlaylistStatus name as a string.
	 */
	public static final String EXTRA_FILENAME          = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID      = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS            = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
	 * below has a manager to use.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each load or save replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never reset, so once true it stays true for the life of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
	 * report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is shared
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio155810_PlaylistManager() {
		// The name given to super names the IntentService worker thread.
		super(Radio155810_PlaylistManager.class.getSimpleName());
	}

	/** @see android.app.IntentService#onStartCommand(android.content.Intent, int, int) */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The cancel intent is still passed to super below, so it is also queued and later
			// reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// The loader is cancelled through its state field and the expander through
				// cancel(); onHandleIntent checks isCancelled on both once the current step
				// returns.
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still pending or running.
				Radio155810_PlaylistManager.this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** @see android.app.Service#onCreate() */
	@Override public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// While saving, the loader field holds the loader that writes the file, so it is left
		// alone; in any other status a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			long maxAgeMillis;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default to 24 hours if not specified:
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename reports ERROR_LOADING right away; a null filename
				// also leaves EXTRA_FILENAME out of the error intent.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist returns a playlist only when the file is fresh; otherwise it
					// returns null and leaves the reason in status.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as a cancel arrived is discarded and reported as
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load, so later
							// ACTION_EXPAND and ACTION_SAVE requests work on this playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				boolean saveAfterExpanding = false;
				// Expanding needs a playlist from an earlier load or from setCurrentPlaylist;
				// without one the request ends in ERROR_EXPANDING with no extras.
				Playlist playlistToExpand = this.currentPlaylist;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// Missing extras default to 0, which names no resource, so callers must supply
					// all four ids for getStringArray to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs both the flag and a non-empty filename; for
					// example, filename "" with the flag true gives false.
					saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					String[] files, titles, descriptions, trackTypes;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in the field so that onStartCommand and
							// onDestroy can cancel it while expand runs.
							this.expander = new Playlist.PlaylistExpander(playlistToExpand.id,
									playlistToExpand.title);
							if (this.expander != null) {
								files        = resources.getStringArray(filesResId);
								titles       = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes   = resources.getStringArray(trackTypesResId);
								// The source playlist's description, author, image URL and link
								// are copied onto the expander so that the expanded playlist keeps
								// them.
								this.expander.description = playlistToExpand.description;
								this.expander.author = playlistToExpand.author;
								this.expander.imageUrl = playlistToExpand.imageUrl;
								this.expander.link = playlistToExpand.link;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// Cancellation is checked before the result, so even a finished expansion is
					// discarded when the expander was cancelled.
					if (this.expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED and then PLAYLIST_SAVED, and the status moves on to
						// SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = this.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist checks for a null playlist and a null or empty filename and reports
				// ERROR_SAVING if either is missing.
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader is created for each load and stored in the field so that cancel and
		// onDestroy can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancellation the status stays LOADING here; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Playlist is cancelled or had errors so skip processing it
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long playlistAge = now - loader.timestamp;
					// A maxAgeMillis of 0 or less turns the age check off. With the one-day
					// default of 86,400,000 ms, a file stamped 25 hours ago has an age of
					// 90,000,000 ms and is STALE, and a timestamp in the future gives a negative
					// age, which is also STALE.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis ) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist, a null filename or an empty filename all skip the write and fall
		// through to ERROR_SAVING.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by a loader wrapping the playlist to save; onDestroy
			// does not cancel it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);
				// Returning here skips the error report at the end of the method.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends ACTION_ERROR with the current status name, adding the filename and playlist id only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously on the worker thread, so a readStatus call made after setStatus
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", playlistStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf accepts the stored string because
	 * only setStatus writes it, using enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio155810_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check in loadPlaylist off, so a saved playlist loads
		// whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * These helpers read the persisted status instead of the field, so callers need only a context
	 * and no service instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}
}
