/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. onStartCommand acts on CANCEL at once on the
 * main thread by flagging the running loader or expander, while onHandleIntent handles LOAD,
 * EXPAND and SAVE in arrival order. The loaded or expanded result goes into a static current
 * playlist that later EXPAND and SAVE requests read, so those depend on an earlier LOAD or
 * setCurrentPlaylist. Each step's status is also written to SharedPreferences, so the static
 * getters can report progress without a reference to the service.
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

public class Radio155838_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * In-memory copy of the last status passed to setStatus; it fills the STATUS extra of
	 * broadcasts and lets onDestroy tell whether a save is under way.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the result outlives this instance, since an IntentService stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Both handles let the main thread (CANCEL, onDestroy) reach work running on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;

	public Radio155838_PlaylistManager() {
		super("Radio155838_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
	 * > 0.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155838.PlaylistManager.action.LOAD", null, context, Radio155838_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app551366.Radio155838.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns reads the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sharedPref = getSharedPreferences("net.mivorio.dev260045.app551366.Radio155838.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until some status has been stored, so it also works while the service is not
	 * running.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPref = context.getSharedPreferences("net.mivorio.dev260045.app551366.Radio155838.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			returnStatus = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnStatus;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while SAVING because savePlaylist reuses playlistLoader for writing; only a load
		// that is running or pending gets marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// The cancel action is handled here, before it is queued for the worker thread
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// After flagging, stopSelf() leads to onDestroy; the intent still goes to super and is
			// queued, where onHandleIntent returns without doing anything.
			if ("net.mivorio.dev260045.app551366.Radio155838.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the processing happens on the worker thread
	 * that runs independently from other application logic. So, if this code takes a long time, it will hold up other requests to the same IntentService, but it will not
	 * hold up anything else.
	 *
	 * @param intent Intent to process
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app551366.Radio155838.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
				// The one-day default (24*60*60*1000 = 86,400,000 ms) only applies when the extra
				// is missing.
				final long maxAge = intent.getLongExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				Playlist loadedPlaylist = null;
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// Checked after loading because a CANCEL can arrive while loadPlaylist runs;
					// any of the three cancel signals wins over a loaded result.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null) {
						// Broadcast that it is loaded
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev260045.app551366.Radio155838.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

					} else {
						// Broadcast that it could not be loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev260045.app551366.Radio155838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcastIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			} else if ("net.mivorio.dev260045.app551366.Radio155838.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot, so a later change to the static field does not affect this
				// expansion.
				final Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null) {
					final String inputPlaylistId = playlistToExpand.id;
					// These resource ids name string arrays that are read and handed to the
					// expander.
					final int fileArrayId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleArrayId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionArrayId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeArrayId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
						return;
					} else if (playlistToExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander copies the source's id, title, creator, image, info and
							// location, so the result keeps the same identity.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								final String[] filesArray = res.getStringArray(fileArrayId);
								final String[] titlesArray = res.getStringArray(titleArrayId);
								final String[] descriptionsArray = res.getStringArray(descriptionArrayId);
								final String[] trackTypesArray = res.getStringArray(trackTypeArrayId);
								playlistExpander.creator = playlistToExpand.creator;
								playlistExpander.image = playlistToExpand.image;
								playlistExpander.info = playlistToExpand.info;
								playlistExpander.location = playlistToExpand.location;
								expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// The expander may have been cancelled during expand() by CANCEL or onDestroy.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the input playlist, not the expanded one.
						AudioService.onPlaylistExpanded(playlistToExpand);

						if (expandedPlaylist != null) {
							// Broadcast that it is expanded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev260045.app551366.Radio155838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, as in the LOAD branch.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			} else if ("net.mivorio.dev260045.app551366.Radio155838.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
				// Saves whatever is current; a null current playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			} else if ("net.mivorio.dev260045.app551366.Radio155838.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL was already handled in onStartCommand.
				return;
			}
		}
	}

	/**
	 * Returns null on cancellation, failure, staleness or a missing file, with the status set to
	 * match. A plain cancellation leaves the status at LOADING for the caller to change.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist returnPlaylist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load() so the time spent loading does not add to the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				final long age = now - playlistLoader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
				// exceeds maxAge and the playlist is STALE. A timestamp later than now gives a
				// negative age and is also stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				returnPlaylist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(returnPlaylist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				returnPlaylist = null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				returnPlaylist = null;
			}
		}
		return returnPlaylist;
	}

	/**
	 * Sends the ERROR action with the current status, adding the filename and id only when they
	 * are non-null.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev260045.app551366.Radio155838.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			broadcastIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Missing input or an empty filename fails before any writing starts.
	 */
	private void savePlaylist(final Playlist inputPlaylist, final String filename) {
		if (inputPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in playlistLoader so onDestroy sees it while the status is SAVING and leaves it
		// running.
		playlistLoader = new Playlist.PlaylistLoader(inputPlaylist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("net.mivorio.dev260045.app551366.Radio155838.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
