/*
 * Loads, expands and saves playlists on the IntentService worker thread, choosing the work by the
 * intent action in onHandleIntent. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so the static getStatus and isLoading-style queries can read it from
 * other components through a Context. Outcomes go out as local broadcasts named ACTION_PREFIX +
 * "broadcast." + event, with filename, playlist id or status as extras. The last loaded or
 * expanded playlist lives in a static field that EXPAND and SAVE act on, so those need a prior
 * load or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread by flagging
 * the volatile fields the worker checks.
 */
package net.mivorio.dev260045.app551366;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.mivorio.dev260045.app551366.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app551366.Playlist.PlaylistLoader;

public class Radio155978_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file holding the status under PREF_STATUS; setStatus writes
	 * it and getStatus reads it, so both must use this same name.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app551366.Radio155978.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call, so it is set whenever a
	 * broadcast is sent.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Every outgoing broadcast action starts with this, e.g. getActionPrefix() +
	 * "broadcast.PLAYLIST_LOADED".
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.";

	/**
	 * Static so it outlives the service instance; replaced only by a successful load or expansion,
	 * or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * the worker thread uses them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast send this
	 * copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared in this class; a new service instance starts
	 * with false.
	 */
	private volatile boolean cancelled;

	/**
	 * Max age 0 makes loadPlaylist accept the playlist at any age, so this intent skips the
	 * staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio155978_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio155978_PlaylistManager() {
		super("Radio155978_PlaylistManager"); // Used to name the worker thread
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns a playlist only when the loader was neither cancelled nor failed and the data is
	 * fresh enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or, if
	 * the loader was cancelled, still LOADING from onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// take note of the current time before we load
				long currentTimeMillis = System.currentTimeMillis();

				// load a playlist
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// has it expired?
					long playlistAgeMillisecs = currentTimeMillis - loader.timestamp;
					// Max age 0 or below disables the check; otherwise the age must lie in
					// 0..maxAge inclusive. With maxAge 1000, age 1000 is fresh, age 1001 is stale,
					// and age -5 (timestamp in the future) is also stale.
					if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && (playlistAgeMillisecs <= maxAgeMillisecs))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, which it extends, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Lets other code install the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio155978_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * On success sends PLAYLIST_SAVED with the filename; null or empty input, or an IOException
	 * from save, ends as ERROR_SAVING with an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Reuses the shared loader field; onDestroy leaves it alone while status is SAVING.
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// notify the ui a playlist was saved
				Intent intent = new Intent();
				intent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				
				// Skips the error tail below, which only runs when save threw.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes the preferences synchronously on the calling thread, so the stored status is
	 * updated when this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been written; valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result; 
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Returns true for EXPANDING as well as SAVING.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel any load or expansion that is still in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoadState.CANCELLED;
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Absent extra means one day; createLoadIntent always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	                
					// Checked after the load returns, from the flag and either worker, so a
					// cancelled load reports CANCELLED_LOADING through an ERROR broadcast even if
					// a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else {
						if (playlist != null) {
							// broadcast the playlist loaded event to anyone who's listening
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PREFIX + BROADCAST_PREFIX + BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful load replaces currentPlaylist; a failed one
								// leaves the previous playlist for EXPAND and SAVE.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcaster.sendBroadcast(broadcast);
							}
							
						} else {
							// Reached when loadPlaylist returned null without a cancellation, i.e.
							// STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PREFIX + BROADCAST_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from four string-array resources whose ids arrive as
				// extras, copying description, image, author and link from the current playlist.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist resultPlaylist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				String playlistId = null;
				// Local reference so the whole expansion works on one playlist even if the static
				// field is replaced meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					// Missing id extras stay 0, so callers must supply all four array ids.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test, since "".equals(null) is false;
					// savePlaylist then ends as ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
				
					if (cancelled || playlist == null) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field before expand() runs so a CANCEL arriving
							// mid-expansion can reach it.
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray (titlesResId);
								String[] descriptions = res.getStringArray (descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// A null expander means no Resources were available; it falls to the null-result
				// branch and ends as ERROR_EXPANDING.
				if (expander == null || !expander.isCancelled()) {
					if (resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// notify the audio service
						AudioService.onPlaylistExpanded(playlist);
							
						
						if (resultPlaylist != null) {
							// broadcast the playlist expanded event to anyone who's listening
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PREFIX + BROADCAST_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the optional
							// save, so a later SAVE also stores the expanded version.
							currentPlaylist = resultPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
							
							broadcaster.sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
						// before PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(resultPlaylist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
					
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist or empty filename ends
				// as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancelling takes
		// effect at once instead of waiting behind a running LOAD or EXPAND. The CANCEL intent
		// still reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				// The worker sees this through loader.isCancelled() in the check after
				// loadPlaylist.
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PREFIX = "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "ERROR";
	
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, computed in int arithmetic, which this value fits.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
	
	/**
	 * Sends the current status field, so callers set the status first; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// notify the ui of the error
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
