/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending commands as service Intents and following progress through local broadcasts. The
 * playlist is built straight from resource arrays, or requested from Radio155845_PlaylistManager,
 * whose load and expand results arrive in PlaylistManagerReceiver and are merged with the
 * service's copy by syncPlaylist. onStart binds the audio service and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the UI tracks the service only
 * between those calls. Track details use two managed dialogs: id 3 shows progress while a
 * background task fetches metadata, then showTrackInfo fills the fields and opens id 2. Setting a
 * ringtone holds the chosen row in pendingRingtoneType and pendingRingtoneIndex across permission
 * prompts until the request ends.
 */
package net.mivorio.dev260045.app551366;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as both the row-click and context-menu
 * listener of PlaylistAdapter, which is why updatePlaylistView passes this three times when it
 * creates the adapter.
 */
public class Radio155845 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which still fits in an int before the widening
	 * to long. It is the maximum age of the saved playlist file passed to loadPlaylist from
	 * onCreate and onRestart.
	 */
	private static final long DAY_MS = 1000 * 60 * 60 * 24;

	/**
	 * -1 marks "not yet set"; onCreate fills it once from AppInfo.getAppNameResId, and both share
	 * handlers pass it to AppInfo.getAppName for their fallback text.
	 */
	private int accentColor = -1;

	/**
	 * Ringtone type code (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog or
	 * the system settings screen is open; -1 means no request is pending.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Playlist row that the pending ringtone request refers to; cleared to -1 together with
	 * pendingRingtoneType once the request is granted, refused or cancelled.
	 */
	private int pendingRingtoneIndex = -1;

	/**
	 * The activity's playlist; it can be swapped for the service's own instance in
	 * onServiceConnected, or for the manager's loaded copy in PlaylistManagerReceiver, so other
	 * code must not keep an old reference.
	 */
	private Playlist playlist;

	private LocalBroadcastManager broadcastManager;

	private ServiceConnection audioConnection;
	/**
	 * Set from the binder's serviceReference in onServiceConnected and cleared in onDestroy; every
	 * use checks it for null because the reference may yield nothing.
	 */
	private AudioService audioService;

	private ServiceConnection cacheConnection;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private Radio155845.CacheSyncTask cacheTask;
	private ArtworkLoader cacheBinding;

	/**
	 * These three receivers are non-null only between onStart and onStop; the null checks in
	 * onStart stop a second registration of the same kind.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" theme.
	 */
	private static ParentChecker themeChecker = new ParentChecker();

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Kept and reused by showToast, so a new message replaces the text of the one already on
	 * screen instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * ARGB colour with alpha 0xDF over white; applyToolbarColors replaces it with a theme or
	 * swatch colour and uses it to tint the controls.
	 */
	private int statusColor = 0xDFFFFFFF;
	private int toolbarTextColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Control views are looked up lazily and cached; trackTitleView and seekBar are nulled in
	 * onStop so that later calls find them again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * audioBound is set when the connection arrives and audioConnecting when binding starts;
	 * onStart binds only when both are false, which prevents a second bind while one is pending.
	 */
	private boolean audioBound = false;
	private boolean audioConnecting = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareItemEnabled = true;
	private boolean shareActionShown = true;
	/**
	 * Flipped on every tick of progressBlinker, so the elapsed time text is visible on one tick
	 * and hidden on the next.
	 */
	private boolean blinkState = false;

	private BlinkTimer progressBlinker;

	/**
	 * Created while the activity is being built, so runnables posted from task callbacks run on
	 * that thread, where dialogs may be changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Root view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its text
	 * views and scroll view.
	 */
	View trackInfoView;
	/**
	 * Scroll offset of the description, saved while dialog 2 is open and re-applied after layout
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Field values shown in dialog 2; they are written by fillTrackInfo, saved in
	 * onSaveInstanceState and read back in onCreate so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose details are being fetched; non-null means dialog 3 should run a fetch, and it is
	 * parcelled into the saved state so a recreated activity resumes the request.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The fetch task in flight; cancelled when dialog 3 is cancelled and in onDestroy, and cleared
	 * once results or a cancellation arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri that hasNewHtml compares against; volatile, so a read on any thread sees the latest
	 * written value. It is persisted under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Display rotation captured in onCreate; stays -1 when no default display is returned.
	 */
	private int lastRotation = -1;
	/**
	 * True when the track arrays need asynchronous expansion by the playlist manager instead of
	 * being built in place; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Track index requested by the launching intent, consumed once by onServiceConnected or
	 * updatePlaylistView and then reset to -1 so a reconnection does not replay it.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, present only when refreshNeeded; null before the menu is built or
	 * when the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was requested before the menu existed, so onCreateOptionsMenu
	 * can start it once the item is available; it is also saved across recreation.
	 */
	private boolean refreshProgressActive;
	private boolean refreshNeeded;
	/**
	 * Last text given to setTrackTitle, saved and restored so the title reappears before the
	 * service reconnects.
	 */
	private String statusText;
	/**
	 * True while dialog 2 is meant to be visible; onPrepareDialog fills it only then, and both
	 * dismiss paths clear it.
	 */
	boolean showingTrackInfo;
	private static boolean sharingAvailable = true;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Obtained first because onStart registers all three receivers on this manager and onStop
		// unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio155845_activity_title);

		// On connection the service is adopted, the controls refreshed and the blink resumed if
		// this playlist is paused; then the two playlists are reconciled and any pending auto-play
		// runs.
		audioConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				final ServiceBinder audioServiceBinder = (ServiceBinder)binder;
				audioService = (AudioService)audioServiceBinder.serviceReference.get();
				audioBound = true;
				updatePlaybackUi();

				// onStop stops the blink, so a paused track of this playlist needs it restarted
				// when the service comes back.
				if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startProgressBlink();
				}

				if (playlist != null && audioService != null)
				{
					// When the service already holds a non-empty playlist that isSame as ours, its
					// instance is adopted so that both sides share one current index and state;
					// when it holds none or an empty one, ours is handed to it.
					final Playlist serverPlaylist = audioService.getPlaylist();
					if (serverPlaylist != null && serverPlaylist.size() != 0)
					{
						if (playlist.isSame(serverPlaylist))
						{
							playlist = serverPlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(serverPlaylist);
							}
						}
					} else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}
					// An explicit index from the "AutoPlayTrack" extra takes precedence over
					// autoPlayPending; both are reset after use so a later reconnection does not
					// start playback again.
					if (autoPlayTrackIndex >= 0)
					{
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					} else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0)
			{
				audioBound = false;
			}
		};

		// When connected, the cache service is given its current file name and loadIfNotMissing is
		// called with this activity's cache file; on disconnect the bound flag and cacheBinding
		// are cleared.
		cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				final ServiceBinder cacheServiceBinder = (ServiceBinder)binder;
				audioCacheService = (AudioCacheService)cacheServiceBinder.serviceReference.get();
				cacheBound = true;
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadIfNotMissing("Radio155845_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0)
			{
				cacheBound = false;
				cacheBinding = null;
			}
		};

		// The stub is replaced by the radio controls layout; setInflatedId(-1) equals View.NO_ID,
		// so the inflated root keeps whatever id its own layout gives it instead of being renamed.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			final View controlsView = stub.inflate();
			if (controlsView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not cached and gets a listener only if the layout has
		// it; onClick then dispatches on the view id.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// No adapter is attached here; updatePlaylistView creates it once a playlist exists,
		// either below or after a manager broadcast.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Each run toggles the elapsed time between visible and invisible; startProgressBlink and
		// stopProgressBlink control the timer.
		progressBlinker = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
					blinkState = !blinkState;
				}
			}
		});

		if (accentColor == -1)
		{
			accentColor = AppInfo.getAppNameResId(this);
		}

		// Becomes true when the saved state holds a pending track-info item; together with
		// showingTrackInfo it forces a fresh playlist load below.
		boolean isDetail = false;

		// Every key read here is written by onSaveInstanceState; absent strings come back null and
		// absent booleans false.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
			{
				isDetail = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The intent is read only on a fresh start, because after recreation the saved state
		// applies and the auto-play request has already been consumed.
		final Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already loading or expanding, no new request is made; the activity
		// waits for its broadcast and only restores flags and the spinner.
		final boolean hasSavedPlaylist = Radio155845_PlaylistManager.isLoadingOrExpanding(this);
		if (!hasSavedPlaylist)
		{
			// Expandable arrays go through the manager with a one-day cache limit. Example: a
			// fresh start loads with maxAge 86,400,000; if a track-info request or dialog was
			// pending, maxAge 0 makes the manager treat any saved file as too old.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio155845_track_types, R.array.Radio155845_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				long maxCacheAgeMilliseconds = DAY_MS;
				if (isDetail || showingTrackInfo)
				{
					maxCacheAgeMilliseconds = 0;
				}
				loadPlaylist(maxCacheAgeMilliseconds);
			} else
			{
				// Non-expandable arrays are built synchronously: the files, titles, descriptions
				// and types arrays become the tracks, repeat starts OFF and shuffle follows the
				// stored preference, and the list is shown at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio155845/radio_playlist_551366_260045_155845";
				final Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio155845_track_files, R.array.Radio155845_track_titles, R.array.Radio155845_track_descriptions, R.array.Radio155845_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaybackMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				updatePlaylistView();
			}
		} else
		{
			// After recreation these flags came from the saved state, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio155845_track_types, R.array.Radio155845_track_files);
			}
			// If an expansion is still running, the spinner is restored; when the menu does not
			// exist yet, startRefreshProgress only records the request.
			if (Radio155845_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adContainer);

		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the colours from the toolbar theme attribute rather
		// than from a swatch.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: id 2 shows the track details and id 3 is the progress dialog shown
		// while they are fetched. Each is built once here and refreshed in onPrepareDialog on
		// every showDialog call.
		switch (id)
		{
			case 2:
			{
				final LayoutInflater factory = LayoutInflater.from(this);
				// Inflated without a parent and stored in trackInfoView so later code can find its
				// fields and scroll view.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both the OK button and cancelling clear showingTrackInfo, so a saved
							// state taken afterwards does not reopen the dialog.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).
					create();
			}
			case 3:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and removes dialog 3, so the next
				// showDialog(3) builds a fresh dialog and runs onPrepareDialog again; nothing
				// happens when no task is set.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// The fields are filled only while showingTrackInfo is true and the dialog view
				// exists.
				if (!showingTrackInfo || trackInfoView == null)
				{
					return;
				}
				final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A null or empty title shows the "track has no title" string instead of a
					// blank header.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Each section's heading, divider line and text change visibility together.
				// Example: trackInfoArtist "" sets all three artist views to GONE, so the section
				// takes no space; a non-empty value sets the text and shows all three.
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the pending layout pass, when the
						// description has a measured height to scroll into.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
			case 3:
			{
				// Dialog 3 starts the fetch from here. With no item set, the dialog is removed
				// through a posted runnable so removal happens after showDialog has finished
				// preparing it.
				final AudioItem audioItem = gettingTrackInfoItem;
				if (audioItem == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
					return;
				}
				// Live streams are fetched with StreamInfoTask unless their uri equals
				// lastBadHtml; in that case the dialog opens at once with empty metadata.
				if (audioItem.type.isLiveStream())
				{
					if (hasNewHtml(audioItem.uri))
					{
						gettingTrackInfoItem = audioItem;
						final StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(final TrackMetadata result)
							{
								showTrackInfo(audioItem, result);
							}

							public void onCancelled()
							{
								gettingTrackInfoItem = null;
								trackInfoTask = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						});
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, TrackMetadata.empty());
					return;
				}
				gettingTrackInfoItem = audioItem;
				// One listener serves both the asset and the remote path: results go to
				// showTrackInfo, cancellation clears the request state and removes dialog 3.
				final TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(final TrackMetadata result)
					{
						showTrackInfo(audioItem, result);
					}

					public void onCancelled()
					{
						gettingTrackInfoItem = null;
						trackInfoTask = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
						}
					}
				};
				// Asset tracks open their file descriptor from the APK assets. Example: folder
				// "radio" and uri "a.mp3" give "radio/a.mp3"; a null or empty folder uses "a.mp3"
				// alone. If openFd fails, the trace is printed and the dialog is removed.
				if (audioItem.isAsset())
				{
					final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					trackInfoTask = assetInfoTask;
					try
					{
						final String fileName = audioItem.uri;
						final String folder = playlist != null ? playlist.folder : null;
						final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
					} catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
						}
					}
					return;
				}
				// Any other track has its metadata read from its uri by MetadataFetchTask.
				final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
				trackInfoTask = metadataFetchTask;
				metadataFetchTask.execute(new String[]{audioItem.uri});
			}
		}
	}

	/**
	 * The share item is forced onto the toolbar with its icon when shareActionShown is set, and
	 * removed otherwise; the refresh item is kept only when refreshNeeded is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		int menuResId = R.menu.radio_list_options_menu;
		inflater.inflate(menuResId, menu);
		if (shareActionShown)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// A spinner requested before the menu existed is started now that the refresh item can
		// hold it.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive)
			{
				startRefreshProgress();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items that set handled return true without reaching super; the shuffle items leave it
		// false, so super.onOptionsItemSelected also sees them.
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// Before re-expanding, the visible row and current track are stored so
				// updatePlaylistView can scroll back to the same place.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			// The share text prefers the service's now-playing text (unless it is the "no track"
			// string) plus the item's url. Without a service track it describes the playlist's
			// current item, and if still empty it falls back to "listening to" with the app name.
			case R.id.share:
			{
				String fullStatus = "";
				if (audioService != null && audioService.hasTrack())
				{
					final String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null &&
						nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track)))
					{
						fullStatus = getString(R.string.listening_to, nowPlayingText);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl())
					{
						if (fullStatus.length() > 0)
						{
							fullStatus += " ";
						}
						fullStatus += audioItem.uri;
					}
				} else if (playlist != null)
				{
					final int playlistIndex = playlist.getCurrentIndex();
					if (playlistIndex != -1)
					{
						final AudioItem audioItem = playlist.getCurrentItem();
						fullStatus = describeItem(audioItem);
					}
				}
				if (fullStatus.length() == 0)
				{
					final String appName = AppInfo.getAppName(Radio155845.this, accentColor);
					fullStatus = getString(R.string.listening_to, appName);
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, fullStatus);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// Stop is requested from the service by its stop action; the item counts as handled
			// even when no service is bound.
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
		} else
		{
			return true;
		}
		return false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is attempted only when neither bound nor connecting; BIND_AUTO_CREATE creates
		// the service if it is not running, and the START intent carries the player type extra.
		if (!audioBound && !audioConnecting)
		{
			audioConnecting = true;
			final Intent intent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The receiver listens to five service actions: state, now-playing text, position, track
		// change and error.
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts; the
		// loaded and expanded ones bring a new playlist to adopt.
		if (playlistManagerReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155845.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app551366.Radio155845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app551366.Radio155845.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app551366.Radio155845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app551366.Radio155845.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls right away; it does nothing until audioService is set and holds
		// this playlist.
		updatePlaybackUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the first visible row and current track on every pause, so returning to the
		// screen scrolls back to the same row.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding; an expansion saves on its own because expandPlaylist sets
		// SAVE_AFTER_EXPANDING.
		if (playlistExpandable && !Radio155845_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are reset after unbinding, so the next onStart binds again.
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioConnecting = false;
		}

		// Receivers are unregistered and nulled so the stopped screen gets no updates and onStart
		// registers fresh ones.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Blinking and the one-second position updates are stopped while the screen is not
		// visible; onStart and onServiceConnected start them again.
		stopProgressBlink();
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(positionUpdater);
		}

		// Dropping these references makes setTrackTitle and updatePlaybackUi look the views up
		// again, and lets updatePlaybackUi reset the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated with a retained instance; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The values saved here mirror what onCreate restores, so dialog 2 and the refresh state
		// survive recreation.
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description's scroll offset is read only while dialog 2 is showing; otherwise the
		// last stored trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onDestroy()
	{
		// The fetch task is cancelled before the activity goes away, so its callbacks find no
		// pending request.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		final int vid = v.getId();
		if (vid == R.id.play)
		{
			// Play hands the current playlist to the service and sends the play action with the
			// playlist's current index, or 0 when there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (vid == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (vid == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (vid == R.id.prev)
		{
			// While the service holds this playlist, previous and next are sent to it; otherwise
			// only the local cursor moves and the rows are redrawn to show the new current track.
			if (isPlaylistPlaying())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else
			{
				if (playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (vid == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (vid == R.id.indicator_repeat)
		{
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast each time; a missing
			// playlist counts as OFF, so the first tap selects ONE_TRACK.
			final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		} else if (vid == R.id.indicator_shuffle)
		{
			// Shuffle toggles on the stored preference read by getPlaybackMode, not on the
			// playlist object.
			if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
	}

	/**
	 * Gives newList to the service, keeping its current track where possible. If the service
	 * playlist differs from the activity's but isSame as newList, the service's current item is
	 * looked up in newList, first by item and then by uri; if the service holds an unrelated
	 * playlist the method returns and the service keeps it. Example: the service is on a track at
	 * index 4 that sits at index 2 in newList, so newList's current index becomes 2.
	 */
	private static void syncPlaylist(final Radio155845 activity, Playlist newList)
	{
		if (activity.audioService != null && newList != null)
		{
			final Playlist serverPlaylist = activity.audioService.getPlaylist();
			if (serverPlaylist != null)
			{
				Playlist.prepare();
				if (!serverPlaylist.isEqualTo(activity.playlist))
				{
					if (serverPlaylist.isSame(newList))
					{
						int index = serverPlaylist.getCurrentIndex();
						// The service playlist's own index is kept only when the item at that
						// index is the one the service reports as current; otherwise the index is
						// searched for in newList.
						if (index == -1 || !AudioItem.areSame(serverPlaylist.getItem(index), activity.audioService.getCurrentItem()))
						{
							final AudioItem item = activity.audioService.getCurrentItem();
							if (item != null)
							{
								index = newList.indexOf(item);
								if (index == -1)
								{
									index = newList.indexOfUri(item.uri);
								}
							} else
							{
								index = -1;
							}
						}
						if (newList.isValidIndex(index))
						{
							newList.setCurrentIndex(index);
						}
					} else
					{
						return;
					}
				}
				// Copies the service's playback state into newList so rows show playing or paused
				// state before any state broadcast arrives.
				newList.playerState = activity.audioService.getState();
			}
			activity.audioService.setPlaylist(newList);
			activity.audioService.playerType = 3;
		}
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with what the service
	 * is playing. The radio field must be set before execute, because doInBackground reads it
	 * without a null check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio155845 radio;

		@Override
		protected Object doInBackground(Object... objects)
		{
			boolean changed = false;

			if (radio.playlist != null && radio.audioCacheService != null)
			{
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				// With a service, each cached record is first checked against its file: a
				// downloaded flag without a file, or with caching disabled, is cleared, and a
				// DOWNLOADED state with a file becomes cached or otherwise drops to NONE. Queued
				// items are then re-queued, and PLAYING or STREAMING records that are not the
				// current item are set to STOPPED.
				if (radio.audioService != null)
				{
					final boolean playingPlaylist = radio.playlist.isSame(radio.audioService.getPlaylist());
					// When another playlist is playing, an empty item is used, so no row of this
					// playlist matches as the playing one.
					final AudioItem playingAudioItem = playingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

					final int size = radio.playlist.size();
					for (int i = 0; i < size; i++)
					{
						// Cancellation is checked on each row, so cancel(true) from onStop ends
						// the loop early.
						if (isCancelled())
						{
							break;
						}
						final AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							final String url = item.uri;
							final boolean isPlayingItem = item.matches(playingAudioItem);

							if (radio.audioCacheService.contains(url))
							{
								final CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									if (!(cacheEnabled && isCached(radio, cacheItem.uri)))
									{
										radio.audioCacheService.setCached(url, false);
										changed = true;
									}
								} else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (cacheEnabled && isCached(radio, cacheItem.uri))
										{
											radio.audioCacheService.setCached(url, true);
										} else
										{
											radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								final CacheItem.CacheState state = cacheItem.state;
								if (downloadQueued && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										radio.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!playingPlaylist || !isPlayingItem))
								{
									radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The row the service is on gets STREAMING, PLAYING or PAUSED from the
							// service's state; a stopped service leaves its record unchanged.
							if (playingPlaylist && isPlayingItem)
							{
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
									{
										radio.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else
									{
										radio.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (radio.audioService.isPaused())
								{
									radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else
				{
					// Without a service only the file checks run, and continue skips rows whose
					// record already matches the disk so they do not count as changed.
					final int size = radio.playlist.size();
					for (int i = 0; i < size; i++)
					{
						if (isCancelled())
						{
							break;
						}
						final AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							final String url = item.uri;

							if (radio.audioCacheService.contains(url))
							{
								final CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									if (cacheEnabled && isCached(radio, cacheItem.uri))
									{
										continue;
									}
									radio.audioCacheService.setCached(url, false);
								} else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (cacheEnabled && isCached(radio, cacheItem.uri))
										{
											radio.audioCacheService.setCached(url, true);
										} else
										{
											radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
										}
									} else
									{
										continue;
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (radio.playlist != null)
			{
				final AudioCacheService cacheService = radio.audioCacheService;
			}

			// The result says whether any record changed; onPostExecute redraws the list only in
			// that case and only if the task was not cancelled.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			boolean changed;

			changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed && radio.playlistView != null)
			{
				final RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * True when the cache path for the uri names an existing file; a missing cache service or a
	 * null or empty uri gives false.
	 */
	private static boolean isCached(Radio155845 radio, final String fromUri)
	{
		if (radio.audioCacheService != null && fromUri != null && fromUri.length() > 0)
		{
			final String toDir = radio.audioCacheService.getCachePath(fromUri);
			final File file = new File(toDir);
			if (file.exists())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * swatchColor -1 takes the text colour of the toolbar theme (or keeps the current colour if
	 * the attribute is not set); any other value is used directly. toolbarTextColor is the theme's
	 * tint derived from that colour, and the play, pause and stop icons plus the title and time
	 * text are recoloured through fresh lookups.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			final int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				statusColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		} else
		{
			statusColor = swatchColor;
		}
		toolbarTextColor = statusColor;
		final int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeResId), statusColor);
		}

		final ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(statusColor);
		}
		final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(statusColor);
		}
		final ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The previous swatch colour, unless -1, becomes the background of the controls bar; the new
	 * colour then tints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int prevColor, int newColor)
	{
		if (prevColor != -1)
		{
			toolbarColor = prevColor;
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(newColor);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Request 50 comes back from the system write-settings screen opened by
			// requestWriteSettingsPermission; if writing is now allowed the pending ringtone
			// request resumes, otherwise it is dropped.
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1)
					{
						requestSetRingtone(pendingRingtoneType, pendingRingtoneIndex);
					}
				} else
				{
					pendingRingtoneType = -1;
					pendingRingtoneIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below API 23 (M) writing system settings needs no runtime grant, so this returns true; from
	 * M on it depends on Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the ringtone type, because requestSetRingtone passes it to
		// requestPermissions. Types 1, 2 and 3 map to service codes 1, 2 and 4, and the pending
		// request is cleared whatever the outcome.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingRingtoneIndex, 1);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingRingtoneIndex, 2);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingRingtoneIndex, 4);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRingtoneType = -1;
		pendingRingtoneIndex = -1;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio155845_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed here: an EXPANDED status expands again, a SAVED
		// status reloads with the one-day limit, and any other status changes nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Radio155845_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DAY_MS);
			}
		}
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml. Example: with lastBadHtml null,
	 * any non-null uri returns true; once lastBadHtml equals that uri, it returns false.
	 */
	private boolean hasNewHtml(String fromUri)
	{
		return fromUri != null && !fromUri.equals(lastBadHtml);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/*
		AudioCacheService notification receiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/*
		AudioService notification receiver
	*/
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored unless the service holds this activity's playlist, so
			// another screen's playback never changes these controls.
			final String action = intent.getAction();
			if (!isPlaylistPlaying())
			{
				return;
			}
			if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must hold the exact name of a PlaybackState constant; valueOf
				// throws for a missing or unknown name.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE"));
				intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
				switch (playbackState)
				{
					// Preparing shows the new title, switches to the pause button, stops blinking
					// and sets the progress to zero before audio starts.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopProgressBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopProgressBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startProgressBlink();
						break;
					}
					case Stopped:
					{
						// On stop the progress is reset and the title cleared to "" unless it
						// already shows the "no track" string.
						Radio155845.resetProgress(Radio155845.this);
						updatePlayPauseButtons(false);
						stopProgressBlink();
						final String noTrack = getString(R.string.no_track);
						if (statusText != null && !statusText.equals(noTrack))
						{
							setTrackTitle("");
						}
						break;
					}
				}
				// Rows are redrawn after each state change so the current row reflects the new
				// state.
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar is moved only if it has been looked up; the time text is updated in
				// both branches.
				if (seekBar != null)
				{
					final int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					Radio155845.this.setCurrentTimeText(TimeFormat.format(position));
				} else
				{
					final int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
					Radio155845.this.setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the "no track" string. A non-empty text arriving while the
				// service is stopped and a title is shown is turned into "" so a stale title does
				// not return after a stop.
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				} else
				{
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without a message leaves it
				// unchanged.
				final String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/*
		Playlist manager notification receiver
	*/
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app551366.Radio155845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service has no playlist or
				// holds the one being replaced, which tells whether the service should take the
				// new one.
				boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				// The repeat mode defaults to OFF when the REPEAT_MODE preference was never
				// written.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode playMode = getPlaybackMode();
				Playlist loadedPlaylist = Radio155845_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Repeat comes from the stored REPEAT_MODE and shuffle from getPlaybackMode,
					// whatever the saved file held.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playMode;
					Radio155845.syncPlaylist(Radio155845.this, playlist);
					updatePlaylistView();
					// A loaded playlist is saved again right away, so the modes just applied are
					// written to the file.
					savePlaylist();
					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startProgressBlink();
					}
				}
			} else if ("net.mivorio.dev260045.app551366.Radio155845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When nothing usable could be loaded, the list is rebuilt from the resource
				// arrays instead.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app551366.Radio155845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode playMode = getPlaybackMode();
				Playlist loadedPlaylist = Radio155845_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playMode;
					Radio155845.syncPlaylist(Radio155845.this, playlist);
					updatePlaylistView();
					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not the expanded playlist was available.
				stopRefreshProgress();
			} else if ("net.mivorio.dev260045.app551366.Radio155845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if ("net.mivorio.dev260045.app551366.Radio155845.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusString = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only an expansion
					// error changes the UI, by stopping the spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Context actions are encoded by menu group (6 info, 1 ringtone, 2 notification sound, 3
		// alarm sound, 4 share), with the row position as the item id; ringtone is offered only on
		// devices with telephony.
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareItemEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row position added in onCreateItemContextMenu, and the group id
		// chooses the action.
		final int position = item.getItemId();
		if (position != -1)
		{
			final int groupId = item.getGroupId();
			if (groupId == 6)
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Only the item is recorded here; showDialog(3) then triggers
						// onPrepareDialog, which starts the fetch for it.
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			}
			switch (groupId)
			{
				// Each sound type needs the write-settings grant first; without it the settings
				// screen is requested and the choice waits in the pending fields. A disabled
				// feature breaks out and still reaches the final return true.
				case 1:
				{
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestSetRingtone(1, position);
						} else
						{
							requestWriteSettingsPermission(1, position);
						}
						return true;
					}
					break;
				}
				case 2:
				{
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestSetRingtone(2, position);
						} else
						{
							requestWriteSettingsPermission(2, position);
						}
						return true;
					}
					break;
				}
				case 3:
				{
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestSetRingtone(3, position);
						} else
						{
							requestWriteSettingsPermission(3, position);
						}
						return true;
					}
					break;
				}
				// Shares a single row using describeItem, with the app-name fallback when the
				// description is empty.
				case 4:
				{
					if (shareItemEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String nowPlayingText = describeItem(audioItem);
								if (nowPlayingText.length() == 0)
								{
									final String appName = AppInfo.getAppName(Radio155845.this, accentColor);
									nowPlayingText = getString(R.string.listening_to, appName);
								}
								final Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
								startActivity(shareIntent);
								return true;
							} else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				// Download-then-play: the PLAY intent for this row, plus a nested load intent for
				// the manager, is wrapped in a PendingIntent handed to the cache service. Fresh
				// request codes from RequestCodes.next keep each PendingIntent distinct, since
				// equal intents with equal codes would share one.
				case 11:
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							final int requestCode = RequestCodes.next();
							final Playlist pl = playlist;
							final String title = audioItem.title;
							final Intent the_intent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this, AudioService.class);
							the_intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", position);
							the_intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
							if (pl != null)
							{
								the_intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", pl.id);
							}
							the_intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX", Radio155845_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								the_intent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", title);
							}
							final Intent intent = Radio155845_PlaylistManager.createLoadIntent(this, "Radio155845_playlist.json");
							the_intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));
							final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, the_intent, 0);
							if (pendingIntent != null)
							{
								// A bound cache service receives the download directly; otherwise
								// AudioCacheService is started with the DOWNLOAD action and the
								// same autoplay PendingIntent.
								if (audioCacheService != null)
								{
									audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
								} else
								{
									final Intent cacheIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
									cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Queues a download without autoplay, directly or through a DOWNLOAD intent when
				// the cache service is not bound; live streams and non-downloadable items are
				// skipped.
				case 12:
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService == null)
							{
								final Intent cacheIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else
							{
								audioCacheService.queueDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15:
				{
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds.
				case 16:
				{
					if (audioService != null && playlist != null &&
						playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null &&
						playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				// Resets a row's progress to zero; for the row the service is playing, playback is
				// also stopped first. The rows are redrawn only if something changed.
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean updated = false;
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							updated = true;
						} else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
							updated = true;
						}
						if (updated)
						{
							final RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the row's cached file, directly on a bound cache service or through a
				// DELETE intent otherwise.
				case 19:
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService == null)
							{
								final Intent deleteIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							} else
							{
								audioCacheService.delete(audioItem.uri);
							}
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Static helper that finds the seek bar if not cached, sets it to zero and shows "0:00".
	 */
	private static void resetProgress(Radio155845 activity)
	{
		if (activity.seekBar == null)
		{
			activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null)
		{
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTimeText("0:00");
	}

	private void stopProgressBlink()
	{
		// The time text is made visible again because the blink may have stopped on its hidden
		// phase.
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startProgressBlink()
	{
		if (progressBlinker != null)
		{
			progressBlinker.start();
		}
	}

	/**
	 * A real metadata result (anything other than the TrackMetadata.empty() instance) appends the
	 * song title and builds status, listener, peak, max and bitrate lines. Example: item "Jazz"
	 * with song "Tune" gives "Jazz", two line separators, then "Tune"; an empty song title leaves
	 * just "Jazz".
	 */
	private static void fillTrackInfo(Radio155845 activity, AudioItem item, TrackMetadata metaData)
	{
		final String prettyData;

		if (metaData != null && metaData != TrackMetadata.empty())
		{
			final String p = System.getProperty("line.separator");
			activity.trackInfoTitle = metaData.getSongTitle().length() > 0 ? item.title + p + p + metaData.getSongTitle() : item.title;
			prettyData = activity.getString(
				metaData.streamStatus != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + p +
				activity.getString(
					R.string.metadata_current_listeners,
					metaData.currentListeners,
					metaData.uniqueListeners) + p +
				activity.getString(
					R.string.metadata_peak_listeners,
					metaData.peakListeners) + p +
				activity.getString(
					R.string.metadata_max_listeners,
					metaData.maxListeners) + p +
				activity.getString(
					R.string.metadata_bitrate,
					metaData.bitrate);
		} else
		{
			activity.trackInfoTitle = item.title;
			prettyData = "";
		}
		activity.trackInfoShoutcast = prettyData;
		// Artist, album and year are set to "" so onPrepareDialog hides those sections; the
		// description comes from the playlist item.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}

	/**
	 * Sets the playlist index, then needs both an adapter row and a service to play. Clearing
	 * trackTitleView makes the next updatePlaybackUi rewrite the title; if not yet bound, the same
	 * play intent is used to bind.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		final AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			trackTitleView = null;
			if (!audioBound)
			{
				audioConnecting = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * The playlist travels through the static setCurrentPlaylist, not the intent; only the file
	 * name is sent as an extra.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155845.PlaylistManager.action.SAVE", null, this, Radio155845_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155845_playlist.json");
		Radio155845_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The load result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; on the latter the
	 * receiver calls expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		final Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155845.PlaylistManager.action.LOAD", null, this, Radio155845_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155845_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The manager is seeded with an expander playlist carrying path, id, shuffle preference and
	 * repeat OFF, plus the ids of the four resource arrays; SAVE_AFTER_EXPANDING asks it to write
	 * the file afterwards, and the spinner runs until PLAYLIST_EXPANDED or an expand error.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155845.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio155845_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio155845/radio_playlist_551366_260045_155845";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio155845_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio155845_track_files);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio155845_track_titles);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio155845_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio155845_track_types);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155845_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	private void updatePlaylistView()
	{
		if (playlistView == null)
		{
			return;
		}
		// The adapter is created on first use and gets the new playlist on later calls, so the
		// RecyclerView keeps one adapter.
		if (playlistView.getAdapter() == null)//create the list
		{
			playlistView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio155845));
		} else//reset the data in the list
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the row stored by savePlaylistState; 0 when nothing was stored.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			// Auto-play starts only when the service is stopped, or paused on another playlist, so
			// a pause on this playlist is not overridden; the request is consumed either way.
			if (autoPlayTrackIndex >= 0)
			{
				boolean thisPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !thisPlaylist)
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending)
			{
				boolean thisPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !thisPlaylist)
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Acts only while the service holds this playlist. The title is rewritten only when
	 * trackTitleView is null, a position of -1 shows "0:00", and while playing the updater is
	 * removed and re-posted at 1000 ms so only one is queued.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormat.format(position));
					} else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						if (currentTimeView != null)
						{
							currentTimeView.removeCallbacks(positionUpdater);
							currentTimeView.postDelayed(positionUpdater, 1000);
						}
					}
				}
			} else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Runs about once a second while playing: it reads the position, updates the seek bar if
	 * present and the time text, and re-posts itself on whichever of those views exists until
	 * playback stops.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormat.format(position));
					} else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service holds this
	 * playlist.
	 */
	private void updatePlayPauseButtons(final boolean playing)
	{
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, then commits REPEAT_MODE
	 * synchronously so PlaylistManagerReceiver reads it when a playlist arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String explanation)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (explanation != null && explanation.length() > 0)
		{
			showToast(explanation);
		}
	}

	/**
	 * Shuffle is set on both the local and the service playlist objects, which can be different
	 * instances, and PLAYLIST_MODE is committed for getPlaybackMode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String explanation)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		final Playlist serverPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (serverPlaylist != null)
		{
			serverPlaylist.shuffleMode = mode;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (explanation != null && explanation.length() > 0)
		{
			showToast(explanation);
		}
	}

	/**
	 * Private preference file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
	 * per-activity preferences used for list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order of precedence: stored PLAYLIST_MODE, then the playlist's mode, then the service's,
	 * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaybackMode()
	{
		Playlist.ShuffleMode playbackMode = null;
		final String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (savedMode != null)
		{
			playbackMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (playbackMode == null)
		{
			if (playlist != null)
			{
				playbackMode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				playbackMode = audioService.getShuffleMode();
			} else
			{
				playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playbackMode;
	}

	private void setCurrentTimeText(final String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the title is saved and restored.
	 */
	private void setTrackTitle(final String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is (NO_POSITION is -1), and when a
	 * playlist exists its player state name and current index.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * With the menu item present its action view becomes a ProgressBar; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			refreshProgressActive = false;
		} else
		{
			refreshProgressActive = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		refreshProgressActive = false;
	}

	/**
	 * The same click listener is set on both buttons; callers tell them apart by the which
	 * argument.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Records the request first so the permission callbacks know which row and type to use.
	 * Without the storage permission it shows a rationale or asks directly, with the ringtone type
	 * as request code; with it, types 1, 2 and 3 go to the service as 1, 2 and 4 and the pending
	 * fields are cleared.
	 */
	private void requestSetRingtone(final int ringtoneType, final int ringtoneIndex)
	{
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		pendingRingtoneType = ringtoneType;
		pendingRingtoneIndex = ringtoneIndex;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio155845.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							}
							case Dialog.BUTTON_NEGATIVE:
							default:
							{
								pendingRingtoneType = -1;
								pendingRingtoneIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dlg)
					{
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
					}
				});
			} else
			{
				ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneType);
			}
		} else
		{
			switch (ringtoneType)
			{
				case 1:
				{
					startSetRingtoneService(ringtoneIndex, 1);
					break;
				}
				case 2:
				{
					startSetRingtoneService(ringtoneIndex, 2);
					break;
				}
				case 3:
				{
					startSetRingtoneService(ringtoneIndex, 4);
					break;
				}
			}
			pendingRingtoneType = -1;
			pendingRingtoneIndex = -1;
		}
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this app's package with
	 * request 50; onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int ringtoneIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingRingtoneIndex = ringtoneIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
					{
						final Intent intent1 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent1.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
						startActivityForResult(intent1, 50);
						break;
					}
					case Dialog.BUTTON_NEGATIVE:
					default:
					{
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dlg)
			{
				pendingRingtoneType = -1;
				pendingRingtoneIndex = -1;
			}
		});
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as
	 * telephony present.
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		String activityType = "Radio";
		return activityType.toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(final int ringtoneType)
	{
		int resId;
		// Takes the service's type codes (1, 2, 4), not the menu's 1 to 3; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case 1:
			{
				resId = R.string.ringtone;
				break;
			}
			case 2:
			{
				resId = R.string.notification_sound;
				break;
			}
			case 4:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resId);
	}

	/**
	 * Requires mounted external storage, a playlist and a valid row; live streams cannot be set,
	 * and type 1 needs telephony. The item, folder and type are sent to SetRingtoneService, and
	 * its results come back to SetRingtoneReceiver.
	 */
	private void startSetRingtoneService(final int itemIndex, final int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				final AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String errorMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(Radio155845.this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			String errorMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The request state is cleared at once, so a cancel arriving later finds nothing to cancel.
	 * The dialog work is posted to the handler: the progress dialog is removed, the fields filled,
	 * the scroll reset, and dialog 2 opened, which runs onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(Radio155845.this, item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	void clearTrackInfoState()
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog()
	{
	}

	/**
	 * True when the service's playlist isSame as this activity's; it says which playlist the
	 * service holds, not whether audio is playing.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Builds "title (album, artist, year) uri", leaving out empty parts. Example: title "Morning",
	 * album empty, artist "Band", year "1999" gives "Morning (Band, 1999)", then a space and the
	 * uri when hasUrl is true. Without a title the uri alone is used, and the result is always
	 * wrapped in the "listening to" string.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String fullStatus = "";
		if (audioItem != null)
		{
			final String baseTitle = audioItem.title;
			String title = baseTitle;
			if (title != null && title.length() > 0)
			{
				final String performer = audioItem.album;
				final String composer = audioItem.artist;
				final String copyright = audioItem.year;
				final boolean hasPerformer = performer != null && performer.length() > 0;
				final boolean hasComposer = composer != null && composer.length() > 0;
				final boolean hasCopyright = copyright != null && copyright.length() > 0;
				if (hasPerformer || hasComposer || hasCopyright)
				{
					title += " (";
					if (hasPerformer)
					{
						title += performer;
						if (hasComposer)
						{
							title += ", " + composer;
						}
						if (hasCopyright)
						{
							title += ", " + copyright;
						}
					} else
					{
						if (hasComposer)
						{
							title += composer;
							if (hasCopyright)
							{
								title += ", " + copyright;
							}
						} else
						{
							if (hasCopyright)
							{
								title += copyright;
							}
						}
					}
					title += ")";
				}
				if (audioItem.hasUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += audioItem.uri;
				}
			} else
			{
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					title = audioItem.uri;
				} else
				{
					title = "";
				}
			}
			fullStatus = title;
		}
		return getString(R.string.listening_to, fullStatus);
	}

	/**
	 * Null or empty messages show nothing; otherwise the single toast is created once and its text
	 * replaced on each call.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
}
