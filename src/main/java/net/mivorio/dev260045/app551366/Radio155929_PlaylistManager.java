/*
 * Loads, expands and saves one playlist on the IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents. Each step records a PlaylistStatus in a volatile field
 * and in private SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving
 * helpers can read progress from any context. Results go into the static currentPlaylist, which
 * EXPAND and SAVE then read, and every outcome is reported as a LocalBroadcastManager broadcast.
 * CANCEL is acted on in onStartCommand on the main thread, so it can stop the loader or expander
 * while an earlier intent is still being handled.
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

public class Radio155929_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; successful LOAD and EXPAND replace it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and polled by the worker after each load or
	 * expand; once true it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Expander and loader hold the task now in progress, so CANCEL and onDestroy can reach it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	
	public Radio155929_PlaylistManager() {
		super("Radio155929_PlaylistManager");
	}
	
	/**
	 * MAX_AGE_MILLISECS of 0 turns the age check off, overriding the one-day default that
	 * onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155929.PlaylistManager.action.LOAD", null,
                                         context, Radio155929_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return intent;
	}
	
    /**
     * Shared prefix of every action and broadcast string, e.g. prefix + "action.LOAD".
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app551366.Radio155929.PlaylistManager.";
    }
    
	/**
	 * The current status name tells receivers why it failed; filename and playlist id are added
	 * only when non-null, so receivers can check which one is involved.
	 */
	private void broadcastError(String filename, String errorPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app551366.Radio155929.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
		}
		if (errorPlaylistId != null) {
			intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", errorPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than a field, so callers need no running instance; if
	 * nothing was stored yet, UNKNOWN is returned.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    final SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app551366.Radio155929.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS")) {
	    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}
	
    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * Lets other code set the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}

    /**
	 * Load playlist from a file
	 * @param filename
	 * @param maxAgeMillisecs Maximum age allowed. If the playlist is older,
	 *  it is not loaded and the status is set to STALE. If zero, no limit.
	 * @return playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time the load takes is not counted toward the
                // playlist's age.
                final long startTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long lastModified = loader.timestamp;
                    final long age = startTimestamp - lastModified;
                    // Example: with the default 86400000 and a file modified 90000000 ms before
                    // the start, age exceeds the limit, so the status becomes STALE and null is
                    // returned. A negative age, meaning a timestamp in the future, is also stale.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    // FRESH is set only after a load that was neither cancelled nor failed. A
                    // failed load sets ERROR_LOADING, a cancelled one leaves the status as it is,
                    // and null is returned.
                    setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                // Caught before IOException because it is a subclass of it, so a missing file gets
                // its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. Success sends
	 * PLAYLIST_SAVED and returns early. An IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so onDestroy can see it; onDestroy leaves it running
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
    			final Intent intent = new Intent();
    			intent.setAction("net.mivorio.dev260045.app551366.Radio155929.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
    			broadcastManager.sendBroadcast(intent);
    			return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * commit() writes synchronously, so a getStatus call made right after this returns already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app551366.Radio155929.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null) {
    			edit.putString("STATUS", status.name());
    			edit.commit();
    		}
    	}
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted, but a running or pending load is marked
		// CANCELLED. A running or pending expander is cancelled either way.
		if (status != PlaylistStatus.SAVING &&
		    loader != null && (loader.isRunning() || loader.isPending())) {
		    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null &&
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent == null) {
	    	return;
	    }
		final String action = intent.getAction();
		if ("net.mivorio.dev260045.app551366.Radio155929.PlaylistManager.action.LOAD".equals(action)) {
	    	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
            // When the extra is missing, playlists older than one day (86400000 ms) are treated as
            // stale.
            final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Playlist playlist;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
    		} else {
    	    	setStatus(PlaylistStatus.ERROR_LOADING);
        	    broadcastError(filename, null);
        	    return;
    		}
	    	// Checked after the load, so a cancel that arrived during it wins even if a playlist
	    	// came back.
	    	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
	    	}
            if (playlist != null) {
            	if (playlist != null) {
        			final Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction("net.mivorio.dev260045.app551366.Radio155929.PlaylistManager.broadcast.PLAYLIST_LOADED");
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// Published before the broadcast, so receivers that call getCurrentPlaylist
        			// get the new playlist.
        			Radio155929_PlaylistManager.currentPlaylist = playlist;
        			broadcastIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
        			broadcastIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        			broadcastManager.sendBroadcast(broadcastIntent);
            	}
      		} else {
    			final Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction("net.mivorio.dev260045.app551366.Radio155929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// The status explains the failure, e.g. STALE, NOT_FOUND or ERROR_LOADING, as set
    			// by loadPlaylist.
    			broadcastIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", status.name());
    			broadcastIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", filename);
    			broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ("net.mivorio.dev260045.app551366.Radio155929.PlaylistManager.action.EXPAND".equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
        	// Expansion builds on whatever playlist is current; with none, ERROR_EXPANDING is
        	// broadcast with no ids.
        	final Playlist playlist = Radio155929_PlaylistManager.currentPlaylist;
        	Playlist expanded = null;
        	String playlistId;
        	if (playlist != null) {
        		playlistId = playlist.id;
        		final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", 0);
        		final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", 0);
        		final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        		final int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        		final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
        		// Only an empty filename disables saving here; a null filename still passes, and
        		// savePlaylist then reports ERROR_SAVING.
        		final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        		if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		} else if (playlist != null) {
    	    		final Resources resources = getResources();
    	    		if (resources != null) {
    	    			// The expander takes the id and title, and below the default stream,
    	    			// source, photo and color, from the current playlist, so the added tracks
    	    			// inherit them.
    	    			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
    	    			if (expander != null) {
	    	        		final String[] fileNames = resources.getStringArray(filesResId);
	    	        		final String[] titles = resources.getStringArray(titlesResId);
	    	        		final String[] descriptions = resources.getStringArray(descriptionsResId);
	    	        		final String[] trackTypes = resources.getStringArray(trackTypesResId);
	    	        		expander.defaultStreamType = playlist.defaultStreamType;
	    	        		expander.defaultSourceType = playlist.defaultSourceType;
	    	        		expander.defaultPhotoId = playlist.defaultPhotoId;
	    	        		expander.defaultColorId = playlist.defaultColorId;
	    	        		expanded = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
    	    			}
	        		}
        		}
        		// A cancel during the build is reported as CANCELLED_EXPANDING with the original
        		// playlist id, and the built result is not used.
        		if (cancelled || (expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        		} else if (expanded != null) {
        			setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
        			if (expanded != null) {
        				final Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction("net.mivorio.dev260045.app551366.Radio155929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// The expanded playlist replaces the current one before the broadcast and
        				// before the optional save, so both see it.
        				Radio155929_PlaylistManager.currentPlaylist = expanded;
        				broadcastIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
        				broadcastManager.sendBroadcast(broadcastIntent);
        			}
        			if (saveAfter) {
        				savePlaylist(expanded, filename);
        			}
        		} else {
        	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
        	    	broadcastError(null, playlistId);
        		}
            } else {
    	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    	broadcastError(null, null);
            }
        } else if ("net.mivorio.dev260045.app551366.Radio155929.PlaylistManager.action.SAVE".equals(action)) {
	    	// SAVING is set first, so an onDestroy during the save does not cancel the loader.
	    	setStatus(PlaylistStatus.SAVING);
        	final String filename = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
        	savePlaylist(Radio155929_PlaylistManager.currentPlaylist, filename);
        } else if ("net.mivorio.dev260045.app551366.Radio155929.PlaylistManager.action.CANCEL".equals(action)) {
	    	// cancellation is handled in onStartCommand()
	    	return;
        }
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect at once
		// instead of waiting behind the intent being handled. The intent is still queued by super,
		// and onHandleIntent then ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app551366.Radio155929.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				Radio155929_PlaylistManager.this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
