/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports
 * outcomes as local broadcasts. It also persists a PlaylistStatus name in private shared
 * preferences, so static helpers such as isLoadingOrExpanding can check progress from other
 * components. A load reads a file through a Playlist.PlaylistLoader, classifies it as FRESH,
 * STALE, NOT_FOUND or ERROR_LOADING, and on success publishes it as the static currentPlaylist. An
 * expand builds a new playlist from currentPlaylist plus four string-array resources, may then
 * save it, and replaces currentPlaylist. A cancel intent is acted on in onStartCommand on the main
 * thread, which sets volatile flags that the worker checks after loading or expanding.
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

public class Radio155796_PlaylistManager extends IntentService
{
	/**
	 * Also used as the shared preferences file name by readStatus and setStatus; getPrefix returns
	 * it with a trailing dot.
	 */
	private static final String PACKAGE_PREFIX = "net.mivorio.dev260045.app551366.Radio155796.PlaylistManager";

	private static final String ACTION_LOAD =
		"net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.action.CANCEL";

	/**
	 * Volatile because these are assigned on the worker thread but cancelled from onStartCommand
	 * and onDestroy on the main thread; savePlaylist also replaces loader with the loader that
	 * does the saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset here, so it stays true for the rest of this service
	 * instance and later load or expand intents end as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read
	 * this field, so setStatus must run before those broadcasts are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Preference key of the saved playlist status
	//
	private static final String STATUS = "STATUS";

	/**
	 * Static so other components can read it through getCurrentPlaylist; broadcastLoad and a
	 * successful expand replace it.
	 */
	private static Playlist currentPlaylist;

	// Broadcasts
	//
	private static final String STATUS_MESSAGE = "net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS";
	private static final String FILENAME = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID = "net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ERROR =
		"net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_LOADED =
		"net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED =
		"net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED =
		"net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED =
		"net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Invocation
	//
	private static final String MAX_AGE_MILLISECS =
		"net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID =
		"net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID =
		"net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID =
		"net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID =
		"net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING =
		"net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static String getPrefix()
	{
		return PACKAGE_PREFIX + ".";
	}

	/**
	 * Max age 0 disables the age check in loadPlaylist, so any readable file counts as FRESH; an
	 * intent without this extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio155796_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);

		return(intent);
	}

	public Radio155796_PlaylistManager()
	{
		super("Radio155796_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored; the value outlives the service, so an
	 * interrupted operation leaves its last status, such as LOADING, until the next setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistState = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains(STATUS))
		{
			playlistState =
				PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return(playlistState);
	}

	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean isExpanding = false;

		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.EXPANDING)
		{
			isExpanding = true;
		}

		return(isExpanding);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean isLoadingOrExpanding = false;

		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			isLoadingOrExpanding = true;
		}

		return(isLoadingOrExpanding);
	}

	/**
	 * EXPANDING makes both this and isLoadingOrExpanding return true.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean isSavingOrExpanding = false;

		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			isSavingOrExpanding = true;
		}

		return(isSavingOrExpanding);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, but a pending or running load is marked cancelled
		// and an active expander is cancelled.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null)
			{
				if(loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs when the intent is delivered, before it is queued behind running work, so cancellation
	 * reaches a load or expand already in progress; the cancel intent still goes to super and
	 * later does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return(super.onStartCommand(intent, flags, startId));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Handle the intent
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME);
				// Missing extra defaults to 86400000 ms, one day.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// Success or not-loaded is broadcast only if neither the service flag nor the
				// loader nor the expander reports cancellation; otherwise it falls through to
				// CANCELLED_LOADING.
				if(!cancelled && (loader == null || !loader.isCancelled()))
				{
					if(expander == null || !expander.isCancelled())
					{
						if(playlist != null)
						{
							broadcastLoad(filename, playlist);
						}
						else
						{
							// The status says why, e.g. STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(STATUS_MESSAGE, status.name());
							broadcast.putExtra(FILENAME, filename);

							broadcastManager.sendBroadcast(broadcast);
						}

						return;
					}
				}

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// get the currently loaded playlist
				Playlist basePlaylist = getCurrentPlaylist();
				// Expansion needs an already loaded playlist; the error broadcast then carries
				// neither a filename nor a playlist id.
				if(basePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}
				String playlistId = basePlaylist.id;

				Playlist expandedPlaylist = null;

				// All four ids must be supplied by the caller, since each is passed straight to
				// getStringArray.
				int filesResID = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(FILENAME);
				// A non-empty filename plus the SAVE_AFTER_EXPANDING flag requests a save once
				// expansion succeeds.
				boolean saveAfterExpanding = !("".equals(filename)) &&
					intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if(basePlaylist != null)
				{
					Resources resources = getResources();
					if(resources != null)
					{
						// The expander takes id and title from the base playlist and the other
						// metadata fields just below, before expand builds the new playlist from
						// the four arrays.
						expander = new Playlist.PlaylistExpander(
							basePlaylist.id, basePlaylist.title);

						if(expander != null)
						{
							String [] filesArray = resources.getStringArray(filesResID);

							String [] titlesArray = resources.getStringArray(titlesResID);
							String [] descriptionsArray = resources.getStringArray(descriptionsResID);
							String [] trackTypesArray = resources.getStringArray(trackTypesResID);

							expander.description = basePlaylist.description;
							expander.copyright = basePlaylist.copyright;
							expander.author = basePlaylist.author;
							expander.image = basePlaylist.image;

							expandedPlaylist = expander
								.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
								.getPlaylist();
						}
					}
				}

				// Checked after expand returns, because a cancel intent can arrive while it runs.
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if(expandedPlaylist != null)
					{
						// AudioService is told about the base playlist, then currentPlaylist
						// becomes the expanded one before PLAYLIST_EXPANDED is sent; a following
						// save changes the status again to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(basePlaylist);

						if(expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if(saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// savePlaylist handles a null playlist or empty filename by setting ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when it is FRESH; on every other outcome it returns null and the
	 * status records why, except for a cancelled loader, which leaves LOADING for the caller to
	 * replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		if(loader != null)
		{
			try
			{
				// Taken before the load, so age is measured from the start of the request.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed())
				{
					long playlistAge = now - loader.timestamp;
					// Example: maxAge 86400000 and a timestamp 90000000 ms old gives 90000000 >
					// 86400000, so STALE and no playlist; a timestamp in the future (negative age)
					// is STALE too, and maxAge 0 skips the check.
					if(maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(playlist);
	}

	/**
	 * currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see the new
	 * playlist.
	 */
	private void broadcastLoad(String filename, Playlist playlist)
	{
		if(playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(FILENAME, filename);
			broadcast.putExtra(PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING with an error broadcast; only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(FILENAME, filename);

				broadcastManager.sendBroadcast(broadcast);

				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reports whatever status was set last; filename and playlist id extras are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_MESSAGE, status.name());
		if(filename != null)
		{
			broadcast.putExtra(FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcast.putExtra(PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}
}
