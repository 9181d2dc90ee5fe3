/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action, and reports each outcome as a local broadcast.
 * Progress is kept in the status field and, through setStatus, in private shared preferences, so
 * the static getStatus and is… helpers can read it from any context. A static currentPlaylist
 * links the steps: a load or expand stores its result there, expand takes its source from it, and
 * save writes it out. A cancel intent is caught in onStartCommand on the calling thread and flags
 * the running loader or expander.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio155852_PlaylistManager
	extends IntentService
{
	/**
	 * The name given to IntentService becomes the worker thread's name; status starts as UNKNOWN
	 * in memory only, and nothing is written to preferences here.
	 */
	public Radio155852_PlaylistManager( )
	{
		super( "Radio155852_PlaylistManager" );
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an intent that starts this service to load the given playlist
	 * file, regardless of its age.
	 *
	 * @see android.app.IntentService
	 */
	@SuppressWarnings( "unused" )
	static Intent createLoadIntent( Context context, String filename )
	{
		// Naming this class as the component sends the intent to this service alone; no data URI
		// is set.
		Intent intent = new Intent(//
				ACTION_LOAD, //
				null, //
				context, //
				Radio155852_PlaylistManager.class //
		);
		intent.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 turns off the freshness test in loadPlaylist, which only applies when
		// maxAgeMillis > 0; without this extra onHandleIntent would fall back to
		// DEFAULT_MAX_AGE_MILLISECS.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, (long) 0 );

		return intent;
	}

	/**
	 * Exposes the common start of the action and broadcast names so receivers can build or match
	 * them.
	 */
	public static String getPrefix( )
	{
		return PREFIX;
	}

	/**
	 * Reads the file through a new PlaylistLoader kept in the loader field, where onDestroy and a
	 * cancel intent can reach it. It returns the playlist only when the load succeeded and the
	 * file is fresh enough; otherwise it returns null with the reason left in status. A cancelled
	 * load sets no status here, so status stays LOADING until onHandleIntent checks the cancel
	 * flags.
	 */
	@SuppressWarnings( "unused" )
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader( );

		if ( loader != null )
		{
			// First, check if the file is "fresh". If not, don't load and
			// return a null playlist.
			// Whether the file needs refreshing or not is determined by the
			// last modified date and the specified maximium age parameter.
			try
			{
				// now is taken before loading, so time spent loading does not add to the file's
				// age.
				long now = System.currentTimeMillis( );
				loader.load( this, filename );
				if ( !loader.isCancelled( ) && !loader.hasFailed( ) )
				{
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// now, age exceeds the maximum and the result is STALE. A timestamp later than
					// now gives a negative age and is also STALE. With maxAgeMillis 0, any age is
					// accepted.
					long age = now - loader.timestamp;
					if ( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) )
					{
						// Cannot use stale file.
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// as currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded( playlist );
					}
				}
				else if ( loader.hasFailed( ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException e )
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND apart from other read errors.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace( );
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * @param contextWrapper (Context or Service)
	 * @return The playlist load status.
	 */
	static PlaylistStatus getStatus( ContextWrapper contextWrapper )
	{
		// Reads the persisted status, so any context can see what the service last recorded, even
		// after the service has stopped; UNKNOWN when nothing is stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );

		if ( prefs != null && prefs.contains( KEY_STATUS ) )
		{
			String statusName = prefs.getString( KEY_STATUS, PlaylistStatus.UNKNOWN.name( ) );
			// valueOf needs the stored text to be exactly a PlaylistStatus constant name, which
			// setStatus provides by writing status.name().
			status = PlaylistStatus.valueOf( statusName );
		}

		return status;
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name, so callers must call setStatus first for
	 * receivers to get the right reason; filename and playlist id extras are added only when
	 * non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcastIntent = new Intent( );
		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name( ) );
		if ( filename != null )
		{ broadcastIntent.putExtra( EXTRA_FILENAME, filename ); }
		if ( playlistId != null )
		{ broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId ); }
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * Lets other components set the playlist that ACTION_EXPAND and ACTION_SAVE work on; the field
	 * is static, so it outlives each service instance.
	 */
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes playlist to filename through a new PlaylistLoader stored in loader. A null playlist
	 * or a null or empty filename fails at once with ERROR_SAVING. Success ends with SAVED and
	 * BROADCAST_SAVED; an IOException ends with ERROR_SAVING and BROADCAST_ERROR.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		// While status is SAVING, onDestroy leaves the loader alone, so the write is not cut off.
		setStatus( PlaylistStatus.SAVING );

		loader = new Playlist.PlaylistLoader( playlist );
		if ( loader == null )
		{ return; }

		try
		{
			loader.save( this, filename );
			setStatus( PlaylistStatus.SAVED );

			Intent broadcastIntent = new Intent( );
			broadcastIntent.setAction( BROADCAST_SAVED );
			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
			broadcastManager.sendBroadcast( broadcastIntent );
		}
		catch ( IOException e )
		{
			e.printStackTrace( );
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	@SuppressWarnings( "SameParameterValue" )
	private void setStatus( PlaylistStatus theStatus )
	{
		// Broadcasts read the in-memory field, and getStatus reads the preference copy. commit
		// writes synchronously, so a status read right after this call already sees the new value.
		status = theStatus;
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit( );
			if ( editor != null )
			{
				editor.putString( KEY_STATUS, status.name( ) );
				editor.commit( );
			}
		}
	}

	/**
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist( )
	{
		return currentPlaylist;
	}

	/**
	 * Each of these helpers reads preferences again on every call, so it reflects the latest
	 * setStatus from any instance.
	 */
	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = getStatus( contextWrapper );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = getStatus( contextWrapper );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate( )
	{
		// The broadcast manager must exist before onHandleIntent runs, since every outcome is sent
		// through it; the service lifecycle calls onCreate first.
		super.onCreate( );

		// Local broadcast manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	/**
	 * Stops unfinished background work when the service goes away. The loader is flagged by
	 * setting its state to CANCELLED unless a save is in progress, while the expander is cancelled
	 * whatever the status.
	 */
	@Override
	public void onDestroy( )
	{
		// Try to cancel the loader or expander safely.
		if ( status != PlaylistStatus.SAVING )
		{
			if ( loader != null )
			{
				if ( loader.isPending( ) || loader.isRunning( ) )
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if ( expander != null )
		{
			if ( expander.isPending( ) || expander.isRunning( ) )
			{
				expander.cancel( );
			}
		}

		super.onDestroy( );
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link #startService(Intent)}. This may
	 *               be null if the service is being restarted after its process
	 *               has gone away, and it had previously returned anything
	 *               except {@link android.app.Service#START_STICKY_COMPATIBILITY}.
	 */
	@SuppressWarnings( "WeakerAccess" )
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent == null )
		{ return; }

		final String action = intent.getAction( );
		if ( ACTION_LOAD.equals( action ) )
		{
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// the request at once.
			setStatus( PlaylistStatus.LOADING );
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// Without the extra, the default of 86,400,000 ms applies.
			final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
			if ( filename == null || "".equals( filename ) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			Playlist playlist;
			playlist = loadPlaylist( filename, maxAgeMillis );
			// Cancellation is checked after loadPlaylist returns and takes priority over its
			// result. A cancel that arrives after a successful load still gives CANCELLED_LOADING
			// and no PLAYLIST_LOADED broadcast, even though loadPlaylist already set FRESH.
			if ( cancelled
				|| ( loader != null && loader.isCancelled( ) )
				|| ( expander != null && expander.isCancelled( ) ) )
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
			}
			else if ( playlist != null )
			{
				if ( playlist != null )
				{
					Intent broadcastIntent = new Intent( );
					broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// currentPlaylist is set before sending, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
					broadcastManager.sendBroadcast( broadcastIntent );
				}
			}
			else
			{
				Intent broadcastIntent = new Intent( );
				broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				// The status is STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra( EXTRA_STATUS, status.name( ) );
				broadcastIntent.putExtra( EXTRA_FILENAME, filename );
				broadcastManager.sendBroadcast( broadcastIntent );
			}
		}
		else if ( ACTION_EXPAND.equals( action ) )
		{
			// Builds an expanded copy of currentPlaylist from four string-array resources whose
			// ids come in the intent, passed on in the order files, titles, descriptions, track
			// types.
			setStatus( PlaylistStatus.EXPANDING );
			Playlist playlist = null;
			Playlist sourcePlaylist = currentPlaylist;
			if ( sourcePlaylist != null )
			{
				String playlistId = sourcePlaylist.id;
				// A missing id extra defaults to 0, which getStringArray cannot resolve, so all
				// four ids must be supplied.
				int filesResId = intent.getIntExtra( EXTRA_FILES_RESOURCE_ID, 0 );
				int titlesResId = intent.getIntExtra( EXTRA_TITLES_RESOURCE_ID, 0 );
				int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RESOURCE_ID, 0 );
				int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RESOURCE_ID, 0 );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals( filename )
					&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

				if ( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, sourcePlaylist.id );
					return;
				}
				else if ( sourcePlaylist != null )
				{
					Resources resources = getResources( );
					if ( resources != null )
					{
						// The expander is kept in a field so onStartCommand and onDestroy can
						// cancel it mid-expansion; the source's title, description, author and
						// image are copied onto it before expanding.
						expander = new Playlist.PlaylistExpander(
							sourcePlaylist.id, //
							sourcePlaylist.title
						);

						if ( expander != null )
						{
							String[] filenames = resources.getStringArray( filesResId );
							String[] titles = resources.getStringArray( titlesResId );
							String[] descriptions = resources.getStringArray( descriptionsResId );
							String[] trackTypes = resources.getStringArray( trackTypesResId );

							expander.title = sourcePlaylist.title;
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.image = sourcePlaylist.image;

							playlist = expander.expand(
								filenames,
								titles,
								descriptions,
								trackTypes
							).getPlaylist( );
						}
					}
				}

				// playlistId was taken before currentPlaylist is replaced, so error broadcasts
				// name the playlist the request started from.
				if ( expander != null && expander.isCancelled( ) )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				}
				else if ( playlist != null )
				{
					setStatus( PlaylistStatus.EXPANDED );

					// AudioService receives the source playlist, not the expanded result, and it
					// does so before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded( sourcePlaylist );

					if ( playlist != null )
					{
						// Broadcast event.
						Intent broadcastIntent = new Intent( );
						broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						currentPlaylist = playlist;
						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast( broadcastIntent );
					}

					// Saving follows the EXPANDED broadcast, so receivers get that event before
					// SAVING and then SAVED or an error.
					if ( saveAfterExpanding )
					{
						savePlaylist( playlist, filename );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			}
			else
			{
				// With no current playlist, expand fails, and the error broadcast carries neither
				// a filename nor an id.
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
			}
		}
		else if ( ACTION_SAVE.equals( action ) )
		{
			// Saves currentPlaylist; if none is set, savePlaylist reports ERROR_SAVING.
			setStatus( PlaylistStatus.SAVING );

			String filename = intent.getStringExtra( EXTRA_FILENAME );

			savePlaylist( currentPlaylist, filename );
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. This lets a cancel
	 * reach the work onHandleIntent is doing now instead of waiting behind it. The cancel intent
	 * is still passed to super and later reaches onHandleIntent, where no action branch matches
	 * it.
	 */
	@SuppressWarnings( { "NullableProblems" } )
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			String action = intent.getAction( );
			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;
				if ( loader != null )
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if ( expander != null )
				{
					expander.cancel( );
				}
				stopSelf( );
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * Static, so shared by every service instance and by the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy, on the main thread, read and change
	 * them while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private final static String PREFIX = "net.mivorio.dev260045.app551366.Radio155852.PlaylistManager.";
	private final static String PREFS_NAME = "net.mivorio.dev260045.app551366.Radio155852.PlaylistManager";
	private final static String EXTRA_PREFIX = "net.mivorio.dev260045.app551366.PlaylistManager.extra.";
	public final static String ACTION_LOAD = PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; the int product fits and then widens to long.
	 */
	public final static long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	public final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * Preference key under which setStatus stores the status name.
	 */
	private final static String KEY_STATUS = "STATUS";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
}
