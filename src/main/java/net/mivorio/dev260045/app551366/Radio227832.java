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

public class Radio227832 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * These codes serve both as the requestCode given to requestPermissions and as the value kept
	 * in pendingPermissionType, so ensureStoragePermission and onRequestPermissionsResult can each
	 * map 1, 2 and 3 back to the RingtoneManager ringtone, notification or alarm type.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen; its answer arrives in onActivityResult
     * rather than onRequestPermissionsResult, and from there the storage step resumes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Ids passed to showDialog; onCreateDialog builds the matching managed dialog and
	 * onPrepareDialog fills it each time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The assignment waiting on permission dialogs: a request code from above and a playlist
     * position. -1 in either means nothing is pending; the grant, denial and cancel paths reset
     * both, and onActivityResult resumes only when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;

	/**
	 * onContextItemSelected dispatches on these group ids, while the menu item id carries the
	 * playlist position, so one id pair names both the action and the track.
	 */
	private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_GROUP = 2;
	private static final int CONTEXT_MENU_ALARM_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP = 4;

	private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;

	private static final int CONTEXT_MENU_LOAD_FOR_PLAYBACK_GROUP = 11;
	private static final int CONTEXT_MENU_LOAD_FOR_CACHING_GROUP = 12;
	private static final int CONTEXT_MENU_CACHE_CANCEL_GROUP = 13;
	private static final int CONTEXT_MENU_CACHE_PLAY_GROUP = 14;
	private static final int CONTEXT_MENU_CACHE_PLAY_FROM_START_GROUP = 15;
	private static final int CONTEXT_MENU_CACHE_PAUSE_GROUP = 16;
	private static final int CONTEXT_MENU_CACHE_STOP_GROUP = 17;
	private static final int CONTEXT_MENU_CACHE_PLAY_FROM_FRONT_GROUP = 18;
	private static final int CONTEXT_MENU_CACHE_DELETE_GROUP = 19;

	private static boolean initialized = true;
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Replaced in onStart by the value from PodcastPreferences, so STREAM only holds before the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private int swatchColor;

    /**
     * Resource id of the app name, resolved once in onCreate; the share actions fall back to it
     * when no track text can be built.
     */
    int appInfoId = -1;

	private LocalBroadcastManager localBroadcast;

	private Toast toast = null;

	// Colors used for the playback controls until a theme or swatch color is applied
	private int selectedColor = -536870913;
	private int themedColor = -536870913;

	/**
	 * Set when audioConnection connects and cleared in onDestroy. Uses check it for null, or go
	 * through isPlayingThisPlaylist, which does, because the connection arrives asynchronously
	 * after bindService.
	 */
	private AudioService audioService;
	private boolean audioBound = false;
	/**
	 * Set before bindService and cleared in onStop, so onStart does not issue a second bind while
	 * the first is still connecting.
	 */
	private boolean bindPending = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Filled by cacheConnection; while the cache service is absent, the cache actions start
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Decide which assignment and share entries onCreateItemContextMenu offers; the ringtone entry
	 * also needs hasTelephony, and each handler in onContextItemSelected checks its flag again.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with its icon;
     * otherwise the item is removed from the menu.
     */
    private boolean shareInActionBar = true;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True when the track-type and file arrays describe a list that the playlist manager must
	 * expand. It selects loading over a direct build in onCreate, keeps the refresh action, and
	 * makes onStop save and onRestart reload or re-expand the list. It is restored from the bundle
	 * when the manager is busy at creation.
	 */
	private boolean playlistExpandable;

	/**
	 * Request to start track 0 once both the list and the service are ready; onServiceConnected or
	 * refreshAdapter, whichever runs with both present, consumes it. A pending autoPlayTrack of 0
	 * or more takes precedence over it in both places.
	 */
	private boolean autoPlayFirst;

	/**
	 * May be swapped for the service's own instance when the two match, so index and player-state
	 * changes made by the service appear in this list directly.
	 */
	private Playlist playlist;
	private int autoPlayTrack = -1; // Used to start playing a track as soon as playlist is ready

	/**
	 * Cancelled and dropped in onStop; its loops check isCancelled so the cancel ends them early.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	View dialogView;

	// Used to save info for a dialog in case activity rotates while metadata retrieval is in progress.
	AudioItem trackInfoItem;
	/**
	 * The running lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo and by the asset failure path.
	 */
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;

	// Contents of the track info dialog
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * URL of the last item whose lookup yielded empty metadata. A live stream whose URL equals it
	 * skips the network lookup and shows the dialog without metadata; the value is saved and
	 * restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the info dialog is meant to be visible: onPrepareDialog fills the views only when
	 * it is set, the dialog's OK and cancel handlers clear it, and a restored true value makes
	 * onCreate force a playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * refreshItem exists only after onCreateOptionsMenu ran. A spinner requested before then sets
	 * startProgressWhenReady, which onCreateOptionsMenu turns into the spinner once the item
	 * exists; needRefreshAction decides whether the item is kept at all.
	 */
	private MenuItem refreshItem;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private ArtworkLoader artworkLoader;

	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is built on the main thread, so runnables posted here from the
	 * lookup callbacks run on that thread and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * While playback is paused, each tick flips the elapsed-time view between visible and
	 * invisible; blinkVisible alternates so consecutive ticks blink. The null check makes ticks
	 * before the view is looked up harmless.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { public void run() {
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(blinkVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	}});

	/**
	 * Display rotation recorded at creation; stays -1 when no display is returned.
	 */
	private int lastRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refreshes the elapsed time, and the seek bar when one was found, from the service position;
	 * a position of -1 means none and shows 0:00. The runnable reposts itself one second later
	 * only while the service is playing, so the chain ends by itself after pause or stop. It posts
	 * to the seek bar when present, else to the time view.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				// Updates time display and progress bar.
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setTimeText(TimeFormat.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				// Updates time display only
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormat.format(pos));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Stores the service, refreshes the controls and resumes the blink if this list is paused.
		// With a list loaded it then reconciles playlists: an empty service gets this list, a
		// service holding a matching list lends its instance to this activity and its adapter, and
		// a service on some other list is left alone. Pending auto-play runs last, after the
		// service knows the list.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)binder.service.get();
			audioBound = true;
			updateNowPlaying();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null || svcPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoResume(false);
					}
					else if (playlist.matches(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
					// autoPlayTrack wins over autoPlayFirst, and the flag that was used is cleared
					// so a later reconnect does not start the track again.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					}
					else if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Points the cache service at its working file and then asks it to load the cache file
		// kept for this activity, so cache state is in place before any cache action calls the
		// service.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService)binder.service.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio227832_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			artworkLoader = null;
		}
	};

	// ------------------------------------------ onCreate ------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are looked up and the RecyclerView configured before the playlist is built or
		// loaded, because the direct build calls refreshAdapter, which needs recyclerView and
		// layoutManager. Bundle state is read before the playlist decision, since a restored info
		// dialog changes the load age.
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio227832_activity_title);

		// The control bar is a ViewStub replaced by the radio_controls layout; setInflatedId(-1),
		// which is View.NO_ID, leaves the inflated layout's own id in place. If inflation yields
		// nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View controlContainer = stub.inflate();
			if (controlContainer == null) {
				stub.setVisibility(android.view.View.GONE);
			}
		}

		// Each button is looked up only if not set yet and is optional; a layout without one
		// simply gets no listener.
		if (playButton == null) playButton = (android.widget.ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) stopButton = (android.widget.ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes don't alter its own size, so
		// item updates avoid a full relayout of the list view.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (appInfoId == -1) appInfoId = AppInfo.getAppNameResId(this);

		// Becomes true when the info dialog was showing or a lookup was in progress (a saved
		// "GettingTrackInfo" item); either forces the playlist load below to use a maximum age of
		// 0.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the now-playing line and writes it straight to the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		// Allow this activity to be started remotely to play one of the tracks in its playlist.
		Intent intent = getIntent();
		// Read only on a fresh start, so a rotation does not restart the requested track; -1 means
		// no request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// ----- PlaylistManager -----

        if (!Radio227832_PlaylistManager.isLoadingOrExpanding(this)) {

            // Reached only while the manager is idle; otherwise the else branch waits for the
            // manager's pending result, which still arrives through PlaylistManagerReceiver,
            // instead of sending another request.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio227832_track_types, R.array.Radio227832_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000·60·60·24 gives 86,400,000 ms, passed to the manager as MAX_AGE_MILLISECS;
				// restoring a track-info dialog replaces it with 0. The list arrives later in
				// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED makes the receiver expand it.
				long maxAgeMillis = 1000L * 60 * 60 * 24; // 24 hours.
				if (showingTrackInfo || restoringTrackInfo) {
				    // Force a load
				    maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			}
			else {
			 	// A list that needs no expansion is built synchronously from the four resource
			 	// arrays and shown at once, with no broadcast round trip; the stored shuffle mode
			 	// and repeat OFF are applied at build time.
			 	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio227832/radio_playlist_551366_260045_227832";
			 	expander = expander.withResources(this, R.array.Radio227832_track_files, R.array.Radio227832_track_titles, R.array.Radio227832_track_descriptions, R.array.Radio227832_track_types);
			 	expander.source = Playlist.PlaylistSource.AUTOMATIC;
			 	expander.shuffleMode = getShuffleMode();
			 	expander.repeatMode = Playlist.RepeatMode.OFF;
			 	expander.id = getClass().getName();
			 	playlist = expander.build();
			 	refreshAdapter();
			}
		}
		else {
            // The expandable flag is recomputed only on a fresh start; after rotation it was
            // restored from the bundle. If an expansion is running, the refresh spinner is
            // requested and appears once the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio227832_track_types, R.array.Radio227832_track_files);
                needRefreshAction = playlistExpandable;
            }
			if (Radio227832_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adPanel = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adPanel);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
           lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the text color of the toolbar theme.
        applyThemeColor(-1);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio227832_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
 	protected void setContentView() {
		setContentView(R.layout.audio_main);
     }

	// ------------------------------------------ Permission ------------------------------------------

	private boolean canWriteSettings() {
		// Before Android M (API 23) write-settings access comes with the manifest and
		// Settings.System.canWrite does not exist, so earlier versions count as allowed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		return Settings.System.canWrite(this);
	}

	/**
	 * Both buttons share one listener that switches on which; the cancel listener covers back
	 * presses and touches outside the dialog, which don't go through the buttons.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Remembers the request, then explains why write-settings access is needed. OK opens the
	 * system screen for this package with code 50, and onActivityResult continues from there; the
	 * negative button or a dismissal drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int pos) {
	    pendingPermissionType = type;
	    pendingPermissionPosition = pos;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingPermissionPosition = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelled: drop pending type and position.
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        };
	    showPermissionRationale(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

	/**
	 * Stores the request, then either applies it at once when storage access is already granted or
	 * asks for it. The type doubles as the requestCode, so onRequestPermissionsResult can pick the
	 * sound type; the rationale dialog comes first when the system says one should be shown.
	 */
	private void ensureStoragePermission(int type, int pos) {
	    pendingPermissionType = type;
	    pendingPermissionPosition = pos;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio227832.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingPermissionType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionPosition = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelled: drop pending type and position.
					    pendingPermissionType = -1;
					    pendingPermissionPosition = -1;
					}
				};
				showPermissionRationale(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Permission already held: 3, 2 or 1 map to the alarm, notification or ringtone type
			// and are applied immediately; other values do nothing. The pending fields are cleared
			// here because no result callback will follow.
			switch (type) {
				case REQUEST_ALARM_PERMISSION:
				    applyAudio(pos, RingtoneManager.TYPE_ALARM);
                    break;

                case REQUEST_NOTIFICATION_PERMISSION:
                    applyAudio(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_RINGTONE_PERMISSION:
                    applyAudio(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                default:
                    break;
            }
			pendingPermissionType = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * grantResults is empty when the request was interrupted, hence the length checks. Codes 1 to
	 * 3 apply the remembered position on grant; other codes go to the base class. The pending
	 * fields are reset after each result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyAudio(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyAudio(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyAudio(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * Returning from the write-settings screen: if access is now allowed and a request is still
	 * pending, the storage-permission step continues; if access is still denied, the request is
	 * dropped. Other request codes only reach the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
	        if (canWriteSettings()) {
	            // apply immediately
	            if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingPermissionPosition);
                }
            }
            else {
	            // clear pending type and position
	            pendingPermissionType = -1;
	            pendingPermissionPosition = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ------------------------------------------ Playlist Expansion ------------------------------------------

	private void expandPlaylist() {
		// Gives the manager a list carrying only path, modes and id, plus the resource ids of the
		// four arrays to expand into it and the JSON file name, with SAVE_AFTER_EXPANDING set. The
		// spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio227832_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio227832/radio_playlist_551366_260045_227832";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio227832_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio227832_track_files);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio227832_track_titles);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio227832_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio227832_track_types);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio227832_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Asks the manager to read the list from the JSON file with the given maximum age; the outcome
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
	 * instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.action.LOAD",
			null, this, Radio227832_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio227832_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Publishes this activity's list as the manager's current playlist before sending the save
	 * intent for the JSON file; onStop and the PLAYLIST_LOADED handler call it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.action.SAVE",
			null, this, Radio227832_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio227832_playlist.json");
		Radio227832_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a list that differs from the old one here but matches the new one,
		// its current track is carried over. The service's index is kept while its item there is
		// still the playing item; otherwise the playing item is searched in the new list by
		// object, then by URL. E.g. service index -1 while playing X, with X at 5 in the new list,
		// gives index 5. A service list matching neither list ends the method without replacing
		// it.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				if (! svcPlaylist.isEqualTo(playlist)) {
					if (! svcPlaylist.matches(newPlaylist)) {
						return;
					}
					int copyIndex = svcPlaylist.currentIndex();
					if (copyIndex == -1 || ! AudioItem.areSame(svcPlaylist.getItem(copyIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							copyIndex = newPlaylist.indexOf(audioItem);
							if (copyIndex == -1) {
								copyIndex = newPlaylist.indexOf(audioItem.url);
							}
						}
						else {
							copyIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(copyIndex)) {
						newPlaylist.setCurrentIndex(copyIndex);
					}
				}
				// The player state is copied so the new list reports the service's state; when the
				// service holds no list at all, the new one is handed over as is.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// ------------------------------------------ Play Track ------------------------------------------

	private void setTrackTitle(String title) {
		// Cached so onSaveInstanceState can keep it; the Stopped and now-playing handlers compare
		// against it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (android.widget.TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (android.widget.TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Selects the position in the list, hands the list to the service and starts its play action
	 * with the index. It acts only when the adapter has an item there and the service is
	 * connected, though the list index is set regardless. When not bound, it binds and
	 * onServiceConnected refreshes the display; otherwise the display updates at once.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(pos) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", pos);
			startService(intent);
			// Clearing the cached title view makes updateNowPlaying, which writes the title only
			// while this is null, show the new track's title.
			trackTitleView = null;

			if (! audioBound) {
				bindPending = true;
				bindService(
					intent,
					audioConnection,
					Context.BIND_AUTO_CREATE
				);
			}
			else {
				// Already bound to the service. Update display with current track info.
				updateNowPlaying();
			}
   		}
	}

	/**
	 * Acts only while the service plays this list. The title is written only when the cached view
	 * is unset (after playTrack or onStop), the time comes from the service position with -1 shown
	 * as 0:00, and while playing the one-second progress chain restarts. Buttons follow the
	 * playing state.
	 */
	private void updateNowPlaying() {
	    if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService != null && audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							// Removing first keeps a single chain; posting twice would tick the
							// display twice per second.
							timeCurrentView.removeCallbacks(progressRunnable);
							timeCurrentView.postDelayed(progressRunnable, 1000);
						}
					}
                } else {
                    setTimeText("0:00");
                }
                boolean isPlaying = audioService != null && audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
       }
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Needs the time view to exist, and forces it visible so stopping during the hidden phase
		// does not leave the time blank.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(android.view.View.VISIBLE);
		}
	}

	private void resetProgress() {
		// The seek bar is looked up lazily here; onStop drops it so it is found again after a
		// restart.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	// ------------------------------------------ Playlist Shuffle and Repeat ------------------------------------------

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference wins; without one, the mode comes from this list, then from the
		// service, then SEQUENTIAL. A stored name matching no constant makes valueOf throw
		// IllegalArgumentException.
		String savedMode = audioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode; 
			}
			else if (audioService != null){
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Writes the mode to this list and to the service's list, which may be the same object, and
	 * stores it under PLAYLIST_MODE, which getShuffleMode reads first. commit writes
	 * synchronously. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
		}

		// Save to shared preferences so it sticks around after list is collapsed.
		SharedPreferences prefs = audioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except the service applies repeat through its own setter and
	 * the key is REPEAT_MODE, which the playlist receiver reads when a list arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

		// Save to shared preferences so it sticks around after list is collapsed.
		SharedPreferences prefs = audioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
    }

	// ------------------------------------------ Saving List View Position ------------------------------------------

	private void savePosition() {
		// Records the first fully visible row, storing -1 (none fully visible) as 0, in this
		// activity's private preferences; refreshAdapter scrolls back to it. With a list, the
		// player-state name and current index are saved too.
		if (layoutManager != null) {
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos == -1) firstPos = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);		
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();				
				if (editor != null) {
					editor.putInt("listIndex", firstPos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Named preferences file: any code opening the same name shares the shuffle and repeat modes
	 * stored here, unlike getPreferences, which is private to this activity.
	 */
	private SharedPreferences audioPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", Context.MODE_PRIVATE);
	}

	// ------------------------------------------ Station Lists ------------------------------------------

	private void refreshAdapter() {
		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap its list. The saved scroll position is then restored. A
		// pending auto-play fires only when the service is stopped, or paused on a different list,
		// so a track playing or paused from this list is not restarted; e.g. paused on this list
		// gives sameList true and nothing starts.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_radio227832));
		}
		else {
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);				
			}
		}
		
		// Scroll to same position as we left off.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
		// Start a pending auto-play once the service is available
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not it played, so the next refresh does not act on it again.
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	// ------------------------------------------ Metadata and Context Menu ------------------------------------------

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other row starts through playTrack.
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int pos) {
        // Each entry uses the row position as its item id so onContextItemSelected knows the
        // track. An invalid position or missing list leaves the menu empty; the track-info entry
        // needs an item, and the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
			if (item != null) {
                contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_MENU_TRACK_INFO_GROUP, pos, 0, R.string.audio_context_menu_track_info);
			}
			else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(CONTEXT_MENU_RINGTONE_GROUP, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(CONTEXT_MENU_NOTIFICATION_GROUP, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(CONTEXT_MENU_ALARM_GROUP, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(CONTEXT_MENU_SHARE_GROUP, pos, 0, R.string.audio_context_menu_share);
            }
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// An id of -1 goes to the base class; otherwise the group selects the action. Handled
		// cases end at the final return true, so the base class sees only unknown groups.
		int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            Intent intent = null;
			switch (group) {
				// Only remembers the item and shows the progress dialog; onPrepareDialog for that
				// dialog starts the actual lookup.
				case CONTEXT_MENU_TRACK_INFO_GROUP:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							trackItem.streamType.isLive();
							trackInfoItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

                case CONTEXT_MENU_SHARE_GROUP:
                    // Share text comes from nowPlayingText, falling back to the listening_to text
                    // with the app name when empty; a missing list or item shows an error toast
                    // instead.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem sitem = playlist.getItem(index);
                            if (sitem != null) {
                                String nowPlayingText = nowPlayingText(sitem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(
                                    android.content.Intent.EXTRA_TEXT, nowPlayingText
                                );
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

				// Pause and stop act only when the row is the current track of the list the
				// service is playing.
				case CONTEXT_MENU_CACHE_PAUSE_GROUP:
					if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case CONTEXT_MENU_CACHE_STOP_GROUP:
					if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case CONTEXT_MENU_CACHE_PLAY_FROM_FRONT_GROUP:
					// Stop everything and play from the beginning when downloaded
					if (audioService != null && playlist != null) {
						// When the row is the service's current track, playback stops first and
						// the cached position is reset to 0; otherwise only the cached position is
						// reset, and only with a bound cache service. Rows are redrawn only if
						// something changed.
						boolean changed = false;
						if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getUri(index), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;

				case CONTEXT_MENU_CACHE_CANCEL_GROUP:
					// Cancels only through a bound cache service; without one this choice does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem playItem = playlist.getItem(index);
						if (playItem != null) {
							audioCacheService.cancelDownload(playItem.url);
						}
					}
					break;

				case CONTEXT_MENU_LOAD_FOR_CACHING_GROUP:
					// Only cacheable, non-live items are downloaded: directly through the bound
					// cache service, or by starting it with a DOWNLOAD intent and AUTOPLAY false.
					if (playlist != null) {
						AudioItem playItem = playlist.getItem(index);
						if (playItem != null) {
							if (playItem.isCacheable() && !playItem.streamType.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(playItem.url);
								}
								else {
									Intent cacheIntent = new Intent(
										"net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class
									);
									cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", playItem.url);
									cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;

				case CONTEXT_MENU_LOAD_FOR_PLAYBACK_GROUP:
					if (playlist != null) {
						AudioItem playItem = playlist.getItem(index);
						if (playItem != null) {
							if (playItem.isCacheable() && !playItem.streamType.isLive()) {
								// Builds an AudioService PLAY intent for this index and list,
								// wraps it in a PendingIntent and gives it to the download so
								// playback starts when the file is ready; a second PendingIntent
								// wraps the manager's load intent for the JSON file. Each gets its
								// own RequestCodes.next() code, since PendingIntent.getService
								// with flag 0 returns an existing matching PendingIntent, with its
								// old extras, for an equal intent and code.
								int requestCode = RequestCodes.next();

								PendingIntent autoPlayIntent = null;
                                Playlist svcPlaylist = playlist;
								String trackTitle = playItem.title;

								intent = new Intent(
									"net.mivorio.dev260045.app551366.audio.action.PLAY",
									null, this, AudioService.class
								);
								intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
								intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);

								if (svcPlaylist != null) {
									String playlistId = svcPlaylist.id;
									intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", playlistId);
								}
                                intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX", Radio227832_PlaylistManager.getPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {								
									intent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", trackTitle);
								}

								Intent loadIntent = Radio227832_PlaylistManager.createLoadIntent(this, "Radio227832_playlist.json");
								intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
										this, RequestCodes.next(),
										loadIntent, 0
								));

								// Start playback once the download is done
								autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if (autoPlayIntent != null) {
									// With a bound cache service the download starts directly with
									// the autoplay intent; otherwise the same request goes out as
									// a DOWNLOAD intent with AUTOPLAY true.
									if (audioCacheService != null) {
										audioCacheService.startDownload(playItem.url, false, true, autoPlayIntent);
									}
									else {
										Intent cacheIntent = new Intent(
											"net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class
										);
										cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", playItem.url);
										cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
										cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(cacheIntent);
									}
									eventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;

				// Both entries simply play the row through playTrack.
				case CONTEXT_MENU_CACHE_PLAY_GROUP:
				case CONTEXT_MENU_CACHE_PLAY_FROM_START_GROUP:
					playTrack(index);

					eventName();
					getActivityTitleForAnalytics();
					break;

				case CONTEXT_MENU_CACHE_DELETE_GROUP:
					if (playlist != null) {
						AudioItem playItem = playlist.getItem(index);
						if (playItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(playItem.url);
							}
							else {
								Intent cacheIntent = new Intent(
									"net.mivorio.dev260045.app551366.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class
								);
								cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", playItem.url);
								startService(cacheIntent);
							}
						}
					}
					break;

				case CONTEXT_MENU_RINGTONE_GROUP:
                    // Assignment needs system write-settings access first, then storage
                    // permission; either may finish later in a callback, so returning true only
                    // means the menu choice was taken.
                    if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_RINGTONE_PERMISSION, index);
						}
                        else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
                        }
						return true;
					}
					break;

				case CONTEXT_MENU_NOTIFICATION_GROUP:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_NOTIFICATION_PERMISSION, index);
						}
						else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
						}
						return true;
					}
					break;

				case CONTEXT_MENU_ALARM_GROUP:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_ALARM_PERMISSION, index);
						}
						else {
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
						}
						return true;
					}
					break;
					
				default:
					return super.onContextItemSelected(item);
			}
   		}
		else {
			return super.onContextItemSelected(item);		
		}
		return true;
    }

	/**
	 * Refuses with a toast when external storage is not mounted, the item is a live stream, or a
	 * ringtone is requested on a device without telephony. Otherwise SetRingtoneService receives
	 * the item, the list's folder and the sound type; a position without an item shows the
	 * could-not-get-item toast.
	 */
	private void applyAudio(int pos, final int type) {
		// Only MEDIA_MOUNTED counts as writable, so a read-only mount is refused as well.
		String state = Environment.getExternalStorageState();
		boolean isExternalStorageWritable = Environment.MEDIA_MOUNTED.equals(state);
		if (!isExternalStorageWritable) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(pos)) {
				item = playlist.getItem(pos);
			}
			if (item != null) {
				if (item.streamType.isLive()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, typeLabel(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String typeLabel(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Uses Playlist.matches rather than identity, so a reloaded copy of the same list still
	 * counts; the receivers, button states and now-playing updates are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThis = audioService != null
			&& playlist != null
			&& playlist.matches(audioService.getPlaylist());
		return playingThis;
	}

	// ------------------------------------------ Menus ------------------------------------------

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is either pinned to the action bar or removed. The refresh item is kept only
	 * when needRefreshAction is set, and a spinner requested before the menu existed starts now;
	 * otherwise refreshItem is nulled so showRefreshProgress only records the request.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * playMenuChanged marks an item handled here; others go to the base class. The shuffle cases
	 * leave it false, so after changing the mode the item also reaches the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean playMenuChanged = false;
		switch (item.getItemId()) {
            case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				playMenuChanged = true;
				break;

            // Saves the scroll position first, because the expanded list replaces the adapter's
            // contents and refreshAdapter scrolls back to the saved row.
            case R.id.refresh:
				savePosition();
				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();

				playMenuChanged = true;
            	break;

            case R.id.share: {
                // Prefers the service's current track: its title wrapped in listening_to unless
                // empty or the no_track placeholder, then its URL after a space. Without a service
                // track, nowPlayingText describes this list's current item; empty text falls back
                // to the app name. E.g. title T and URL U give listening_to(T) + " " + U.
                String nowPlayingText = "";
                AudioItem nowPlayingItem = null;
                if (audioService != null && audioService.hasTrack()) {
                    nowPlayingText = audioService.getCurrentTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
						&& ! nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    }
                    else {
                        nowPlayingText = "";
                    }
                    nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += nowPlayingItem.url;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                    android.content.Intent.EXTRA_TEXT, nowPlayingText
                );
                startActivity(intent);
                playMenuChanged = true;
            	break;
            }
            
            // Repeat changes need a list; without one the item falls through to the base class.
            case R.id.repeat_mode_off:
            	if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					playMenuChanged = true;
            	}
            	break;

            case R.id.repeat_mode_all:
            	if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					playMenuChanged = true;
            	}
            	break;
            	
            case R.id.repeat_mode_single:
            	if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					playMenuChanged = true;
            	}
            	break;

            case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

            case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

            case R.id.stop: {
            	if (audioService != null) {
            		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
            	}
				playMenuChanged = true;
            	break;
            }
		}

		if (! playMenuChanged) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
    }

    // ------------------------------------------ Dialog Box ------------------------------------------

	private void showToast(String text) {
  		// One Toast is reused, so a new message replaces the one on screen instead of queueing
  		// behind it.
  		if (text != null && text.length() > 0) {
  			if (toast == null) {
  				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
  			}
  			if (toast != null) {
  				toast.setText(text);
    			toast.show();
  			}
  		}
	}

    /**
     * Without the menu item yet, only the request is recorded; onCreateOptionsMenu starts the
     * spinner later.
     */
    private void showRefreshProgress() {
    	if (refreshItem != null) {
			refreshItem.setActionView(new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
    	}
    	else {
        	startProgressWhenReady = true;
    	}
    }
    
    private void hideRefreshProgress() {
    	if (refreshItem != null) {
			refreshItem.setActionView(null);
    	}
    	startProgressWhenReady = false;
    }
    
    // ------------------------------------------ Dialogs ------------------------------------------

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// DIALOG_TRACK_INFO is built once, its inflated view kept in dialogView for
		// onPrepareDialog and for saving the scroll offset; OK and cancel both clear
		// showingTrackInfo. Cancelling the progress dialog stops the lookup and removes the
		// dialog, so the next showDialog builds it afresh.
		switch (dialogId) {
		case DIALOG_TRACK_INFO:
			LayoutInflater dialogInflater = LayoutInflater.from(this);
			dialogView = dialogInflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(dialogView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
                    public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
                    } })
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(getString(R.string.getting_track_info));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
				if (trackInfoTask != null) {
					trackInfoTask.cancel(true);
					trackInfoTask = null;
					trackInfoItem = null;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}});
			return loadingDialog;
		}
		return super.onCreateDialog(dialogId);
	}
	

	@Override
	public void onBackPressed() {    	
		super.onBackPressed();
	}

	@Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Runs on each showDialog. The info dialog is refilled from the track fields every time:
		// the title falls back to track_has_no_title, and each other section's heading, rule and
		// text are hidden when its value is null or empty. The progress dialog's preparation
		// starts the lookup itself.
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && dialogView != null) {
				TextView title = (TextView) dialogView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(
						(trackTitle != null && trackTitle.length() > 0)
							? trackTitle : getString(R.string.track_has_no_title));
				}
				
				View artistHeading = dialogView.findViewById(R.id.artist_heading);
                View artistLine = dialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) dialogView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(android.view.View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(android.view.View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(android.view.View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(android.view.View.GONE);
					if (artistLine != null) artistLine.setVisibility(android.view.View.GONE);
					if (artistText != null) artistText.setVisibility(android.view.View.GONE);
				}
				
				View albumHeading = dialogView.findViewById(R.id.album_heading);
				View albumLine = dialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) dialogView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(android.view.View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(android.view.View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(android.view.View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(android.view.View.GONE);
					if (albumLine != null) albumLine.setVisibility(android.view.View.GONE);
					if (albumText != null) albumText.setVisibility(android.view.View.GONE);
				}

				View yearHeading = dialogView.findViewById(R.id.year_heading);
				View yearLine = dialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) dialogView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(android.view.View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(android.view.View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(android.view.View.VISIBLE);
					}					
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(android.view.View.GONE);
					if (yearLine != null) yearLine.setVisibility(android.view.View.GONE);
					if (yearText != null) yearText.setVisibility(android.view.View.GONE);
				}
				
				View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) dialogView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(android.view.View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(android.view.View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(android.view.View.VISIBLE);
					}					
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(android.view.View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(android.view.View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(android.view.View.GONE);
				}

                View descriptionHeading = dialogView.findViewById(R.id.description_heading);
				View descriptionLine = dialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) dialogView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(android.view.View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(android.view.View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(android.view.View.VISIBLE);
						final ScrollView scroller = (ScrollView) dialogView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posted so the scroll happens after layout; before the content is
							// measured, scrollTo would be clamped to 0 and the restored offset
							// lost.
							scroller.post(new Runnable() {
								public void run() {
						            scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(android.view.View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(android.view.View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(android.view.View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// The item was chosen from the context menu or restored from the bundle. A live stream
			// whose URL equals lastBadHtml skips the network and shows the dialog without
			// metadata; other live streams run StreamInfoTask. Assets are read from an asset file
			// descriptor, other items fetched by URL.
			AudioItem trackInfoItem = this.trackInfoItem;
			if (trackInfoItem != null) {
				if (trackInfoItem.streamType.isLive()) {
					// Skip the lookup for a stream whose info page already failed
					if (isNewHtmlSource(trackInfoItem.url)) {
						this.trackInfoItem = trackInfoItem;
						StreamInfoListener trackInfoListener = new StreamInfoListener(this, trackInfoItem);
						StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{trackInfoItem.url});
					}
					else {
						showTrackInfo(trackInfoItem, TrackMetadata.empty());
					}
                }
				else {
                    this.trackInfoItem = trackInfoItem;
					TrackInfoListener trackInfoListener = new TrackInfoListener(this, trackInfoItem);
                    if (trackInfoItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetTask;
						try {
							String url = trackInfoItem.url;
							String folder = playlist != null ? playlist.folder : null;
							// E.g. folder "radio" and URL "a.mp3" give "radio/a.mp3"; a null or
							// empty folder leaves "a.mp3".
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException ex) {
							// The lookup state is cleared before the error runnable is posted, so
							// that runnable finds no pending item and shows the error toast.
							ex.printStackTrace();
							trackInfoTask = null;
                            this.trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, trackInfoItem));
							}
						}
					}
					else {
						MetadataFetchTask hostedTask = new MetadataFetchTask(trackInfoListener);
						trackInfoTask = hostedTask;
						hostedTask.execute(new String[]{trackInfoItem.url});
					}
                }
			}
			else {
				// With no item to look up, a toast is posted instead of starting a task.
				if (handler != null) {
					handler.post(new NoTrackInfoRunnable(this));
				}
			}
			break;
		}
	}

	// Hooks of the track info helpers: end the lookup, new content, prepare the dialog.
	void clearTrackInfoState() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
	}

	// called from the track info listeners and TrackInfoErrorRunnable
	void showTrackInfo(final AudioItem trackInfoItem, final TrackMetadata metaData) {
		// Clears the lookup state at once, then does the dialog work on the handler. Metadata
		// counts as present only when it is not the object TrackMetadata.empty() returns, compared
		// by reference. With a song title the description is the item title, two line separators
		// and the song title; the stream-status text lists status, listeners, peak, maximum and
		// bitrate, one per line.
		trackInfoTask = null;
		this.trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() { public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				String description = "";
				String shoutcast = "";
				String line = System.getProperty("line.separator");
				if (metaData != null && metaData != TrackMetadata.empty()) {
					description = metaData.getSongTitle();
					if (description.length() > 0) {
						description = trackInfoItem.title + line + line + metaData.getSongTitle();
					}
					else {
						description = trackInfoItem.title;
					}
					// A streamStatus of 0 shows the offline text; any other value shows the online
					// text.
					shoutcast =
						getString(
							(metaData.streamStatus == 0)
								? R.string.metadata_status_offline
								: R.string.metadata_status_online) + line +
						getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + line +
						getString(R.string.metadata_peak_listeners, metaData.peakListeners) + line +
						getString(R.string.metadata_max_listeners, metaData.maxListeners) + line +
						getString(R.string.metadata_bitrate, metaData.bitrate);
				}
				else {
					description = trackInfoItem.title;
				}
				// Album, artist and year are blanked so onPrepareDialog hides those sections, and
				// the scroll offset resets to the top for the new content.
				trackTitle = description;
				trackAlbum = "";
				trackArtist = "";
				trackYear = "";
				trackShoutcast = shoutcast;
				trackDescription = trackInfoItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewHtmlSource(trackInfoItem.url);
			}});
		}
	}

	// ------------------------------------------ AdView ------------------------------------------

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout adPanel = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adPanel);
	}

    // ------------------------------------------ Indicators and Buttons ------------------------------------------

	@Override
	public void onClick(View v) {
		// Play uses the list's current index, or 0 without a list. Previous and next go to the
		// service only while it plays this list; otherwise they just move this list's selection
		// and redraw the rows without starting playback.
		if (v != null) {
			switch (v.getId()) {
			
			    case R.id.play:
			    	if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = (playlist != null) ? playlist.currentIndex() : 0;
						intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
						startService(intent);
						eventName();
						getActivityTitleForAnalytics();
					}
			        break;

			    case R.id.pause:
		            if (audioService != null) {
		            	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		            	startService(intent);
		            }
			        break;

			    case R.id.stop:
		            if (audioService != null) {
		            	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            	startService(intent);
		            }
			        break;

			    case R.id.prev:
                    if (isPlayingThisPlaylist()) {
			            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
		            	startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
			        break;

			    case R.id.next:
                    if (isPlayingThisPlaylist()) {
			            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		            	startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
			        break;

				case R.id.indicator_shuffle:
					// Any mode other than SEQUENTIAL counts as shuffled, so the toggle always
					// lands on one of the two modes.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode;
				    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing list or
				    // mode counts as OFF, so the first tap selects ONE_TRACK.
				    switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					    case OFF:
						    repeatMode = Playlist.RepeatMode.ONE_TRACK;
						    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						    break;

					    case ONE_TRACK:
						    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						    break;

					    case ALL_TRACKS:
						    repeatMode = Playlist.RepeatMode.OFF;
						    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						    break;

					    default:
						    break;
				    }
				    break;
		    }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Forced to false when the service plays another list, so the visible button reflects this
        // list; play and pause are always set to opposite visibility.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Update button states
        if (playButton == null) playButton = (android.widget.ImageButton) findViewById(R.id.play);
		if (playButton != null) {
   			if (isPlaying) {
				playButton.setVisibility(android.view.View.GONE);
	   		}
   			else {				
 				playButton.setVisibility(android.view.View.VISIBLE);
   			}
   		}

        if (pauseButton == null) pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
   			if (isPlaying) {
				pauseButton.setVisibility(android.view.View.VISIBLE);
	   		}
   			else {
 				pauseButton.setVisibility(android.view.View.GONE);
   			}
        }
    }

    // ------------------------------------------ Listeners and Receivers ------------------------------------------

	class TrackInfoErrorRunnable implements Runnable {
		AudioItem audioItem;
		Radio227832 activity;
		TrackInfoErrorRunnable(Radio227832 activity, AudioItem audioItem) {
			super();
			this.activity = activity;
			this.audioItem = audioItem;
		}
		/**
		 * Removes the progress dialog; if a lookup item is still recorded on the activity, the
		 * info dialog opens without metadata, otherwise an error toast is shown.
		 */
		public void run() {
			this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			AudioItem trackInfoItem = this.activity.trackInfoItem;
            if (trackInfoItem != null) {
				this.activity.showTrackInfo(audioItem, TrackMetadata.empty());
			}
			else {
				Toast.makeText(this.activity, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
			}
		}
	}

	class NoTrackInfoRunnable implements Runnable {
		Radio227832 activity;
		NoTrackInfoRunnable(Radio227832 activity) {
			super();
			this.activity = activity;
		}
		public void run() {
			Toast.makeText(this.activity, R.string.error_no_track_for_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A null URL never counts as new, so a live item without a URL skips the lookup and shows its
	 * dialog without metadata.
	 */
	private boolean isNewHtmlSource(String url) {
		return url != null && ! url.equals(lastBadHtml);
	}

	/**
	 * Receives asset and URL lookup results. A null result is treated as empty, and an empty
	 * result records the item's URL in lastBadHtml before the dialog is shown; errors post
	 * TrackInfoErrorRunnable to the activity's handler.
	 */
	class TrackInfoListener implements TrackInfoTask.Listener {

		Radio227832 activity;
		final AudioItem trackInfoItem;

		TrackInfoListener(Radio227832 activity, final AudioItem trackInfoItem) {
			super();
			this.activity = activity;
			this.trackInfoItem = trackInfoItem;
		}

		@Override
		public void onTrackInfo(TrackMetadata result) {
			final TrackMetadata finalResult = (result != null) ? result : TrackMetadata.empty();
			if (finalResult == TrackMetadata.empty()) {
				this.activity.lastBadHtml = trackInfoItem.url;
			}
			this.activity.showTrackInfo(trackInfoItem, finalResult);
		}
		public void onTrackInfoError(String errorMessage) {
			Handler handler = this.activity.handler;
			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this.activity, trackInfoItem));
			}
		}
    }

	/**
	 * Same handling for live-stream lookups; here the recorded URL matters, since onPrepareDialog
	 * skips live streams whose URL equals lastBadHtml.
	 */
	class StreamInfoListener implements TrackInfoTask.Listener {

		Radio227832 activity;
		final AudioItem trackInfoItem;

		StreamInfoListener(Radio227832 activity, final AudioItem trackInfoItem) {
			super();
			this.activity = activity;
			this.trackInfoItem = trackInfoItem;
		}

		@Override
		public void onTrackInfo(TrackMetadata result) {
			final TrackMetadata finalResult = (result != null) ? result : TrackMetadata.empty();
			if (finalResult == TrackMetadata.empty()) {
				this.activity.lastBadHtml = trackInfoItem.url;
			}
			this.activity.showTrackInfo(trackInfoItem, finalResult);
		}
		public void onTrackInfoError(String errorMessage) {
			Handler handler = this.activity.handler;
			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this.activity, trackInfoItem));
			}
		}
	}

	/**
	 * Walks the list in the background, aligning the cache service's per-track records with files
	 * on disk and with playback, and returns whether any record changed. A flagged record whose
	 * file is gone loses its flag; a DOWNLOADED one gains the flag if its file exists, else drops
	 * to NONE. When CacheSettings.isCacheEnabled is false, no file counts as existing.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio227832 activity;
 
		@Override
		protected final Object doInBackground(final Object[] items) {		
			boolean modified = false;
	    	if (activity.playlist != null && activity.audioCacheService != null) {

				boolean deleteLocal = CacheSettings.isCacheEnabled();
	        	boolean loadLocal = CacheSettings.isAutoDownloadEnabled();

	    		if (activity.audioService != null) {

					boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
					// With the service on another list, AudioItem.empty() is the comparison item,
					// and the current-track states further down are skipped because playingThis is
					// false.
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int pos = 0; pos < count && ! isCancelled(); pos++) {
						AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
							String url = item.url;
							boolean currentTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.isLoaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.flagged) {
									boolean fileExists = deleteLocal
											&& activity.audioCacheService != null
											&& cacheItem.localPath != null && cacheItem.localPath.length() > 0
											&& (new File(activity.audioCacheService.getLocalPath(cacheItem.localPath))).exists();

									if (! fileExists) {
										activity.audioCacheService.setFlag(url, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = deleteLocal
											&& activity.audioCacheService != null
											&& cacheItem.localPath != null && cacheItem.localPath.length() > 0
											&& (new File(activity.audioCacheService.getLocalPath(cacheItem.localPath))).exists();

									if (fileExists) {
										activity.audioCacheService.setFlag(url, true);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
                                    modified = true;
                                }
								CacheItem.CacheState downloadState = cacheItem.state;
								// Queued records start downloading when auto-download is on;
								// PLAYING or STREAMING records other than the service's current
								// track fall back to STOPPED.
								if (loadLocal && downloadState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.streamType.isLive()) {
										activity.audioCacheService.download(item.url);
									}
								}
								else if (downloadState == CacheItem.CacheState.PLAYING
									|| downloadState == CacheItem.CacheState.STREAMING) {
									if (! playingThis || ! currentTrack) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service leaves its record
							// unchanged.
							if (playingThis && currentTrack) {
								if (activity.audioService.isPlaying()) {						
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the file checks run; playback states are left as they
					// are.
					int count = activity.playlist.size();
					for (int pos = 0; pos < count && ! isCancelled(); pos++) {
						AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.isLoaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.flagged) {
									boolean fileExists = deleteLocal
											&& activity.audioCacheService != null
											&& cacheItem.localPath != null && cacheItem.localPath.length() > 0
											&& (new File(activity.audioCacheService.getLocalPath(cacheItem.localPath))).exists();

									if (! fileExists) {
										activity.audioCacheService.setFlag(url, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = deleteLocal
											&& activity.audioCacheService != null
											&& cacheItem.localPath != null && cacheItem.localPath.length() > 0
											&& (new File(activity.audioCacheService.getLocalPath(cacheItem.localPath))).exists();

									if (fileExists) {
										activity.audioCacheService.setFlag(url, true);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled () {
		}

		/**
		 * Redraws the rows only when a record changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			if (! isCancelled()) {
				if (modified && activity.recyclerView != null){
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Ignores each broadcast while the service plays another list. State changes set title,
	 * buttons, blink and time: Preparing resets the time, Stopped clears the title unless it shows
	 * no_track, Playing refreshes from the service, Paused starts the blink; the rows are then
	 * redrawn. A state name matching no constant makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }

			if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {

            	String stateName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
	            intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
	            case Preparing:
            		if (audioService != null) {
            			setTrackTitle(audioService.getCurrentTitle());
            		}
    				updatePlayPauseButtons(true);
    				stopBlink();
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
	            	break;

	            case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
	            	break;

	            case Playing:
	    			updateNowPlaying();
					updatePlayPauseButtons(true);
					stopBlink();
					break;

	            case Paused:
 					updatePlayPauseButtons(false);
   					startBlink();
	            	break;

				default:
	            	break;
	            }
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
	        }
			else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing seek position reads as 0 and shows as the formatted zero time.
					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormat.format(seekPos));
				}
				else {
					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(seekPos));
				}
			}
			else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder. After a stop, while the title still
                // holds real text, incoming text becomes an empty title so the stopped track's
                // text does not return.
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
				else {
					if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
                }
                setTrackTitle(nowPlaying);
			}
			else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * LOADED and EXPANDED replace this list with the manager's current one, give it the stored
	 * repeat mode and current shuffle mode, sync it to the service and redraw; LOADED also saves
	 * it and refreshes the now-playing display, while EXPANDED stops the spinner. NOT_LOADED falls
	 * back to expansion, and ERROR_EXPANDING also stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
     			// Decided before the list is replaced, so it compares the service with the
     			// previous list: true when the service holds no list or a matching one. It can
     			// only become true with a service present, which the calls on audioService further
     			// down rely on.
     			boolean playbackStartingOrResuming = false;
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
     				playbackStartingOrResuming = (svcPlaylist == null) || svcPlaylist.matches(playlist);
     			}
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        audioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio227832_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// A loaded list takes the stored repeat mode and the current shuffle mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();

					if (playbackStartingOrResuming) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								startBlink();
							}
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
     			boolean playbackStartingOrResuming = false;
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
     				playbackStartingOrResuming = (svcPlaylist == null) || svcPlaylist.matches(playlist);
     			}
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        audioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio227832_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();						

					if (playbackStartingOrResuming) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if ("net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
 					}
				}
			}
		}
	}

	// ------------------------------------------ Activity Lifecycle ------------------------------------------

	@Override
	protected void onStart() {
		// Binds the service once, with audioBound and bindPending preventing a second bind,
		// registers each receiver only if not already registered, then refreshes the display. The
		// receivers use the local broadcast manager, so only broadcasts sent inside this app reach
		// them.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (! audioBound && ! bindPending) {
			bindPending = true;
			// The START action carries the player type in the intent used for binding; the
			// connection itself is handled by audioConnection.
			Intent intent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
			bindService(
				intent,
				audioConnection,
				Context.BIND_AUTO_CREATE
			);
		}
	
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.Radio227832.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateNowPlaying();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves scroll and player state each time the screen leaves the foreground.
		savePosition();
		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

        // Keys written here must match those onCreate reads, including the "LastBad7Html"
        // spelling. While the dialog shows, its scroll offset is read live from the ScrollView.
        if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && dialogView != null) {
			View scrollView = dialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) { 	
		super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume() {
		super.onResume();
    }

	@Override
	protected void onStop() {
		// Saves the list when it is expandable and the manager is not already saving or expanding,
		// cancels the cache sync, unbinds, and unregisters the receivers, nulling them so onStart
		// registers fresh ones. Blink and progress stop, and the cached title view and seek bar
		// are dropped so they are looked up again after a restart.
		super.onStop();

		// Save playlist if updates were received.
		if (playlistExpandable) {
			if (! Radio227832_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		stopBlink();
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		trackTitleView = null;

		seekBar = null;
		hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Stops a running lookup and drops the service reference before the base class tears the
        // activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		// On return from the stopped state: an EXPANDED status re-expands and SAVED reloads with a
		// maximum age of 86,400,000 ms, while any other status leaves the list as it is. Lists
		// that are not expandable are left alone.
		super.onRestart();
		
		// Expand or load list
    	if (playlistExpandable) {
 			AdManager.refresh();
			PlaylistStatus status = Radio227832_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24); // 24 hours
			}
		}
	}

    @Override
    protected void onToolbarSwatchReady(int tintColor, int selectedColor) {
		// A tint of -1 leaves the control-bar background unchanged; the selected color always goes
		// to applyThemeColor, where -1 means the toolbar theme's text color.
		boolean updateBackground = tintColor != -1;
		if (updateBackground) {
			swatchColor = tintColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(swatchColor);
		}
		applyThemeColor(selectedColor);
	}

	/**
	 * With -1 and a resolvable toolbar theme, the color becomes that theme's text color; if the
	 * attribute does not resolve, the previous color is kept. themedColor is then the theme's tint
	 * of that color. The chosen color tints the play, pause and stop buttons and colors the title
	 * and time text.
	 */
	private void applyThemeColor(int selectedColor) {
		// -1 means: take the color from the toolbar theme
		if (selectedColor == -1) {
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				selectedColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
				this.selectedColor = selectedColor;
			}
		}
		else {
			this.selectedColor = selectedColor;
		}
		themedColor = this.selectedColor;
		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			themedColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, resId), this.selectedColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.selectedColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.selectedColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// ------------------------------------------ Utility ------------------------------------------

	private static String eventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds "title (album, artist, year) url", leaving out empty parts and omitting the
	 * parentheses when all three are empty, then wraps it in listening_to. E.g. title "Song", no
	 * album, artist "Band", year "1999" and URL u give "Song (Band, 1999) u". Without a title the
	 * URL alone is used; a null item yields listening_to with an empty string.
	 */
	private String nowPlayingText(AudioItem audioItem) {
		String songName = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				songName = title;
				if (hasAlbum || hasArtist || hasYear) {
					songName += " (";
					if (hasAlbum) {
						songName += album;
						if (hasArtist) songName += ", " + artist;
						if (hasYear) songName += ", " + year;
					}
					else if (hasArtist) {
						songName += artist;
						if (hasYear) songName += ", " + year;
					}
					else if (hasYear) {
						songName += year;
					}
					songName += ")";
				}
				if (audioItem.hasUrl()) {
					if (songName.length() > 0) {
						songName += " ";
					}
					songName += audioItem.url;
				}
			}
			else {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					songName = audioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, songName);
	}

}
