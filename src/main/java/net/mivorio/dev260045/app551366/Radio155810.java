/*
 * Drives a radio-style playlist screen: it builds or loads the track list, shows it in a
 * RecyclerView, and sends play, pause, stop, skip, shuffle and repeat actions to a bound
 * AudioService as intents. Playlist loading, expanding and saving go through
 * Radio155810_PlaylistManager. Its results come back as local broadcasts that replace the shared
 * playlist field and re-attach it to the service, while AudioServiceReceiver updates the title,
 * elapsed time and buttons. The service is bound in onStart and unbound in onStop, and the
 * broadcast receivers are registered and unregistered in the same pair. Row context menus lead to
 * track info dialogs filled by background tasks, to downloads through AudioCacheService, and to
 * ringtone setting gated by write-settings and storage permission checks.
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
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Listens to its own control buttons, to playlist row clicks and to row context menus. The
 * playlist field is the state most methods share, and isPlaylistActive decides whether service
 * events belong to this screen.
 */
public class Radio155810 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	//region *** constants ***

	private static final String PLAYLIST_FILENAME = "Radio155810_playlist.json";
	/**
	 * Cache file name passed to the cache service when it connects; PLAYLIST_FILENAME above goes
	 * with every playlist manager load, save and expand request.
	 */
	private static final String CACHE_FILENAME = "Radio155810_cache.dat";

	// dialog ids
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; PROGRESS_DIALOG
	 * runs the metadata lookup and TRACK_INFO_DIALOG shows its result.
	 */
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate;
	 * a value under BUNDLE_GETTING_TRACK_INFO on restore means a lookup was under way.
	 */
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";

	/**
	 * Keys for the refresh and status state; only the stored strings matter to the bundle, and
	 * they differ from the constant names.
	 */
	private static final String BUNDLE_REFRESHING = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
	private static final String BUNDLE_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_SUBTITLE = "StatusText";

	//endregion

   //region *** static parent checking ***
   private static ParentChecker parentChecker = new ParentChecker();

   /**
    * The reachability check uses one static ParentChecker shared by every instance of this
    * activity.
    */
   @Override
   protected boolean isParentReachable(){
      return parentChecker.isReachable(this, "material");
   }
   //endregion

	String trackInfoTitle;
	/**
	 * Track info dialog contents: set by applyTrackMetadata, saved across recreation in the bundle
	 * and read by onPrepareDialog, where an empty or null field hides its section.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view; saved only while the dialog shows and
	 * reset to 0 whenever new metadata arrives.
	 */
	int trackInfoScrollY;

	/**
	 * Last text passed to setTrackTitle, kept so it survives recreation and so the Stopped
	 * handling can tell whether the title still shows the no-track string.
	 */
	private String statusText;
	/**
	 * Set when a refresh should animate but the menu item does not exist yet; onCreateOptionsMenu
	 * then starts the spinner.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it only for an expandable
	 * playlist.
	 */
	private boolean needRefresh;
	/**
	 * True when the manager service builds the playlist from resource arrays instead of onCreate
	 * building it directly; it gates loading, saving and refreshing.
	 */
	private boolean playlistExpandable;

	/**
	 * -1 until onCreate resolves the app name resource, which share text falls back on.
	 */
	int appNameRes = -1;

	/**
	 * Ringtone request kept across the settings screen and permission dialogs; -1 in both means no
	 * request. The type is 1 for ringtone, 2 for notification and 3 for alarm, matching the
	 * context-menu groups and the permission request codes.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Color filter for the control icons and text; applyToolbarTheme replaces it from the theme or
	 * the swatch.
	 */
	private int iconTint = 0xDFFFFFFF;
	private int toolbarTint = 0xDFFFFFFF;
	private int swatchColor;
	/**
	 * serviceBound is set on connect. bindingPending blocks a second bindService before the first
	 * connection arrives, and only the unbind in onStop clears it.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean bindingPending = false;
	/**
	 * Flags that decide which context-menu entries exist and whether their actions run; with these
	 * initial values only sharing is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareTrackEnabled = true;
	private boolean shareMenuEnabled = true;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Playlist playlist;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	private TextView timeView;
	private TextView titleView;
	private View trackInfoView;
	private boolean blinkVisible = false;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Handler created on the thread that builds the activity; task callbacks post through it so
	 * dialog changes run on that thread.
	 */
	private final Handler handler = new Handler();

	// TASKS
	private CacheSyncTask cacheTask;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or onDestroy can stop
	 * it; cleared when results arrive.
	 */
	TrackInfoTask infoTask;

	// STATE
	private boolean retainingInstance;
	/**
	 * pendingAutoPlay asks for track 0 once both service and playlist exist. autoPlayTrack comes
	 * from the AutoPlayTrack intent extra, names a specific track and takes priority. Both are
	 * cleared after use.
	 */
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Item whose metadata is being fetched. Non-null means the progress dialog should run a
	 * lookup, and it is saved so that a recreated activity resumes that lookup.
	 */
	AudioItem pendingItem;

	/**
	 * Connection for the AudioService binding; on connect it reconciles this activity's playlist
	 * with the service's before any auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service, and audioService may still end up
			// null, so later uses check it.
			audioService = (AudioService) ((ServiceBinder) binder).ref.get();
			serviceBound = true;
			// The UI is refreshed first so the controls reflect what the service was already doing
			// before the playlist is touched.
			updatePlaybackUi();
			if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Three outcomes. If the service has no tracks, it takes this playlist. If it holds an
			// equivalent playlist, the activity adopts the service's instance so both work on one
			// object. If it holds a different one, neither side changes.
			if (playlist != null && audioService != null) {
				Playlist other = audioService.getPlaylist();
				if (other == null || other.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 3 is the same value sent as the PLAYER_TYPE extra in the intents
					// this activity builds.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.sameAs(other)) {
					playlist = other;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(other);
					}
				}
				// Auto-play runs either here or in refreshTrackList, whichever first sees both a
				// playlist and a service; each path clears the request so the track starts once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is reset; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is given its data file name and asked to load CACHE_FILENAME;
	 * on disconnect pendingLoader is also dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).ref.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfNotMissing(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	// toggles the elapsed time while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the elapsed-time view between visible and invisible; stopBlinking
			// forces it back to visible.
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Position poller that reschedules itself. Each run shows the service position and posts
	 * itself again one second later only while the service reports playing, so it ends by itself
	 * on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The repost goes through whichever view exists; updatePlaybackUi removes
						// pending runs from timeView before it posts a new one.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormat.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	//region *** additional overrides ***

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A backgroundColor of -1 means no swatch, so the control bar keeps its color. The tint is
	 * applied in every case, and -1 there makes applyToolbarTheme fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {

		if (backgroundColor != -1) {
			swatchColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarTheme(tintColor);
	}

	//endregion

	//region *** lifecycle ***

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio155810_activity_title);

		// The control bar starts as a ViewStub under R.id.music_controls and is inflated with the
		// radio controls layout; NO_ID keeps the inflated root from being given a new id. If
		// inflation yields null, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up once and cached; updatePlayPauseButtons reuses the same fields.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// LIST
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if list size is fixed
		recyclerView.setHasFixedSize(true);

		// list view works in linear mode
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			// app name resource used when sharing
			appNameRes = AppInfo.getAppNameResId(this);
		}

		// Set when the restored bundle holds a pending lookup item, so the playlist load below
		// passes a max age of 0.
		boolean needShowTrackInfo = false;
		// Restore widget state
		if (savedInstanceState != null) {

			// The restore mirrors onSaveInstanceState key for key, and the title view is updated
			// at once from the saved status text.
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
			pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				needShowTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(BUNDLE_SUBTITLE);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(BUNDLE_REFRESHING);
			needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_EXPANDABLE);
		}

		// Check for intent extras
		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a recreation does not replay the
		// auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// Expand playlist
		if (!Radio155810_PlaylistManager.isLoadingOrExpanding(this)) {

			// When the manager is idle, an expandable playlist is loaded from the saved file by
			// the manager service and its result arrives through PlaylistManagerReceiver.
			// Otherwise the playlist is built here from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio155810_track_types,
					R.array.Radio155810_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// The max age is one day normally, but 0 when a track info dialog is showing or
				// pending.
				long maxAge = (!showingTrackInfo && !needShowTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio155810/radio_playlist_551366_260045_155810";
				Playlist.PlaylistExpander expanded = expander.fromResources(this,
						R.array.Radio155810_track_files,
						R.array.Radio155810_track_titles,
						R.array.Radio155810_track_descriptions,
						R.array.Radio155810_track_types);
				// The id is the class name, the same id that expandPlaylist sets on the playlist
				// it publishes.
				expanded.source = Playlist.PlaylistSource.AUTOMATIC;
				expanded.shuffleMode = getPlaylistMode();
				expanded.repeatMode = Playlist.RepeatMode.OFF;
				expanded.id = getClass().getName();
				playlist = expanded.build();
				refreshTrackList();
			}

		} else {

			// When the manager is already busy, only the flags are set, and only on a fresh start,
			// because a restored bundle already holds them; the spinner shows if an expand is
			// running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio155810_track_types,
						R.array.Radio155810_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio155810_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Check for ad feature
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The ad container is filled at creation; onDelayedAdLoad fills it again later.
		AdManager.loadAd(this, adLayout);

		// Remember the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means the tint comes from the toolbar theme until a swatch arrives.
		applyToolbarTheme(-1);
	}

	/**
	 * With tintColor -1 the icon tint comes from the toolbar theme's text color; otherwise the
	 * given color is used. toolbarTint is then derived from the theme, and the play, pause and
	 * stop icons and the title and time text are tinted. If the theme attribute does not resolve,
	 * the current iconTint stays.
	 */
	private void applyToolbarTheme(int tintColor) {

		if (tintColor == -1) {
			// use the toolbar theme's color
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context textContext = ThemeUtils.createThemedContext(this, themeId);
				iconTint = ThemeUtils.getTextColor(textContext);
			}
		} else {
			iconTint = tintColor;
		}

		// toolbarTint defaults to iconTint and is replaced only when the theme resolves.
		toolbarTint = iconTint;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context textContext = ThemeUtils.createThemedContext(this, themeId);
			toolbarTint = ThemeUtils.getTintColor(textContext, iconTint);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		TextView status = (TextView) findViewById(R.id.track_title);
		if (status != null) {
			status.setTextColor(iconTint);
		}

		TextView timeRemaining = (TextView) findViewById(R.id.time_current);
		if (timeRemaining != null) {
			timeRemaining.setTextColor(iconTint);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Bind to the audio player
		playerMode = PodcastPreferences.getPlayerType(this);
		// Binding is skipped while connected or while an earlier bind is still pending, so
		// repeated onStart calls do not stack connections; BIND_AUTO_CREATE creates the service if
		// needed.
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent bindIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Hook up the audio service status receiver
		if (audioReceiver == null) {

			// Define actions received from our audio service
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Each receiver is created and registered only when its field is null. onStop
			// unregisters it and sets the field back to null, so each start and stop pair
			// registers it once.
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Hook up the ringtone service status receiver
		if (ringtoneReceiver == null) {

			// Define actions received from our ringtone service
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Hook up the playlist service status receiver
		if (playlistReceiver == null) {

			// Define actions received from our playlist service
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155810.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app551366.Radio155810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app551366.Radio155810.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app551366.Radio155810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app551366.Radio155810.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refresh the playback controls
		updatePlaybackUi();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdManager.refresh();

			// Back from the stopped state, an expandable playlist is refreshed according to the
			// manager's last status: EXPANDED expands again from resources, SAVED reloads the file
			// with a one-day max age, and other states do nothing.
			PlaylistStatus status = Radio155810_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that a configuration change is retaining the instance; onPause clears the flag
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The pending item is stored only while a lookup runs, so its presence on restore restarts
		// the lookup.
		if (pendingItem != null) {
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read from the live view only while the dialog shows; otherwise
		// the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(BUNDLE_REFRESHING, refreshInProgress);
		outState.putBoolean(BUNDLE_NEED_REFRESH, needRefresh);
		outState.putBoolean(BUNDLE_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_SUBTITLE, statusText);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop, except while the manager is saving or expanding.
		if (playlistExpandable && !Radio155810_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A running cache sync is cancelled; its loops check isCancelled between tracks.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from service
		if (serviceBound) {
			// Unbinding also clears bindingPending, so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindingPending = false;
		}

		// Unhook service status receiver handlers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Blinking and the progress loop stop with the screen. The cached titleView and seekBar
		// are dropped so they are looked up again, which also makes updatePlaybackUi reload the
		// title.
		stopBlinking();
		if (timeView != null) {
			timeView.removeCallbacks(progressUpdater);
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A running lookup task is cancelled before the service reference is released.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	//endregion

	//region *** services ***

	private boolean canWriteSettings() {

		// Before API 23 no runtime grant is needed to write system settings, so the answer stays
		// true; from API 23 on, Settings.System.canWrite decides.
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void requestWriteSettingsPermission(int requestType, int index) {

		// The request is remembered before the dialog so it can resume in onActivityResult after
		// the settings screen returns.
		pendingRequestType = requestType;
		pendingItemIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:

								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
								// Request code 50 is the one onActivityResult checks for.
								startActivityForResult(intent, 50);
								break;

							// Any button other than OK falls through to the negative case and
							// clears the pending request.
							default:


							case DialogInterface.BUTTON_NEGATIVE:

								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// returning from the write settings screen
		if (requestCode == 50) {

			// The grant is checked again instead of trusting resultCode. With a grant and a
			// pending request the flow goes on to the storage permission step; otherwise the
			// request is dropped.
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					checkStoragePermission(pendingRequestType, pendingItemIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//endregion

	//region *** player:actions ***

	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();
			// Play attaches this playlist to the service and starts it at the playlist's current
			// index, or at 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					// Attach the playlist to the player
					audioService.setPlaylist(playlist);

					// Ensure correct player mode set
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.currentIndex() : 0;
					playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
					playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service only when it holds this playlist. Otherwise they
				// move the local current index and redraw the list, so a later Play starts from
				// there.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
				// mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row as listIndex, using 0 when the layout manager reports -1,
	 * plus the playlist's player state and current index, in this activity's private preferences;
	 * refreshTrackList scrolls back to listIndex. Nothing is written without a layout manager.
	 */
	private void savePlaybackState(){

		int position = 0;
		if (layoutManager != null) {

			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					// commit writes synchronously, so the values are stored before the caller
					// continues.
					editor.commit();
				}
			}
		}
	}

	//endregion

	//region *** options menu ***

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is enabled the share item is pinned to the action bar; otherwise it is
		// removed.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when a refresh is possible. Keeping its reference lets
		// startRefreshAnimation place a spinner in it, and a refresh requested before the menu
		// existed starts animating now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		switch (item.getItemId()) {

			// Refresh saves the scroll and playback state first, then expands again from
			// resources; the spinner stops when PlaylistManagerReceiver sees the expand result or
			// an expand error.
			case R.id.refresh:

				savePlaybackState();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// The share text prefers the service: the listening_to line with its title, unless
			// that is the no-track string, then the item URL after a space. Without a service
			// track it describes the playlist's current item, and with nothing at all it names the
			// app.
			case R.id.share:

				String trackInfo = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasUrl()) {
						if (trackInfo.length() > 0) {
							trackInfo = trackInfo + " ";
						}
						trackInfo += item2.url;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {

					trackInfo = describeTrack(playlist.getCurrentItem());
				}

				if (trackInfo.length() == 0) {
					// nothing to describe, share the app name
					trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(share);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:

				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Shuffle items apply the mode and still pass the item on to the superclass; repeat
			// items pass it on only when there is no playlist to change.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			default:

				handled = false;
				break;
		}
		// Unhandled items go to the superclass, and its answer becomes the return value.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	//endregion

	//region *** context menu ***

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist index given to menu.add in onCreateItemContextMenu, and the
		// group id names the action; an id of -1 goes straight to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		switch (item.getGroupId()) {

			// Track info shows the progress dialog, and onPrepareDialog then starts the lookup for
			// pendingItem.
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.get(index);
					if (audioItem != null) {
						audioItem.stream.isLive();
						pendingItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;

			// Ringtone, notification and alarm share one flow: with write-settings access go to
			// the storage check, otherwise ask for that access first. The group number becomes the
			// request type.
			case 1: // ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2: // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3: // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			// Sharing falls back to naming the app when describeTrack returns an empty string.
			case 4: // share track
				if (shareTrackEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.get(index);
						if (audioItem != null) {
							String trackInfo = describeTrack(audioItem);
							String text = trackInfo.length() == 0
									? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes))
									: trackInfo;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Groups 14 and 15 both play the row at once.
			case 14:
			case 15: // play now
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service holds this playlist and the row is its
			// current track; in any other case nothing happens.
			case 16: // pause
				boolean trackIsCurrent = audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
				if (trackIsCurrent) {
					// the specified track is the current track so we can pause now
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17: // stop
				trackIsCurrent = audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
				if (trackIsCurrent) {
					// the specified track is the current track so we can stop now
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Restart on the current track stops playback and resets that track's cache size to 0.
			// For any other track only the cache size is reset, and only when the cache service is
			// bound. The list then redraws to show the cache state.
			case 18: // restart
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						// the specified track is the current track so we can restart now
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setCacheSize(playlist.getUrl(index), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setCacheSize(playlist.getUrl(index), 0);
						refresh = true;
					}
					if (refresh) {
						// refresh to show the current state of the cache items
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Download needs a downloadable, non-live item. A bound cache service is called
			// directly; otherwise the cache service is started with a DOWNLOAD intent and autoplay
			// off.
			case 12: // download

				if (playlist != null) {
					AudioItem audioItem = playlist.get(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.url);
						} else {
							// Setup and start our cache service
							intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.url);
							intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Delete follows the same pattern: a direct call when the cache service is bound, a
			// DELETE intent otherwise.
			case 19: // delete cached file

				if (playlist != null) {
					AudioItem audioItem = playlist.get(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.url);
						} else {
							// Setup and start our cache service
							intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;

			// pendingAutoStart is a PLAY request for AudioService carrying the track index, player
			// type, playlist id, manager action prefix and title. It also carries a nested pending
			// intent for a playlist manager load of PLAYLIST_FILENAME, and it goes to the cache
			// service with the download request.
			case 11: // download and play

				if (playlist != null) {
					AudioItem audioItem = playlist.get(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
						// the pending intent chain starts the player once the file is downloaded
						int audioServiceTriggerCode = RequestCodes.next();
						Playlist alternate = playlist;
						String trackTitle = audioItem.title;
						Intent intAutoStart = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this, AudioService.class);
						intAutoStart.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
						intAutoStart.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
						if (alternate != null) {
							intAutoStart.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", alternate.id);
						}
						intAutoStart.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX", Radio155810_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intAutoStart.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", trackTitle);
						}

						Intent pmLoadIntent = Radio155810_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
						intAutoStart.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), pmLoadIntent, 0));
						PendingIntent pendingAutoStart = PendingIntent.getService(this, audioServiceTriggerCode, intAutoStart, 0);
						// A null PendingIntent ends the action with a toast; returning true still
						// marks the menu item as handled.
						if (pendingAutoStart == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.url, false, true, pendingAutoStart);
						} else {
							// Setup and start our cache service
							intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.url);
							intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
							intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", pendingAutoStart);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Cancelling needs a bound cache service; without one nothing happens.
			case 13: // cancel download

				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.get(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			default:

				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a null
	 * manager counts as telephony being present.
	 */
	private boolean hasTelephony() {

		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Builds the row menu only for a valid index. Every entry uses the index as its item id and
	 * its action as its group id, which onContextItemSelected decodes. Track info is offered only
	 * for a non-null item, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.get(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	//endregion

	//region *** deferred action handling ***

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone request types passed by checkStoragePermission. A
		// grant applies that type to pendingItemIndex, and a denial does nothing; in every case
		// the pending request is cleared afterwards.
		switch (requestCode) {

			case 1:

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// continue processing
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Registered for the ringtone service's set and error broadcasts; both branches are empty, so
	 * neither result changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument;
	 * dismissing the dialog outside the buttons goes to onCancel.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {

		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * Final gate before setting a ringtone. If WRITE_EXTERNAL_STORAGE is granted it applies the
	 * type at once and clears the pending request. Otherwise it explains first when the system
	 * asks for a rationale, or requests the permission directly. requestType is the request code,
	 * so onRequestPermissionsResult can map it back.
	 */
	private void checkStoragePermission(int requestType, final int itemIndex) {

		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// BUILD AN ALERT DIALOG TO SHOW THE USER AN EXPLANATION
				DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:

								// Uses the stored pendingRequestType, because this listener runs
								// later than the call that set it.
								ActivityCompat.requestPermissions(Radio155810.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;

							default:


							case DialogInterface.BUTTON_NEGATIVE:

								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener dialogCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), dialogClick, dialogCancel);
			} else {

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			switch (requestType) {
				case 1:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * the plain ringtone type is refused on devices without telephony. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {

				// An out-of-range index yields null and the could-not-get-item toast instead of an
				// exception.
				final AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.get(itemIndex) : null;

				if (audioItem != null) {

					int length;
					if (audioItem.stream.isLive()) {

						// can't use live streams as a ringtone
						length = Toast.LENGTH_LONG;
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), length).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

						// ringtones need telephony
						length = Toast.LENGTH_LONG;
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, length).show();
					} else {

						// request the service set the ringtone of this type
						Intent localIntent = new Intent(this, SetRingtoneService.class);
						localIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", audioItem);
						localIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						localIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(localIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the share line for one item: the title with any artist, album and year in
	 * parentheses, then the URL after a space, all passed through listening_to. Example: title
	 * Song, artist A, no album, year 1999 and url u give Song (A, 1999) u. With no title the URL
	 * alone is used, and a null item formats an empty string.
	 */
	private String describeTrack(AudioItem item) {

		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// The title is non-empty here, so a URL is always joined to it with one space.
				text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	//endregion

	//region *** track info ***

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio155810_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Returns radio_event: the label in lower case followed by the suffix.
	 */
	private static String getAnalyticsEventName() {

		String LABEL = "Radio";
		return LABEL.toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist built with this screen's path, id and modes as the manager's current
	 * playlist. It then sends EXPAND with the four resource array ids and SAVE_AFTER_EXPANDING,
	 * and PlaylistManagerReceiver picks up the result. The spinner starts at once and stops on
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {

		// Expand playlist
		Intent localIntent = new Intent("net.mivorio.dev260045.app551366.Radio155810.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio155810_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio155810/radio_playlist_551366_260045_155810";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio155810_PlaylistManager.setCurrentPlaylist(expander.build());

		localIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio155810_track_files);
		localIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio155810_track_titles);
		localIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio155810_track_descriptions);
		localIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio155810_track_types);

		localIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		localIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(localIntent);
		startRefreshAnimation();
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		int res;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(res);
	}

	/**
	 * Cleared when the cache service disconnects.
	 */
	private ArtworkLoader pendingLoader;

	/**
	 * Handles playlist manager results. Loaded and expanded playlists replace the activity's
	 * playlist, take the saved repeat and shuffle modes and are re-attached to the service; a
	 * failed load falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("net.mivorio.dev260045.app551366.Radio155810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is replaced, so it compares the service against the old
				// playlist; a service with no playlist counts as a match.
				boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
				// REPEAT_MODE holds a RepeatMode name written by setRepeatMode and defaults to
				// OFF; valueOf accepts only an exact constant name.
				final Playlist.RepeatMode repeatModeTmp = Playlist.RepeatMode.valueOf(
						getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode shuffleModeTmp = getPlaylistMode();

				Playlist newPlaylist = Radio155810_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatModeTmp;
					playlist.shuffleMode = shuffleModeTmp;
					adoptPlaylist(playlist);
					refreshTrackList();
					// A loaded playlist is saved again straight away, now carrying the modes just
					// applied.
					savePlaylist();

					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("net.mivorio.dev260045.app551366.Radio155810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from resources; the EXPAND
				// request asks the manager to save the result.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app551366.Radio155810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
				final Playlist.RepeatMode repeatModeTmp = Playlist.RepeatMode.valueOf(
						getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode shuffleModeTmp = getPlaylistMode();

				Playlist newPlaylist = Radio155810_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatModeTmp;
					playlist.shuffleMode = shuffleModeTmp;
					// Not saved here, because the EXPAND request already asked the manager to save
					// after expanding.
					adoptPlaylist(playlist);
					refreshTrackList();
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("net.mivorio.dev260045.app551366.Radio155810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// nothing to do
			} else if ("net.mivorio.dev260045.app551366.Radio155810.PlaylistManager.broadcast.ERROR".equals(action)) {

				// Only ERROR_EXPANDING changes the screen, by stopping the spinner; load and save
				// errors are ignored.
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through setCurrentPlaylist before sending SAVE,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {

		Intent localIntent = new Intent("net.mivorio.dev260045.app551366.Radio155810.PlaylistManager.action.SAVE", null,
				this, Radio155810_PlaylistManager.class);
		localIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio155810_PlaylistManager.setCurrentPlaylist(playlist);
		startService(localIntent);
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME with the given max age in milliseconds;
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
	 */
	private void loadPlaylist(long maxAge) {

		Intent localIntent = new Intent("net.mivorio.dev260045.app551366.Radio155810.PlaylistManager.action.LOAD", null,
				this, Radio155810_PlaylistManager.class);
		localIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		localIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(localIntent);
	}

	/**
	 * If the menu item exists, a spinner replaces its icon and the deferred flag is cleared;
	 * otherwise refreshInProgress records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {

		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			refreshInProgress = false;
		} else {
			// start animating when the action becomes visible
			refreshInProgress = true;
		}
	}

	/**
	 * Removing the action view brings back the item's normal icon.
	 */
	private void stopRefreshAnimation() {

		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// don't start animating when the action becomes visible
		refreshInProgress = false;
	}

	/**
	 * Each managed dialog is created once here; onPrepareDialog fills or restarts it before every
	 * show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {

			case PROGRESS_DIALOG:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and removes the dialog, but only
				// while a task is running.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				dialog = progress;
				break;

			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its fields and its scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								// Closing the dialog either way clears showingTrackInfo, and that
								// cleared value is what the bundle saves.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

								showingTrackInfo = false;
							}
						})
						.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		AudioItem item;
		switch (id) {
			case TRACK_INFO_DIALOG:

				// Skipped unless a result is being shown, so an old dialog is not filled again.
				if (!showingTrackInfo) {
					break;
				}
				if (trackInfoView != null) {

					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title falls back to the no-title string.
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Each of artist, album, year, status and description shows its heading,
					// divider and text only when non-empty, and hides all three otherwise.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll restore is posted so it runs after the new text has
								// been laid out.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Chooses the lookup by item kind. A live stream whose URL differs from lastBadHtml
			// uses StreamInfoTask, and any other live stream gets empty metadata at once. A
			// packaged asset is read through its file descriptor by AssetInfoTask, and anything
			// else goes to MetadataFetchTask. Every path ends in fetchTrackInfo.
			case PROGRESS_DIALOG:
				item = pendingItem;
				if (item != null) {
					final AudioItem finalItem = item;
					if (item.stream.isLive()) {

						if (isNewHtml(item.url)) {

							pendingItem = item;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

								@Override
								public void onTrackInfo(TrackMetadata info) {
									fetchTrackInfo(finalItem, info);
								}

							};

							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.url});
						} else {

							fetchTrackInfo(item, TrackMetadata.empty());
						}
					} else {

						pendingItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

							@Override
							public void onTrackInfo(TrackMetadata info) {
								fetchTrackInfo(finalItem, info);
							}

						};

						if (item.isAsset()) {

							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try {
								String itemUrl = item.url;
								String folder = playlist != null ? playlist.folder : null;

								// Assets sit under the playlist folder when one is set: folder
								// radio and url a.mp3 give radio/a.mp3.
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + itemUrl : itemUrl;
								AssetFileDescriptor descriptor = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[]{descriptor});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											fetchTrackInfo(finalItem, TrackMetadata.empty());
										}
									});
								}
							}
						} else {

							MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
							infoTask = fetchTask;
							fetchTask.execute(new String[]{item.url});
						}
					}
				} else {
					// With no pending item the dialog is removed on a later pass of the handler
					// instead of during its own prepare.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(PROGRESS_DIALOG);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * True while the track info dialog holds results; saved in the bundle and cleared when the
	 * dialog closes.
	 */
	boolean showingTrackInfo;

	/**
	 * With metadata other than the shared empty instance, the title becomes the item title, a
	 * blank line and the current song. The status block then lists online state, listeners, peak,
	 * maximum and bitrate on separate lines. Otherwise only the item title is used and the status
	 * is empty. Artist, album and year are always cleared, and the description comes from the
	 * item.
	 */
	private void applyTrackMetadata(final AudioItem item, TrackMetadata info) {

		// Compared by reference with TrackMetadata.empty(), the value the no-data paths pass in.
		if (info != null && info != TrackMetadata.empty()) {
			String newlineTmp = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + newlineTmp + newlineTmp + info.getSongTitle()) : item.title;
			// A streamStatus of 0 shows offline; any other value shows online.
			trackInfoShoutcast = getString(info.streamStatus != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ newlineTmp
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ newlineTmp
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ newlineTmp
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ newlineTmp
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {

			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Ends the track info lookup; the helpers call it before filling the dialog. */
	void clearTrackInfoState() {
		infoTask = null;
		pendingItem = null;
	}

	/** New dialog content starts at the top. */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** onPrepareDialog fills the dialog when it is shown; nothing to do before. */
	void prepareTrackInfoDialog() {
	}

	/**
	 * Every lookup path ends here. The UI work is posted to handler, where it removes the progress
	 * dialog, fills the fields, resets the scroll and shows the track info dialog.
	 */
	void fetchTrackInfo(AudioItem item, TrackMetadata info) {

		// helper method for updating the ui after download metadata
		infoTask = null;
		// State is cleared at once, so a save or cancel in between no longer sees a lookup in
		// progress.
		pendingItem = null;

		final AudioItem finalItem = item;
		final TrackMetadata finalInfo = info;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					applyTrackMetadata(finalItem, finalInfo);

					trackInfoScrollY = 0;
					// showingTrackInfo must be set before showDialog, because onPrepareDialog
					// skips filling the dialog without it.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(finalItem.url);
				}

			});
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. Null gives false, and a URL equal to
	 * lastBadHtml sends a live stream straight to empty metadata.
	 */
	private boolean isNewHtml(String uri) {

		boolean ret = false;
		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Last URL treated as having no usable stream info; kept in the bundle, and volatile so that a
	 * read from any thread sees the latest value.
	 */
	volatile String lastBadHtml;

	//endregion

	//region *** adapters ***

	@Override
	public void onItemClick(int index) {

		// Negative indexes are ignored; any other index starts that track.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * True only when the service is bound and holds a playlist that is sameAs this one; service
	 * broadcasts and UI updates are gated on it.
	 */
	private boolean isPlaylistActive() {

		return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
	}

	/**
	 * Preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode both to this playlist and to the service's playlist, which may be the same
	 * object. It then stores the mode so getPlaylistMode returns it for the next build, and toasts
	 * a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Same pattern for repeat, except that the service is told through setRepeatMode instead of by
	 * editing its playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * A saved preference wins. Without one the mode comes from this playlist, then from the
	 * service, then defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {

		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	//endregion

	//region *** cache ***

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Attaches newPlaylist to the service while keeping the service's place. A service with no
	 * playlist simply takes the new one. If the service's list is not equal to this playlist but
	 * is sameAs the new one, its current track is carried over. A list that is neither makes the
	 * method return without attaching anything.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.isEqualTo(playlist)) {
					if (!current.sameAs(newPlaylist)) {
						return;
					}
					// keep the track the service is on
					int index = current.currentIndex();
					// The service's index is trusted only if its item is the one the service is
					// playing. Otherwise the playing item is looked up in the new list, first as
					// an item and then by URL, and -1 leaves the new list's index as it is.
					if (index == -1 || !AudioItem.areSame(current.get(index), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							index = newPlaylist.indexOf(nowPlaying);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(nowPlaying.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it replaces the old
				// one.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Background pass that reconciles each track's cache entry with the files on disk and with
	 * what the service is playing. It returns true if any entry changed, and onPostExecute then
	 * redraws the list. Each loop checks isCancelled, so a cancel ends it between tracks.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Activity that the task reads the playlist and services from; it must be set before
		 * execute.
		 */
		Radio155810 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean freshCacheEntries = false;
			if (currentPlaylist != null && activity.cacheService != null) {

				boolean isCachingEnabled = CacheSettings.isCacheEnabled();
				boolean isQueueDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// sync the cache states with the audio service
					boolean playlistMatchesService = activity.playlist.sameAs(activity.audioService.getPlaylist());
					AudioItem nowPlaying = playlistMatchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.get(i);
						if (audioItem == null) {
							continue;
						}
						String cacheKey = audioItem.url;
						boolean isNowPlaying = audioItem.isSameTrack(nowPlaying);
						if (activity.cacheService.isLoaded(cacheKey)) {
							CacheItem currentCacheItem = activity.cacheService.getCacheItem(cacheKey);
							// A pinned entry is unpinned when caching is off or its file is gone.
							// An unpinned DOWNLOADED entry is pinned when caching is on and the
							// file exists, and reset to NONE otherwise.
							if (currentCacheItem.pinned) {
								if (!(isCachingEnabled && activity.isCachedFile(currentCacheItem.localPath))) {
									activity.cacheService.setFlag(cacheKey, false);
									freshCacheEntries = true;
								}
							} else if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (isCachingEnabled && activity.isCachedFile(currentCacheItem.localPath)) {
									activity.cacheService.setFlag(cacheKey, true);
								} else {
									activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
								}
								freshCacheEntries = true;
							}
							CacheItem.CacheState cacheState = currentCacheItem.state;
							// With auto-download on, a QUEUED track that is downloadable and not
							// live starts downloading. A track still marked PLAYING or STREAMING
							// that the service is not playing is marked STOPPED.
							if (isQueueDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
									activity.cacheService.download(audioItem.url);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!playlistMatchesService || !isNowPlaying)) {
								activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
								freshCacheEntries = true;
							}
						}
						// The track the service is on gets STREAMING, PLAYING or PAUSED from the
						// service; if it is neither playing nor paused, its entry is left as it
						// is.
						if (playlistMatchesService && isNowPlaying) {

							CacheItem.CacheState cacheState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheState = CacheItem.CacheState.STREAMING;
								} else {
									cacheState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								cacheState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setStatus(cacheKey, cacheState);
							freshCacheEntries = true;
						}
					}
				} else {
					// no audio service, only check the cached files
					final int trackCount = activity.playlist.size();
					// Without a service only the pinned and downloaded checks run. Entries with
					// nothing to fix are skipped by continue, so freshCacheEntries is set only
					// after a change.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.get(i);
						if (audioItem == null) {
							continue;
						}
						String cacheKey = audioItem.url;
						if (activity.cacheService.isLoaded(cacheKey)) {
							CacheItem currentCacheItem = activity.cacheService.getCacheItem(cacheKey);
							if (currentCacheItem.pinned) {
								if (isCachingEnabled && activity.isCachedFile(currentCacheItem.localPath)) {
									continue;
								}
								activity.cacheService.setFlag(cacheKey, false);
							} else {
								if (currentCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isCachingEnabled && activity.isCachedFile(currentCacheItem.localPath)) {
									activity.cacheService.setFlag(cacheKey, true);
								} else {
									activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
								}
							}
							freshCacheEntries = true;
						}
					}
				}
			}
			return freshCacheEntries;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task or an unchanged cache leaves the list alone.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	//endregion

	//region *** audio ***

	private void setTrackTitle(String text) {

		// The text goes into statusText first, so it survives recreation even when the title view
		// is not found.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Creates the adapter on first use and otherwise gives it the current playlist, scrolls to the
	 * saved listIndex, then runs any pending auto-play.
	 */
	private void refreshTrackList() {

		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio155810));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.sameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist. A service that is playing, or paused
				// on this same playlist, keeps its track.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an auto-play request the method returns here and leaves pendingAutoPlay
				// untouched.
				if (!pendingAutoPlay) {
					return;
				}
				boolean sameList = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Moves the playlist to index and reads the item from the adapter. When both item and service
	 * exist, it attaches the playlist and sends PLAY with the index. titleView is set to null so
	 * that updatePlaybackUi reloads the title for the new track; an unbound service is bound with
	 * the same intent and updates the UI when it connects.
	 */
	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// Attach the playlist to the player
			audioService.setPlaylist(playlist);

			// Ensure correct player mode set
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
			startService(playIntent);
			titleView = null;
			if (!serviceBound) {
				bindingPending = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Pause shows only when playing is true and the service holds this playlist, and Play shows in
	 * every other case, so when both buttons exist exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		boolean isThisPlaylistPlaying = false;
		if (playing && isPlaylistActive()) {
			isThisPlaylistPlaying = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up time_current once and caches it in timeView.
	 */
	private void setTimeText(String timeString) {

		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(timeString);
		}
	}

	/**
	 * Does nothing unless this playlist is the service's. The title is filled only when titleView
	 * is null, which playTrack and onStop arrange. The elapsed time is shown, and while playing
	 * the one-second poller is restarted after any pending run is removed, so only one loop
	 * exists.
	 */
	private void updatePlaybackUi() {

		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				// Gets the current song position
				int position = audioService.getPosition();

				setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Turns service broadcasts into title, time, button and list updates, and returns early for
	 * any broadcast while this playlist is not the service's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Only react when this activity's playlist is the active one
			if (!isPlaylistActive()) {
				return;
			}

			if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name, because valueOf accepts
				// nothing else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				// Playing and Preparing show Pause and stop the blinking, and Paused shows Play
				// and makes the time blink. Stopped zeroes the progress, shows Play and blanks the
				// title unless it already shows the no-track string. After every state the list is
				// redrawn.
				switch (state) {
					case Playing:

						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:

						updatePlayPauseButtons(false);
						startBlinking();
						break;
					// Preparing also zeroes the seek bar and the time, so the previous track's
					// position is not left on screen.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:

						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
				// POSITION_CHANGED moves the seek bar when it exists and always updates the time;
				// a missing extra reads as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormat.format(position));
				} else {
					int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(position));
				}
			} else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. While stopped, any other text is
				// replaced by an empty one unless the title already shows no-track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)) {

				// nothing to do
			} else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {

				// Error messages replace the title; a missing message leaves the title as it is.
				String details = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
				// Get the error info from the Intent
				if (details != null) {
					setTrackTitle(details);
				}
			}
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Acts only when there is a time view. The timer stops and the view is forced visible, since a
	 * stop during an invisible phase would otherwise leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && timeView != null) {
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds and caches the seek bar if needed, then zeroes it and the time text.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	//endregion

	//region *** misc utils ***

	private void showToast(String msg) {

		// One Toast is created lazily and reused, so a new message replaces the text of the one
		// showing instead of queuing another.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				int length = Toast.LENGTH_SHORT;
				toast = Toast.makeText(this, "", length);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Scroll and playback state are saved on every pause, not only when the activity stops.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Resolves the stored path through the cache service and checks that the file exists; false
	 * without a bound cache service or with an empty path.
	 */
	private boolean isCachedFile(String localPath) {
		boolean ret = false;
		if (cacheService != null && localPath != null && localPath.length() > 0) {
			File file = new File(cacheService.getLocalPath(localPath));
			ret = file.exists();
		}
		return ret;
	}

	/**
	 * After the base class's delayed handling, the ad is loaded again into the same container used
	 * in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	//endregion
}
