/*
 * Runs load, save and expand requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. Each step records a PlaylistStatus, both in a field and in
 * shared preferences, so other components can query it through readStatus. onStartCommand handles
 * cancel requests as they arrive by flagging cancellation and cancelling whichever loader or
 * expander the volatile fields hold; the worker checks these after each blocking load or expand.
 * The loaded or expanded playlist is kept in a static field that save and expand both read, so
 * those requests act on the last successful load or expand.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread, reporting the results through local broadcasts.
 */
public class Radio155894_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them from outside that thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a cancel request sets this and nothing here resets it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last written by setStatus; it fills EXTRA_STATUS on broadcasts and guards
	 * the loader cancel in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives the service instance and can be read through
	 * getCurrentPlaylist once the service has stopped.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.action.CANCEL";
	
	/**
	 * Every ACTION_ and BROADCAST_ string starts with this prefix, but the EXTRA_ keys do not,
	 * since they lack the Radio155894 segment.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.";
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them,
	 * and each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS";	

	public Radio155894_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio155894_PlaylistManager");
	}

	/**
	 * The max age of 0 set here overrides the one-day default that onHandleIntent applies when the
	 * extra is absent; the caller still has to pass the intent to startService.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio155894_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// -A max age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any request is handled, because every result path sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// -Cancel?
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// The loader is cancelled by setting its state directly; loadPlaylist and
			// onHandleIntent check isCancelled after load returns.
			if(playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if(playlistExpander != null)
				playlistExpander.cancel();
			// stopSelf leads to onDestroy, which also cancels a loader or expander that is still
			// running or pending.
			stopSelf();
		}
		// The cancel intent still goes to super, which queues it for onHandleIntent; there it
		// matches no action and does nothing.
		return super.onStartCommand(intent, flags, startId);		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set before the filename is checked, so a missing name moves it from
				// LOADING to ERROR_LOADING before the error broadcast.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// -Defaults to a maximum age of one day.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Also catches a cancel that arrived while the blocking load ran, and an expander
				// cancelled during an earlier expand request on this instance.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcast
								.putExtra(EXTRA_FILENAME, filename);
						broadcast
								.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster
								.sendBroadcast(broadcast);
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell a stale copy from a missing file.
					broadcast.putExtra(EXTRA_STATUS,
							status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist; if none has been loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false. With the
					// flag true, saveAfterExpanding becomes true, and savePlaylist then rejects
					// the null name with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlistExpanded = null;
					// A cancel that arrived before expansion starts skips reading the resources
					// and the expand work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if( resources != null) {
								// Replacing the field points later cancel requests and onDestroy
								// at this expander.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if(playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// -Copy the playlist's settings to the expander before expanding.
									playlistExpander.baseUrl = playlist.baseUrl;
									playlistExpander.fileLength = playlist.fileLength;
									playlistExpander.url = playlist.url;
									playlistExpander.md5 = playlist.md5;
									// expand runs synchronously on the worker thread, and its
									// result comes from getPlaylist.
									playlistExpanded = playlistExpander
											.expand(files, titles, descriptions, trackTypes).getPlaylist();
								} else {
									playlistExpanded = null;
								}
							} else {
								playlistExpanded = null;
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlistExpanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion; the
							// expanded one is stored just below.
							AudioService.onPlaylistExpanded(playlist);
							if (playlistExpanded != null) {
			            		final Intent broadcast = new Intent();
						        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						        setCurrentPlaylist(playlistExpanded);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
						        broadcaster.sendBroadcast(broadcast);
							}

							// Runs after the EXPANDED broadcast and sends its own SAVED or error
							// broadcast, so status goes EXPANDED, SAVING, then SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlistExpanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Expanding needs a current playlist, so the error carries neither a filename
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so a save in progress runs to its end.
		if(status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if(playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise the error broadcast carries
	 * the filename only if it is non-null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy can see this loader, although it skips the
			// cancel while SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			// The SAVED broadcast goes out only when save returned without an IOException.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null on cancel, load failure, staleness, a missing file or an IOException; each case
	 * except cancel sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so a slow load does not add to the measured
				// age.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					// A cancel without failure leaves status at LOADING; onHandleIntent then
					// reports CANCELLED_LOADING.
					return playlist;
				}
				final long playlistAgeMilliSecs = currentTime - playlistLoader.timestamp;
				// With the one-day default of 86,400,000 ms, a playlist saved 90,000,000 ms ago is
				// stale, and so is a timestamp in the future, which gives a negative age. A max
				// age of 0 skips both checks.
				if ((maxAgeMilliSecs > 0)
						&& ((playlistAgeMilliSecs < 0) || (playlistAgeMilliSecs > maxAgeMilliSecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist as current and
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// -No saved playlist exists under this filename.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted status rather than the field, so they work without a running
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit writes synchronously, so a reader calling readStatus right after this call sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(
				"net.mivorio.dev260045.app551366.Radio155894.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. Stored values are enum names written by
	 * setStatus, so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				"net.mivorio.dev260045.app551366.Radio155894.PlaylistManager",
				MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			value = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	/**
	 * Every error carries the current status, so receivers can tell causes such as
	 * CANCELLED_LOADING and ERROR_LOADING apart. The filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
	}
}
