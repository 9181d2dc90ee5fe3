/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist, EXPAND rebuilds the shared playlist with tracks from string-array resources, and
 * SAVE writes the shared playlist to a file. Results pass through the static sharedPlaylist and
 * through local broadcasts, while each status change is written to SharedPreferences so that other
 * components can poll it through readStatus and the isX helpers. A CANCEL intent is handled in
 * onStartCommand on the main thread, so it can flag the loader, the expander and the cancelled
 * field while onHandleIntent is still busy. An EXPAND intent can chain into savePlaylist once the
 * expansion succeeds.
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
 * A background service for loading, expanding and saving playlists.
 * Work is passed off to this background service for processing.
 * An Intent with the cancel action sent to this service attempts to cancel the running operation.
 */
public class Radio155999_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any single service instance; LOAD and EXPAND replace it on success,
	 * and EXPAND and SAVE read it as their input.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader and expander are created on the worker thread and cancelled from the main thread,
	 * which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and read by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;

	public Radio155999_PlaylistManager(){
		super("Radio155999_PlaylistManager");
	}

	/**
	 * Intents built elsewhere without the max-age extra get the one-day default that
	 * onHandleIntent applies instead.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.action.LOAD", null, context, Radio155999_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the age check
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getPackagePrefix(){
		return "net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when the key is absent; the stored value is always written by setStatus
	 * using name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")){
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * The current status name travels with every error, so receivers can tell cancelled, not-found
	 * and failed cases apart; the filename and ID extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID){
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", status.name());
		if(filename != null){
			intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistID != null){
			intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static void setSharedPlaylist(Playlist playlist){
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the loader entirely and goes straight to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		boolean error = false;
		if(playlist == null || filename == null || "".equals(filename)){
			error = true;
		}else{
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) return;
			try{
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				// Broadcast an Intent that playlist was saved
				Intent intent = new Intent();
				intent.setAction("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			}catch (IOException e){
				error = true;
				e.printStackTrace();
			}
		}

		if(error){
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Sets this instances status and also saves it to preferences for other instances to read
	private void setStatus(PlaylistStatus status){
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null){
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	static Playlist getSharedPlaylist(){
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper){
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper){
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper){
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Must be set before any intent is handled, because every branch of onHandleIntent
		// broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// Cancel playlist loader or expander
		if(status != PlaylistStatus.SAVING){
			if(loader != null && (loader.isPending() || loader.isRunning())){
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if(intent != null){
			final String action = intent.getAction();

			if("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.action.LOAD".equals(action)){
				this.setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms equals 24 × 60 × 60 × 1000, one day.
				final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename != null && !"".equals(filename)){
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A playlist is published only when none of the three cancellation sources is
					// set; otherwise the load is reported as CANCELLED_LOADING.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())){
						if(playlist != null){ // Set and broadcast playlist
							if(playlist != null){
								// Broadcast an Intent that playlist was loaded
								Intent broadcast = new Intent();
								broadcast.setAction("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = playlist;
								broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}else{ // Broadcast an Intent that loading of playlist failed
							Intent broadcast = new Intent();
							broadcast.setAction("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is null after a stale, missing, unreadable or failed
							// load. The status extra tells which.
							broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						return;
					}else{ // The load has been cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}else{
					// Reached when the filename extra is null or empty.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}else if("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.action.EXPAND".equals(action)){
				this.setStatus(PlaylistStatus.EXPANDING);
				// Taken as a local copy so a setSharedPlaylist call made during the expansion
				// cannot swap the input halfway through.
				Playlist currentPlaylist = sharedPlaylist;
				if(currentPlaylist == null){ // Nothing to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so that the error broadcasts below can still name the playlist that was
				// being expanded.
				String savedPlaylistID = currentPlaylist.id;

				final int filesRID = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesRID = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsRID = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesRID = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty check, so with the save flag set the playlist
				// is expanded and then savePlaylist rejects the null name with ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist playlist = null;
				if(cancelled){
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}else if(currentPlaylist != null){
					Resources res = this.getResources();
					if(res != null){
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if(expander != null){
							String[] files = res.getStringArray(filesRID);
							String[] titles = res.getStringArray(titlesRID);
							String[] descriptions = res.getStringArray(descriptionsRID);
							String[] trackTypes = res.getStringArray(trackTypesRID);
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.category = currentPlaylist.category;
							expander.options = currentPlaylist.options;
							// The four arrays are handed to addTracks together, and build produces
							// the new playlist that carries the copied description, image,
							// category and options.
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before the result, so a cancelled expansion is reported
				// as cancelled even when build returned a playlist.
				if(expander != null && expander.isCancelled()){ // The expander has been cancelled
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, savedPlaylistID);
					return;
				}else if(playlist != null){ // Only set and broadcast playlist if expanded
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currentPlaylist);
					if(playlist != null){
						// Broadcast an Intent that playlist was expanded
						Intent broadcast = new Intent();
						broadcast.setAction("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						broadcast.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs only after the expanded broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if(save){
						savePlaylist(playlist, filename);
					}
					return;
				}else{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, savedPlaylistID);
					return;
				}
			}else if("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.action.SAVE".equals(action)){
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
				// A null shared playlist ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(sharedPlaylist, filename);
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null){
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it reaches work that is
			// already running; the CANCEL intent is still passed to super and queued, but
			// onHandleIntent matches no branch for it.
			if("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.action.CANCEL".equals(action)){
				cancelled = true;
				if(loader != null){
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null){
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. On a cancel
	 * it returns before any status change; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			long currentDate = 0;
			try{
				// The time is taken before the load, so the time spent reading the file does not
				// count toward the playlist's age.
				currentDate = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
				if(loader.isCancelled() || loader.hasFailed()) return playlist;

				// Example: with a timestamp 1,000 ms ago and the 86,400,000 ms default, the age is
				// 1,000 and the playlist is FRESH; a timestamp later than now gives a negative
				// age, which is STALE unless maxAgeMillisecs is 0 or less.
				final long millisecsSinceCreated = currentDate - loader.timestamp;
				if(maxAgeMillisecs <= 0 || (millisecsSinceCreated >= 0 && millisecsSinceCreated <= maxAgeMillisecs)){
					playlist = loader.toPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}else{ // Playlist is stale
					this.setStatus(PlaylistStatus.STALE);
				}
			}catch(FileNotFoundException e){
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}catch(IOException e){
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

}
