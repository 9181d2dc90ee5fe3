/*
 * An IntentService that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, and saves a playlist, reporting each outcome as a local broadcast.
 * Queued work intents run one at a time on the worker thread in onHandleIntent. Cancel intents are
 * caught on the main thread in onStartCommand, where they flag the active loader and expander.
 * Progress is kept in the volatile status field and in a private SharedPreferences entry "STATUS",
 * so the static helpers can read it without a running service. Expand and save act on the static
 * currentPlaylist, so a successful load or setCurrentPlaylist must come first.
 */
package net.mivorio.dev260045.app551366;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio155803_PlaylistManager extends IntentService {

	/**
	 * Returns the bare namespace with its trailing dot, not ACTION_PREFIX, so names built from it
	 * lack the "action." segment.
	 */
	public static String getActionPrefix() {
		return PREFS_NAMESPACE;
	}

	/**
	 * Action and broadcast names are built on this dotted namespace; PREFS_NAME is the same text
	 * without the dot and names the preferences file.
	 */
	private static final String PREFS_NAMESPACE = "net.mivorio.dev260045.app551366.Radio155803.PlaylistManager.";

	private static final String PREFS_NAME = "net.mivorio.dev260045.app551366.Radio155803.PlaylistManager";

	public static final String ACTION_PREFIX = PREFS_NAMESPACE + "action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Extras use their own prefix, which differs from the action namespace, so receivers must use
	 * these constants rather than rebuild the names.
	 */
	public static final String EXTRA_PREFIX = "net.mivorio.dev260045.app551366.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int; it applies only when a
	 * load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MS = (24 * 60 * 60 * 1000);
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String BROADCAST_PREFIX = PREFS_NAMESPACE
			+ "broadcast.";

	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	/**
	 * Volatile because onStartCommand on the main thread marks these cancelled while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist survives after the service stops between intents, for as long as the
	 * process lives.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio155803_PlaylistManager() {
		super("Radio155803_PlaylistManager");
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expansion can
	 * chain into a save.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name; a
	 * missing key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which compares age only when
	 * maxAge > 0, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio155803_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent runs intents in order, so a queued cancel
		// would only run after the load or expansion it should stop. All intents, cancel included,
		// still go on to super.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { // Only cancel loading; saving
												// must actually finish.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status, unlike the loader, which is spared while
		// saving.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();
			// Load outcomes: an empty or null filename gives ERROR, cancellation gives ERROR with
			// CANCELLED_LOADING, a null playlist gives NOT_LOADED with the status loadPlaylist
			// set, and success gives LOADED.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = workIntent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MS,
						DEFAULT_MAX_AGE_MS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The flags are checked after the load returns, because a cancel can arrive
					// after the loader finishes, and loadPlaylist leaves the status unchanged on
					// cancellation.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is what loadPlaylist recorded, for example STALE for a file
						// older than maxAge or NOT_FOUND for a missing file.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					} else {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							Radio155803_PlaylistManager.currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist masterPlaylist = currentPlaylist;
				if (masterPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist playlist;
					String playlistId = masterPlaylist.id;
					// All four resource ids default to 0, which is not a valid resource, and
					// getStringArray would then throw Resources.NotFoundException, which is not
					// caught here; callers must supply every id.
					final int filesResId = workIntent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = workIntent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = workIntent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = workIntent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = workIntent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save; a null filename passes this test, but
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& workIntent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// On an early cancel no expander is created and nothing else is broadcast.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, masterPlaylist.id);
						return;
					} else if (masterPlaylist == null
							|| getResources() == null) {
						playlist = null;
					} else {
						expander = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.title);
						if (expander == null) {
							playlist = null;
						} else {
							String[] files = getResources().getStringArray(
									filesResId);
							String[] titles = getResources().getStringArray(
									titlesResId);
							String[] descriptions = getResources()
									.getStringArray(descriptionsResId);
							String[] trackTypes = getResources().getStringArray(
									trackTypesResId);
							expander.description = masterPlaylist.description;
							expander.author = masterPlaylist.author;
							expander.category = masterPlaylist.category;
							expander.artwork = masterPlaylist.artwork;
							playlist = expander
									.expand(files, titles, descriptions,
											trackTypes)
									.build();
						}
					}
					// playlistId is the master's id, taken before expansion, so error broadcasts
					// name the playlist the caller asked to expand.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the master playlist, not the expanded one.
						AudioService.onPlaylistExpanded(masterPlaylist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the master in currentPlaylist, so a
							// later ACTION_SAVE writes the expanded version.
							Radio155803_PlaylistManager.currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				// The save writes the shared currentPlaylist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = workIntent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Should have been picked up in onStartCommand.
			}
		}
	}

	/**
	 * Status goes to SAVING and then to SAVED or ERROR_SAVING. While it is SAVING, onDestroy
	 * leaves the loader alone, so a save is not cut short when the service stops.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(
					playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			} catch (IOException e) {
				error = true;
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The current status travels with every error, so receivers can tell which phase failed;
	 * filename and id are added only when they are non-null.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * commit writes synchronously, so once this returns readStatus sees the new value; the
	 * blocking write is acceptable because callers run on the worker thread.
	 */
	private void setStatus(final PlaylistStatus s) {
		this.status = s;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IO error.
	 * Cancellation leaves the earlier status unchanged; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		}

		try {
			// now is read before loading, so the time spent reading the file does not count toward
			// the playlist's age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds maxAge
			// and the result is STALE; a timestamp in the future gives a negative age, which is
			// also stale.
			long age = now - loader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets another component provide the playlist that ACTION_EXPAND and ACTION_SAVE act on.
	 */
	static void setCurrentPlaylist(final Playlist mCurrentPlaylist) {
		Radio155803_PlaylistManager.currentPlaylist = mCurrentPlaylist;
	}

}
