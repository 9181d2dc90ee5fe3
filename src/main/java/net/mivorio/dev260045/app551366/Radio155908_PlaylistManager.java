/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records its PlaylistStatus
 * both in the instance field and in a private SharedPreferences entry, so the static helpers can
 * read progress from any ContextWrapper without reaching the service. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE then work on, so a LOAD or
 * setCurrentPlaylist call has to come first. CANCEL arrives through onStartCommand on the main
 * thread and marks the flag, loader and expander that onHandleIntent checks after its long steps.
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
 * An {@link IntentService} subclass which runs in a background thread to load
 * and save a {@link Playlist} independently from the main UI thread.
 */
public class Radio155908_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance between requests; it is replaced after a
	 * successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written from onStartCommand on the main thread while onHandleIntent reads it on the worker
	 * thread, hence volatile; nothing sets it back to false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value passed to setStatus; broadcasts read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load or save puts its loader here, so CANCEL and onDestroy can reach the operation in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio155908_PlaylistManager() {
		super("Radio155908_PlaylistManager");
	}

	/**
	 * Creates an {@link Intent} that calls {@link #loadPlaylist(String, long)}.
	 * With an Intent created with this function, the playlist manager service
	 * will ignore the age of the file and read it regardless of age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.action.LOAD", null,
				context, Radio155908_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 replaces the 24-hour default that onHandleIntent applies when this
		// extra is absent.
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * The action and broadcast names in this class start with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.";
	}

	/**
	 * Load a playlist from a file.
	 * 
	 * @param filename
	 *            The name of the file to read from.
	 * @param maxAgeInMillis
	 *            If greater than 0 and the file was last modified more than
	 *            <code>maxAgeInMillis</code> milliseconds ago (or in the
	 *            future), the playlist is not read and the status becomes
	 *            STALE. When 0 is used as the value, the age of the file is
	 *            ignored.
	 * @return the loaded {@link Playlist}, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist out = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the file's age is measured from when the
				// load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or a loader error, null is returned. A cancel leaves the status
				// unchanged, normally LOADING from onHandleIntent; an error sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {
					long fileAge = now - loader.timestamp;
					// Example: with the 86400000 ms default and a file timestamp 90000000 ms
					// before now, fileAge exceeds the limit and the status becomes STALE. A
					// timestamp in the future gives a negative age, which is also STALE unless the
					// limit is 0 or less.
					if (maxAgeInMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMillis)) {
						out = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it and
						// broadcasts.
						AudioService.onPlaylistLoaded(out);
					} else {
						// the file was successfully loaded, but it was older
						// than maxAgeInMillis milliseconds
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from read errors; null is still
				// returned, so the caller sends PLAYLIST_NOT_LOADED with this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return out;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input fails before any file work; the ERROR broadcast carries the filename only
		// when it is non-null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is written before the file work, so onDestroy sees it and lets the save finish.
		setStatus(PlaylistStatus.SAVING);
		// The save loader goes in the shared field, where CANCEL in onStartCommand can still mark
		// it cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED and the PLAYLIST_SAVED broadcast come only after save returns without an
			// IOException.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus out = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"net.mivorio.dev260045.app551366.Radio155908.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			out = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return out;
	}

	/**
	 * commit writes synchronously, so a readStatus call made right afterwards from another
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				"net.mivorio.dev260045.app551366.Radio155908.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * These checks read the persisted status rather than the field, so callers need only a
	 * ContextWrapper and no service instance.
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
	 * The currently loaded {@link Playlist}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPAND and SAVE both take the playlist they act on from here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load in progress is marked cancelled, but a save is left to finish.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD reads a file, and on success it replaces currentPlaylist.
			if ("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
				// The 24-hour limit applies only when the extra is absent; createLoadIntent passes
				// 0 to turn the check off.
				long maxAgeInMillis = intent.getLongExtra(
						"net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24 hours
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
				// Checked after the load, because CANCEL can arrive during it; a cancelled run
				// reports CANCELLED_LOADING even if the file was read and FRESH was set.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so receivers that call getCurrentPlaylist get the
						// new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if ("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					playlistId = playlist.playlistId;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					Playlist newPlaylist = null;
					String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING set and a filename that is not empty; a
					// null filename passes this test and then savePlaylist reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(
							"net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
							if (expander != null) {
								String[] newFiles = res.getStringArray(filesResId);
								String[] newTitles = res.getStringArray(titlesResId);
								String[] newDescriptions = res.getStringArray(descriptionsResId);
								String[] newTrackTypes = res.getStringArray(trackTypesResId);
								// The current playlist's arrays seed the expander before expand
								// receives the resource arrays.
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								newPlaylist = expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(
									"net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, so receivers read the expanded playlist.
							currentPlaylist = newPlaylist;
							broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.playlistId);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(newPlaylist, filename);
						return;
					}
				}
			} else if ("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds at this moment.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The status is read from the field, so every caller sets the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService handles queued intents one at a time, so a CANCEL left in the queue
			// would run only after the current work; it is acted on here instead. stopSelf leads
			// to onDestroy, and the queued CANCEL is then ignored by onHandleIntent.
			if ("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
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
}
