/*
 * Shows a fixed list of radio tracks in a RecyclerView, drives playback through a bound
 * AudioService, and offers per-track actions: set as ringtone, notification or alarm sound, share,
 * show track info, and cache downloads. The playlist is built straight from resource arrays, or,
 * when Playlist.isExpandable reports expandable entries, it is loaded, expanded and saved by
 * Radio155908_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers and onStop undoes
 * both, so code that needs the service checks audioService and isPlayingPlaylist first. Fields
 * carry state between asynchronous callbacks: the permission flows keep a menu group and track
 * index until the system answers, and the track info lookups fill the trackInfo* strings before
 * showDialog(2) copies them into the dialog in onPrepareDialog.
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

public class Radio155908 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultFlag = true;
	/**
	 * One checker is shared by every instance of the activity; isParentReachable asks it about
	 * "material".
	 */
	private static MivorioActivity.ParentChecker versionChecker = new MivorioActivity.ParentChecker();

	// Views
	private View trackInfoView;

	// Track info dialog
	int trackInfoScrollY;
	/**
	 * These are the texts of the track info dialog (id 2). fillTrackInfo and the lookup listeners
	 * fill them, onSaveInstanceState and onCreate carry them across recreation, and
	 * onPrepareDialog hides any section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * This is the item whose info the progress dialog (id 3) is fetching. The context menu sets it
	 * and onPrepareDialog(3) reads it to start the lookup. It is cleared when a result arrives or
	 * the lookup is cancelled, and it is saved as GettingTrackInfo so a recreated activity fetches
	 * again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup is kept here so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the URI of the last stream whose metadata lookup returned null. isNewHtml compares
	 * against it so that stream is not queried again, and it survives recreation under the
	 * LastBad7Html key. It is volatile, so a write made on any thread is seen by the others.
	 */
	volatile String lastBadHtml;

	// Caching and syncing
	private CacheSyncTask cacheTask;

	// Audio controls and playlist
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the service and the playlist are present. The
	 * service connection or refreshAdapter consumes it and resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh spinner that was requested before the options menu existed.
	 * onCreateOptionsMenu shows the spinner once it has found refreshMenuItem. The flag is saved
	 * across recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether the options menu keeps the refresh item. It is true when the playlist has
	 * expandable entries, and it is saved across recreation.
	 */
	private boolean needRefreshAction;

	// Broadcasts
	private LocalBroadcastManager broadcastManager;
	/**
	 * These local-broadcast receivers are registered in onStart and unregistered and set to null
	 * in onStop. The null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Audio service
	boolean showingTrackInfo;
	/**
	 * This is the list shown on screen. It may be a different object from the service's playlist:
	 * isSameAs decides whether both describe the same list, and the service connection adopts the
	 * service's object when they do.
	 */
	private Playlist playlist;
	private PendingLoader pendingLoader;
	/**
	 * These views are looked up lazily with findViewById and then kept. onStop sets titleView and
	 * progressBar back to null so they are found again after a restart.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not resolved yet. onCreate fills it from AppInfo.getAppNameResId, and the share
	 * paths use it to name the app when there is nothing else to share.
	 */
	int themeIconRes = -1;
	/**
	 * -1 means no permission flow is in progress. The request holds the context-menu group (1
	 * ringtone, 2 notification, 3 alarm), which is also used as the runtime permission request
	 * code, and the type holds the track index. Both are reset to -1 when the flow ends, whether
	 * it was granted, refused or cancelled.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast object is created lazily and reused by showToast for every message.
	 */
	private Toast toast = null;
	private int textColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;
	/**
	 * Holds the last text passed to setTrackTitle. It is saved as StatusText, and the stop
	 * handling compares it with R.string.no_track to decide whether to blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * serviceBindRequested stops onStart from calling bindService a second time while a bind is
	 * pending. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	/**
	 * Stays null until cacheConnection connects. Cache actions then fall back to sending an intent
	 * to AudioCacheService, except cancel, which needs the bound service.
	 */
	private AudioCacheService cacheService;

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on. With these values, only track info and share are offered from
	 * this screen.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;

	// Utilities
	private boolean titleBlinkVisible = false;
	/**
	 * The Handler is created along with the activity on the UI thread, so the runnables it posts
	 * run there. The lookup results pass through it before they touch dialogs.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Holds the track index from the AutoPlayTrack intent extra, or -1 for none. It is set only on
	 * a fresh launch and goes back to -1 once it has been used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs when AudioService binds. It stores the service, refreshes the controls, reconciles the
	 * activity's playlist with the one the service holds, and then runs any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			ServiceBinder serviceBinder = (ServiceBinder)service;
			// The binder carries a reference to the service object, which is cast to AudioService
			// here.
			Radio155908.this.audioService = (AudioService)serviceBinder.reference.get();
			serviceBound = true;

			// The controls are updated first. Then the paused blink is resumed if the service sits
			// paused on this playlist.
			updatePlayerUi();
			if ((audioService != null) &&
				isPlayingPlaylist() &&
				(audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			// If the service already holds a non-empty list that isSameAs ours, the activity
			// adopts the service's object so both share index and state. If the service has no
			// list or an empty one, the activity hands over its own. A different non-empty list in
			// the service is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist changingFrom = audioService.getPlaylist();
				if ((changingFrom != null) && (changingFrom.size() != 0)) {
					if (playlist.isSameAs(changingFrom)) {
						playlist = changingFrom;
						// playerType is set to 3, the same value the start intents send as
						// PLAYER_TYPE. Auto-resume is switched off after each hand-over.
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(changingFrom);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				// A pending AutoPlayTrack index takes priority over the generic autoplay flag.
				// Both are cleared so the request runs only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			ServiceBinder serviceBinder = (ServiceBinder)service;
			Radio155908.this.cacheService = (AudioCacheService)serviceBinder.reference.get();
			cacheBound = true;
			// The service reference and cacheBound are set first. Then the service is pointed at
			// audio_cache.dat and this screen's own cache file is loaded if it exists.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfNotMissing("Radio155908_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			cacheBound = false;
			pendingLoader = null;
		}
	};

	// Makes the current time text blink while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// Each tick flips the visibility, so the time text alternates between visible and
			// invisible. stopBlinking stops the timer and restores VISIBLE.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and the elapsed time once, then reposts itself after 1000 ms only while
	 * the service reports playing, so the loop ends by itself after a pause or stop.
	 * updatePlayerUi removes any queued copy before it posts, which keeps a single loop running.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if (audioService != null) {
				if (progressBar != null) {
					int pos = audioService.getPosition();
					// -1 from getPosition means no position is known, so the time text falls back
					// to 0:00.
					if (pos != -1) {
						progressBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						progressBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. Whichever of artist, album and year are non-empty follow
	 * the title in parentheses, joined by ", ", and the URI is appended when hasUrl is true. For
	 * example, title "Jazz FM" with an empty artist, album "Live" and year "1999" gives "Jazz FM
	 * (Live, 1999)". Without a title the bare URI is used. For a null item, or one with neither,
	 * an empty string goes into R.string.listening_to.
	 */
	private String describeItem(AudioItem item) {
		String description = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasYear) title += ", " + year;
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) title += ", " + year;
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				description = title;
			} else {
				if ((item.uri != null) && (item.uri.length() > 0)) {
					description = item.uri;
				}
			}
		}
		String listeningToText = getString(R.string.listening_to, description);
		return listeningToText;
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Runs the storage-permission step of the set-as-sound flow. dialogId is the context-menu
	 * group, and it is also the permission request code, so onRequestPermissionsResult can map the
	 * answer back. trackIndex is kept in pendingPermissionType for that callback. If the
	 * permission is already granted, setAsRingtone runs at once and the pending pair is cleared.
	 * Otherwise the method returns after showing the rationale dialog or the system request.
	 */
	private void ensureStoragePermission(int dialogId, int trackIndex) {

		// The pair is stored before any dialog opens because the answer arrives later, in a
		// callback that reads these fields.
		pendingPermissionRequest = dialogId;
		pendingPermissionType = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Not yet granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Must show a dialog explaining why we need this permission.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// OK requests the permission with the stored code. Cancel, or any
								// other button, ends the flow by clearing the pair.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
												Radio155908.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Clear pending request.
									pendingPermissionRequest = -1;
									pendingPermissionType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								// Clear pending request.
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						});
			} else {
				// No explanation needed; request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						dialogId);
			}
			return;
		}
		// A dialogId other than 1, 2 or 3 does nothing except clear the pending pair.
		switch (dialogId) {
		case 1:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		// Clear pending request.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing
	 * maxAgeMilliseconds through. Callers pass 86,400,000 ms (24 hours), or 0 while track info is
	 * showing or being fetched. The outcome arrives later as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent playlistManagerIntent = new Intent(
				"net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.action.LOAD",
				null,
				this,
				Radio155908_PlaylistManager.class);
		playlistManagerIntent.putExtra(
				"net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME",
				"Radio155908_playlist.json");
		playlistManagerIntent.putExtra(
				"net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(playlistManagerIntent);
	}

	/**
	 * One click listener serves both buttons and tells them apart by which. The cancel listener
	 * covers the back button and touches outside the dialog.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/** Ends the lookup: the track info helpers call this before they fill the fields. */
	void clearTrackInfoTask() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** New content: the dialog opens at its top. */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	/** The info dialog is filled by onPrepareDialog, so nothing needs preparing here. */
	void prepareTrackInfoDialog() {
	}

	void handleTrackMetadata(AudioItem item, TrackMetadata metadata) {
		showTrackInfo(item, metadata);
	}

	/**
	 * Clears the lookup state at once. Then, on the handler's thread, it swaps the progress dialog
	 * (3) for the info dialog (2). fillTrackInfo and showingTrackInfo must be set before
	 * showDialog, because showDialog triggers onPrepareDialog, which fills the view only when
	 * showingTrackInfo is true.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the dialog fields from an item and optional stream metadata. When metadata is neither
	 * null nor the TrackMetadata.empty() instance, the current song goes under the title after a
	 * blank line, and the stream section lists status, listeners, peak, maximum and bitrate, one
	 * per line. Otherwise only the item title is used and the stream section is empty, which hides
	 * it. Artist, album and year are reset to empty on every call, so callers that have them
	 * assign them afterwards.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {

		String shoutcast;
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// For example, item title "Station" with song "Artist - Song" gives "Station", two
			// line separators, then "Artist - Song". An empty song title leaves just "Station".
			trackInfoTitle = (metadata.getSongTitle().length() > 0)
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: item.title;
			// A streamStatus of 0 is shown as offline, and any other value as online.
			String status = getString(metadata.streamStatus != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			String listeners = getString(R.string.metadata_current_listeners,
					metadata.currentListeners,
					metadata.uniqueListeners);
			String peakListeners = getString(R.string.metadata_peak_listeners,
					metadata.peakListeners);
			String maxListeners = getString(R.string.metadata_max_listeners,
					metadata.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate,
					metadata.bitrate);
			shoutcast = status + lineSeparator
					+ listeners + lineSeparator
					+ peakListeners + lineSeparator
					+ maxListeners + lineSeparator
					+ bitrate;
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the shuffle mode to both the activity's playlist and the service's, which may be
	 * separate objects. It stores the enum name under PLAYLIST_MODE, which getPlaylistMode reads
	 * first, and shows a toast unless message is null or empty, as it is from the options menu.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}

		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Works like setPlaylistMode for repeat: it updates the service through setRepeatMode, sets
	 * the local playlist field, and stores REPEAT_MODE, which every playlist load applies again.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Returns true for a non-null html that differs from lastBadHtml. While lastBadHtml is null,
	 * every non-null URI counts as new.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * Returns false without a cache service or with a null or empty name. Otherwise it checks
	 * whether a file exists at the service's local path for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return (cacheService != null)
				&& (fileName != null)
				&& (fileName.length() > 0)
				&& new File(cacheService.getLocalPath(fileName)).exists();
	}

	/**
	 * Pause replaces play only when startingOrPlaying is true and the service is on this
	 * activity's playlist. If the service is playing some other list, this screen still offers
	 * play.
	 */
	private void updatePlayButtons(boolean startingOrPlaying) {

		boolean playingPlaylist = (startingOrPlaying
				&& isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playingPlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playingPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Stores the same group and track pair as ensureStoragePermission. On OK it opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult(50) picks
	 * the pair up and continues with the storage step.
	 */
	private void showWriteSettingsDialog(int dialogId, int trackIndex) {

		pendingPermissionRequest = dialogId;
		pendingPermissionType = trackIndex;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Clear pending request.
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					// Clear pending request.
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
			});
	}

	/**
	 * Hands a freshly loaded or expanded list to the service while keeping the selection. When the
	 * service's list is not isEqualTo the activity's playlist but isSameAs the new one, the
	 * current index carries over. When it is neither, the method returns without touching the
	 * service. When the service has no list at all, the new list is set directly. In every case
	 * that reaches the end, playerType becomes 3.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {

		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the track the service is playing selected in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept if it still points at the playing item.
					// Otherwise the playing item is searched in the new list, first as an item and
					// then by URI. For example, if index 4 no longer holds the playing item and
					// the item is found at 7, then 7 is selected. If it is not found, -1 fails
					// isValidIndex and the new list keeps its own index.
					if ((index == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's current playback state, so screens that read
				// playerState match the player.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A labelColor of -1 means none was given, so the color is read from the toolbar_theme
	 * attribute. If that attribute is absent, textColor keeps its previous value. accentColor
	 * starts as textColor and is replaced by the toolbar theme's tint when that theme exists. The
	 * play, pause and stop icons and the title and time texts are then tinted with textColor.
	 */
	private void applyToolbarTheme(int labelColor) {

		if (labelColor == -1) {
			// No label text color specified; try to find it from the toolbarTheme
			// attribute in styles.
			final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				labelColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				textColor = labelColor;
			}
		} else {
			textColor = labelColor;
		}
		accentColor = textColor;

		// Use the accent color of the toolbar swatch theme, if one is specified.
		final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarThemeId), textColor);
		}

		ImageView ctlPlay = (ImageView)findViewById(R.id.play);
		if (ctlPlay != null) {
			ctlPlay.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView ctlPause = (ImageView)findViewById(R.id.pause);
		if (ctlPause != null) {
			ctlPause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView ctlTrackTitle = (TextView)findViewById(R.id.track_title);
		if (ctlTrackTitle != null) {
			ctlTrackTitle.setTextColor(textColor);
		}
		TextView ctlCurrentTime = (TextView)findViewById(R.id.time_current);
		if (ctlCurrentTime != null) {
			ctlCurrentTime.setTextColor(textColor);
		}
		ImageView ctlStop = (ImageView)findViewById(R.id.stop);
		if (ctlStop != null) {
			ctlStop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks the preconditions and hands the work to SetRingtoneService. External storage must be
	 * mounted, the index must be valid in the current playlist, and the item must not be a live
	 * stream. Only the ringtone type also needs a device with telephony. Each failure shows a long
	 * toast naming the reason. The service receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {

		boolean canSet = true;
		String mediaState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(mediaState)) {
			canSet = false;
		}
		if (canSet) {
			AudioItem item = null;
			Playlist selectedPlaylist = playlist;
			if (selectedPlaylist != null) {
				if (selectedPlaylist.isValidIndex(trackIndex)) {
					item = selectedPlaylist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isStream()) {
						// Cannot set a ringtone from a live stream.
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds skip this check, so they can still be set on a
					// device without telephony.
					if (!hasPhoneService()) {
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
					}
					// Start background service to set the ringtone
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER",
							selectedPlaylist.folder);
					ringtoneIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(ringtoneIntent);

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Makes trackIndex current in the playlist, gives the playlist to the service and sends it a
	 * play intent with TRACK_INDEX. The playlist index is set even when the adapter has no item
	 * there or the service is not connected, in which case nothing else happens.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null)
				? (AudioItem)adapter.getItem(trackIndex)
				: null;

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing titleView makes the next updatePlayerUi call read the now-playing text
			// again.
			titleView = null;

			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * The text goes into statusText even when the view is missing, so it is saved and restored
	 * with the instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types that the menu uses. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager. An expander
	 * with this screen's path, shuffle mode and id is built and stored as the manager's current
	 * playlist. Then an EXPAND request carries the resource ids of the track files, titles,
	 * descriptions and types, and asks for the result to be saved to the same JSON file that
	 * loadPlaylist reads. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	 */
	private void refreshPlaylist() {

		Intent playlistManagerIntent = new Intent(
				"net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Radio155908_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio155908/radio_playlist_551366_260045_155908";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio155908_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistManagerIntent.putExtra(
				"net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio155908_track_files);
		playlistManagerIntent.putExtra(
				"net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio155908_track_titles);
		playlistManagerIntent.putExtra(
				"net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio155908_track_descriptions);
		playlistManagerIntent.putExtra(
				"net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio155908_track_types);
		playlistManagerIntent.putExtra(
				"net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME",
				"Radio155908_playlist.json");
		playlistManagerIntent.putExtra(
				"net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(playlistManagerIntent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, with this activity as its context and both listeners, or
	 * points the existing adapter at the current playlist. It then scrolls to the row saved by
	 * savePlaybackState and runs any pending autoplay. A pending track index is consumed whether
	 * or not it plays. autoPlayPending is cleared only when both the playlist and the service are
	 * present.
	 */
	private void refreshAdapter() {

		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio155908));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int savedIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				// Request is for a particular track number.
				boolean autoPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different list,
				// so playback of this list that is already under way is not restarted.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !autoPlaylistMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				// Request is for the first track.
				boolean autoPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !autoPlaylistMatch)) {
					playTrack(0);
				}
			} else {
				return;
			}
			// Only want this to happen one time.
			autoPlayPending = false;
		}
	}

	/**
	 * The shuffle and repeat modes live in a preferences file named after AudioActivity rather
	 * than this class. Any activity that opens the same name sees the same values.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Uses the stored preference first. Without one it falls back to the current playlist's mode,
	 * then the service's, then SEQUENTIAL. A stored string that is not a ShuffleMode name makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {

		String stored = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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

	/**
	 * Saves, in the activity's private preferences, the first fully visible row and, when a
	 * playlist exists, its player state and current index. refreshAdapter reads listIndex back to
	 * restore the scroll position.
	 */
	private void savePlaybackState() {

		if (layoutManager == null) {
			return;
		}
		// NO_POSITION, meaning no row is fully visible, is saved as 0.
		int firstDisplayedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstDisplayedIndex == RecyclerView.NO_POSITION) {
			firstDisplayedIndex = 0;
		}
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", firstDisplayedIndex);
		if (playlist != null) {
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * True when the service is connected and holds the same list as this screen. Most UI updates
	 * are skipped otherwise, so another playlist playing in the service does not drive these
	 * controls.
	 */
	private boolean isPlayingPlaylist() {
		return ((audioService != null)
				&& (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	private void stopBlinking() {
		if ((titleBlinker != null) && (currentTimeView != null)) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Below Android 6.0 (M) there is no runtime write-settings grant, so the method returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				canWrite = false;
			}
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on
	 * Wi-Fi-only tablets, returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Replaces the refresh icon with an indeterminate spinner. Before the menu exists it only sets
	 * progressStartPending, which onCreateOptionsMenu acts on later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Also clears the pending flag, so a refresh that has finished or stopped does not bring the
	 * spinner back when the menu is rebuilt.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressStartPending = false;
	}

	/**
	 * Refreshes the controls only while the service plays this playlist. The title is set only
	 * when titleView is null, which is the case the first time and after playTrack or onStop has
	 * cleared it.
	 */
	private void updatePlayerUi() {
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				if (audioService.hasTrack()) {
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int nowPosition = audioService.getPosition();
					if (nowPosition != -1) {
						setCurrentTimeText(TimeFormat.format(nowPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					// The queued updater is removed before posting, which keeps a single progress
					// loop running.
					if (audioService.isPlaying() && (currentTimeView != null)) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setCurrentTimeText("0:00");
				}
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Publishes the current playlist to the manager's static slot and asks the manager to write it
	 * to the JSON file. PLAYLIST_SAVED or ERROR follows as a broadcast.
	 */
	private void savePlaylist() {

		Intent playlistManagerIntent = new Intent(
				"net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.action.SAVE",
				null,
				this,
				Radio155908_PlaylistManager.class);
		playlistManagerIntent.putExtra(
				"net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME",
				"Radio155908_playlist.json");
		Radio155908_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	private void startBlinking() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	@Override
	public final void onItemClick(int index) {

		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id names the action and the item id carries the track index, so
	 * onContextItemSelected can read both back. An invalid index leaves the menu empty. The track
	 * info entry is added only when the item exists.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackNo) {

		// The caller tells us which track but has not already set it.
		if ((playlist != null) &&
				playlist.isValidIndex(trackNo)) {
			AudioItem item = playlist.getItem(trackNo);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackNo, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, which matches the check in
			// setAsRingtone.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, trackNo, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, trackNo, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, trackNo, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, trackNo, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio155908_activity_title);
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
		return versionChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from the write-settings screen opened by showWriteSettingsDialog. The
	 * result code is not used; canWrite decides. If the permission is now granted and a pair is
	 * pending, the flow moves on to the storage permission step. Otherwise the pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				// Requested permission was granted
				if ((pendingPermissionRequest != -1) &&
						(pendingPermissionType != -1)) {
					ensureStoragePermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				// Permission was denied; clear pending request.
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts its current index, or 0 without a
	 * playlist. Pause and stop only send the service action. Previous and next go through the
	 * service when it plays this list; otherwise they just move the local selection and redraw.
	 * The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast.
	 */
	@Override
	public void onClick(View v) {

		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent startIntent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				startIntent.putExtra(
						"net.mivorio.dev260045.app551366.extra.TRACK_INDEX",
						playlist != null
								? playlist.getCurrentIndex()
								: 0);
				startIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
				startService(startIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// isPlayingPlaylist returning true implies audioService is non-null here.
			if (isPlayingPlaylist()) {
				Intent previousIntent = new Intent(audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
				startService(previousIntent);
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
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a
			// playlist it starts from OFF, so the next mode is ONE_TRACK.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Dispatches on the group id, while the item id is the track index. Items with id -1 and
	 * unknown groups go to the superclass, and handled groups return true. Groups 1 to 3 are
	 * ignored while their menu flag is off. Otherwise they first need WRITE_SETTINGS, opening the
	 * settings screen when it is missing, and then the storage permission before setAsRingtone
	 * runs.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				if (!ringtoneMenuEnabled) {
					break;
				}
				if (canWriteSettings()) {
					ensureStoragePermission(1, itemId);
				} else {
					showWriteSettingsDialog(1, itemId);
				}
				break;
			case 2:
				if (!notificationMenuEnabled) {
					break;
				}
				if (canWriteSettings()) {
					ensureStoragePermission(2, itemId);
				} else {
					showWriteSettingsDialog(2, itemId);
				}
				break;
			case 3:
				if (!alarmMenuEnabled) {
					break;
				}
				if (canWriteSettings()) {
					ensureStoragePermission(3, itemId);
				} else {
					showWriteSettingsDialog(3, itemId);
				}
				break;
			case 4: {
				if (!shareMenuEnabled) {
					break;
				}
				String listeningToText = "";
				Intent shareIntent = null;
				int errorCode = 0;
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(itemId);
					if (playlistItem != null) {
						listeningToText = describeItem(playlistItem);
						if (listeningToText.length() == 0) {
							listeningToText = getString(R.string.listening_to,
									AppInfo.getAppName(this, themeIconRes));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
					} else {
						errorCode = R.string.error_could_not_get_selected_item;
					}
				} else {
					errorCode = R.string.error_no_playlist;
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				} else {
					Toast.makeText(this, errorCode, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 6:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(itemId);
					if (playlistItem != null) {
						playlistItem.type.isStream();
						// onPrepareDialog(3), triggered by showDialog, reads this item to choose
						// and start the lookup.
						pendingTrackInfoItem = playlistItem;
						showDialog(3);
					}
				}
				break;
			case 11: {
				// Download the track into the cache, then start playing it.
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(itemId);
					if ((playlistItem != null) && playlistItem.isCacheable() && !playlistItem.type.isStream()) {
						// Two fresh request codes keep the PendingIntents apart: one for the play
						// intent and one for the playlist load intent.
						int requestCode = RequestCodes.next();
						Playlist selectedPlaylist = playlist;
						String title = playlistItem.title;
						Intent playIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
						if (selectedPlaylist != null) {
							playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID",
									selectedPlaylist.id);
						}
						playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX",
								Radio155908_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", title);
						}
						// A PendingIntent that loads this screen's saved playlist travels inside
						// the play intent, next to the playlist id, manager prefix and title.
						Intent loadIntent = Radio155908_PlaylistManager.createLoadIntent(this,
								"Radio155908_playlist.json");
						playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound, the download is queued directly with the
						// play PendingIntent. Otherwise the same request goes to AudioCacheService
						// as a DOWNLOAD intent with AUTOPLAY set.
						if (cacheService != null) {
							cacheService.enqueueDownload(playlistItem.uri, false, true, autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI",
									playlistItem.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
							downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			// Download only, with AUTOPLAY false. It applies the same cacheable and non-stream
			// checks as group 11.
			case 12:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(itemId);
					if ((playlistItem != null) && playlistItem.isCacheable() && !playlistItem.type.isStream()) {
						if (cacheService != null) {
							cacheService.download(playlistItem.uri);
						} else {
							Intent downloadIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI",
									playlistItem.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service; there is no intent fallback.
			case 13:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem playlistItem = playlist.getItem(itemId);
					if (playlistItem != null) {
						cacheService.cancelDownload(playlistItem.uri);
					}
				}
				break;
			// Both groups play the chosen row through playTrack.
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause from a row acts only when that row is the current track of the list the
			// service is playing.
			case 16:
				if ((audioService != null) &&
					(playlist != null)) {
					boolean audioMatch =
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId);
					if (audioMatch) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if ((audioService != null) &&
					(playlist != null)) {
					boolean audioMatch =
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId);
					if (audioMatch) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// For the row that is playing, playback stops first. Then, when the cache service is
			// bound, the row's entry is reset with 0. The list is redrawn when anything changed.
			case 18:
				if ((audioService != null) &&
					(playlist != null)) {
					boolean changed = false;
					boolean audioMatch =
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId);
					if (audioMatch) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.reset(playlist.getEntry(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.reset(playlist.getEntry(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file for the row, through the bound service or else through a
			// DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(itemId);
					if (playlistItem != null) {
						if (cacheService != null) {
							cacheService.delete(playlistItem.uri);
						} else {
							Intent deleteIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI",
									playlistItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the radio controls into the stub, wires play, pause and stop, sets up the list,
	 * restores the saved state and then obtains the playlist. When the manager is idle, a playlist
	 * with no expandable entries is built straight from the resource arrays; otherwise the saved
	 * JSON is loaded and the list appears when PLAYLIST_LOADED arrives. When the manager is
	 * already busy, its next broadcast supplies the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize the toolbar.
		setToolbarTitle(R.string.Radio155908_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);
			View radioControls = musicControls.inflate();
			if (radioControls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Radio155908.this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIconRes == -1) {
			themeIconRes = AppInfo.getAppNameResId(this);
		}

		boolean expandingForTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was in progress before recreation is restarted when the progress
			// dialog is prepared again.
			expandingForTrackInfo = (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh launch, so a rotation does not replay the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Initial state at startup
		autoPlayPending = false;

		if (!Radio155908_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio155908_track_types,
					R.array.Radio155908_track_files);
			if (!playlistExpandable) {
				// The playlist has no expandable items,
				// so we can fill the playlist directly using the resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio155908.this);
				expander.path = "Radio155908/radio_playlist_551366_260045_155908";
				expander = expander.fromResources(
						this,
						R.array.Radio155908_track_files,
						R.array.Radio155908_track_titles,
						R.array.Radio155908_track_descriptions,
						R.array.Radio155908_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			} else {
				// The playlist contains expandable items; load the saved playlist.
				needRefreshAction = true;
				// The max age is 86,400,000 ms (24 hours), or 0 while track info is showing or
				// being fetched.
				loadPlaylist(!showingTrackInfo && !expandingForTrackInfo
						? 86400000L
						: 0L);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						Radio155908.this,
						R.array.Radio155908_track_types,
						R.array.Radio155908_track_files);
				// On a fresh start the refresh item follows expandability; after recreation the
				// saved value is kept.
				needRefreshAction = playlistExpandable;
			}
			if (Radio155908_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take its colors from the theme until onToolbarSwatchReady
		// supplies the swatch.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 is the track info box. Its view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and both OK and cancel clear showingTrackInfo. Dialog 3 is the "getting
	 * track info" spinner. Cancelling it while a lookup runs cancels the lookup and removes the
	 * dialog, so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		// Track info
		case 2: {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {

						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {

						showingTrackInfo = false;
					}
				})
				.create();
		}
		case 3: {
			ProgressDialog pendingDialog = new ProgressDialog(this);
			pendingDialog.setMessage(getString(R.string.getting_track_info));
			pendingDialog.setIndeterminate(true);
			pendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {

					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return pendingDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is pinned to the toolbar when shareActionVisible is true and removed otherwise. The
	 * refresh item is kept only when needRefreshAction is true. Its reference is stored so
	 * showRefreshProgress can swap in the spinner, and a spinner requested before the menu existed
	 * is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * AsyncTask.cancel keeps the lookup's onPostExecute from running, so no result reaches this
	 * instance after it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Returns true for handled items. The repeat items count as handled only when a playlist
	 * exists. The shuffle items apply the mode and then still fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean done = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			done = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so refreshAdapter can restore it once the
			// expanded list arrives.
			savePlaybackState();
			refreshPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			done = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null);
				done = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.OFF,
						null);
				done = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null);
				done = true;
			}
			break;
		// Prefers the service's now-playing text, skipping the no_track placeholder, followed by
		// the current item's URL. Without a loaded track in the service, it describes the
		// playlist's current item. If all of these give nothing, it shares the app name.
		case R.id.share: {
			String listening = "";

			if ((audioService != null) &&
				audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)
					&& !title.equals(getString(R.string.no_track))) {
					listening = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.hasUrl()) {
					if (listening.length() > 0) {
						listening += " ";
					}
					listening += currentItem.uri;
				}
			} else if ((playlist != null) &&
					(playlist.getCurrentIndex() != -1)) {
				listening = describeItem(playlist.getCurrentItem());
			}
			if (listening.length() == 0) {
				listening = getString(R.string.listening_to,
						AppInfo.getAppName(this, themeIconRes));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
			startActivity(shareIntent);
			done = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setPlaylistMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(
					Playlist.ShuffleMode.SHUFFLE,
					null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}
			done = true;
			break;
		default:
			break;
		}
		return done
				? true
				: (super.onOptionsItemSelected(item)
						? true
						: false);
	}

	/**
	 * Saves the scroll row, player state and index each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog call, after onCreateDialog when the dialog is new. For dialog 2 it
	 * copies the trackInfo* fields into the view: artist, album, year, stream info and description
	 * each show their heading, rule and text only when non-empty, and the title falls back to
	 * track_has_no_title. For dialog 3 it starts the lookup for pendingTrackInfoItem, or removes
	 * the spinner when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Nothing is filled unless a lookup result or a restore has marked the dialog as
			// showing.
			if (!showingTrackInfo || (trackInfoView == null)) {
				return;
			}
			// Title
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
			}
			// Artist
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
			// Album
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
			// Year
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
			// Shoutcast
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
			// Description
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after layout. trackInfoScrollY is 0 for new
					// content and the saved offset after recreation. It is applied only when a
					// description is shown.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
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
			break;
		case 3:
			final AudioItem itemToGetInfo = pendingTrackInfoItem;
			if (itemToGetInfo != null) {
				// For streams, metadata is queried unless this URI failed the last time. A failed
				// URI opens the dialog at once, with no stream section.
				if (itemToGetInfo.type.isStream()) {
					if (isNewHtml(itemToGetInfo.uri)) {
						pendingTrackInfoItem = itemToGetInfo;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								// Remember a stream whose status page could not be read.
								lastBadHtml = (metadata == null) ? itemToGetInfo.uri : null;
								showTrackInfo(itemToGetInfo, metadata);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { itemToGetInfo.uri });
					} else {
						showTrackInfo(itemToGetInfo, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = itemToGetInfo;
					// For local or remote files, the listener assigns artist, album and year after
					// fillTrackInfo, because fillTrackInfo resets them to empty.
					TrackInfoListener listener = new TrackInfoListener() {

						@Override
						public void onTrackInfo(final TrackInfo info) { final String artist = info.artist, album = info.album, year = info.year;

							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(
										new Runnable() {

											@Override
											public void run() {
												removeDialog(3);
												fillTrackInfo(itemToGetInfo, null);
												trackInfoArtist = artist;
												trackInfoAlbum = album;
												trackInfoYear = year;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										});
							}
						}
					};
					// Assets are opened under the playlist folder when one is set: folder "radio"
					// with URI "a.mp3" opens "radio/a.mp3".
					if (itemToGetInfo.isAsset()) {
						// Retrieve track info from asset file.
						AssetInfoTask task = new AssetInfoTask(listener);
						this.trackInfoTask = task;
						try {
							String filePath = itemToGetInfo.uri;
							String trackFolder = playlist != null ? playlist.folder : null;
							if ((trackFolder != null) && !"".equals(trackFolder)) {
								filePath = trackFolder + "/" + filePath;
							}
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(
									new Runnable() {

										@Override
										public void run() {
											removeDialog(3);
											fillTrackInfo(itemToGetInfo, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
							}
						}
					} else {
						// Retrieve track info from remote URL.
						MetadataFetchTask task = new MetadataFetchTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[] { itemToGetInfo.uri });
					}
				}
			} else {
				// With no pending item, for example after recreation without a lookup, the spinner
				// is removed in a later message on the handler.
				if (handler != null) {
					handler.post(
						new Runnable() {

							@Override
							public void run() {
								removeDialog(3);
							}
						});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 match the context-menu groups passed to ensureStoragePermission. A
	 * grant runs setAsRingtone for the stored track with the matching type, while an empty
	 * grantResults or a denial does nothing. The pending pair is cleared in every case, and other
	 * codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {

		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Either the user has responded to a permission dialog, or
		// they somehow canceled it. Either way, clear the pending request.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Acts only for expandable playlists. After an EXPANDED status the list is expanded again;
	 * after SAVED, the saved file is loaded with a 24-hour maximum age. Other statuses change
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio155908_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes everything onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise no TrackInfoScrollY is written and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with BIND_AUTO_CREATE, sending PLAYER_TYPE 3, unless it is already bound
	 * or a bind is pending. It registers the player, ringtone and playlist receivers, then
	 * refreshes the controls from whatever service reference is already held.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// onServiceConnected completes this bind and runs the playlist reconciliation and
		// autoplay.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.START",
					null,
					this,
					AudioService.class);
			startIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache task, unbinds, unregisters the three receivers and stops the blink and the
	 * progress loop. Cached views are dropped so the next start looks them up again. audioService
	 * keeps its last reference after unbinding.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Radio155908_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopBlinking();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		titleView = null;
		progressBar = null;
		hideRefreshProgress();
	}

	/**
	 * A toolbarColor of -1 leaves the control strip's background unchanged. The label color goes
	 * to applyToolbarTheme, where -1 means it is read from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int labelColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(labelColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * LOADED and EXPANDED both adopt the manager's current playlist, apply the stored repeat mode
	 * and the current shuffle mode again, sync the list to the service and refresh the adapter.
	 * LOADED also saves the list and restores the paused blink. NOT_LOADED starts a new expansion,
	 * and EXPANDED and ERROR_EXPANDING hide the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist is replaced, so it compares the service's
				// list with the old one. A service with no list counts as a match, and the service
				// is then given the new list.
				boolean sameAudioPlaylist =
						(audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(Radio155908.this.playlist)));

				// Every load reapplies the stored repeat mode and the current shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						Radio155908.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = Radio155908.this.getPlaylistMode();
				Playlist newPlaylist = Radio155908_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio155908.this.playlist = newPlaylist;
					Radio155908.this.playlist.repeatMode = repeatMode;
					Radio155908.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio155908.this.playlist);
					refreshAdapter();
					savePlaylist();
					if (sameAudioPlaylist) {
						audioService.setPlaylist(Radio155908.this.playlist);
						audioService.playerType = 3;
					}

					updatePlayerUi();
					if ((audioService != null) &&
						isPlayingPlaylist() &&
						(audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from the resources; the
				// result arrives later as PLAYLIST_EXPANDED.
				refreshPlaylist();
			} else if ("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameAudioPlaylist =
						(audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(Radio155908.this.playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						Radio155908.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = Radio155908.this.getPlaylistMode();
				Playlist newPlaylist = Radio155908_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio155908.this.playlist = newPlaylist;
					Radio155908.this.playlist.repeatMode = repeatMode;
					Radio155908.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio155908.this.playlist);
					Radio155908.this.refreshAdapter();
					if (sameAudioPlaylist) {
						audioService.setPlaylist(Radio155908.this.playlist);
						audioService.playerType = 3;
					}
				}
				Radio155908.this.hideRefreshProgress();
			} else if ("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev260045.app551366.Radio155908.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A status string that is not a PlaylistStatus name makes valueOf throw.
				String statusString = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Radio155908.this.hideRefreshProgress();
						break;
					default:
						break;
					}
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
	 * Ignores every broadcast while the service plays another playlist. STATE_CHANGED updates the
	 * buttons, blink and progress for each state and redraws the rows. POSITION_CHANGED moves the
	 * bar and the time. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}
			if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlinking();
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// On stop the progress resets to 0:00, and the title is blanked unless it already
				// shows no_track.
				case Stopped:
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();
					if ((statusText != null) &&
						!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlayerUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int pos = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
					progressBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				} else {
					int pos = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormat.format(pos));
				}
			} else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text becomes empty instead when the
				// service is stopped and the title is not already no_track.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)) {
				// Not used.
			} else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of the playlist items in line with the cached files and the player.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be assigned before the task runs; doInBackground and onPostExecute read everything
		 * through it.
		 */
		Radio155908 activity;

		/**
		 * Walks the playlist in the background, stopping early once cancelled, and brings each
		 * cache entry in line with the files. A cached flag whose file is gone, or whose caching
		 * is off, is cleared. A DOWNLOADED entry becomes cached if its file exists and NONE
		 * otherwise. With a service, QUEUED entries are downloaded again when auto-download is on,
		 * PLAYING or STREAMING entries the player is not on become STOPPED, and the current item
		 * is marked STREAMING, PLAYING or PAUSED. Returns TRUE when anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] args) {

			boolean needRefresh = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean isCachingAllowed = CacheSettings.isCachingEnabled();
				boolean isRetryDownloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, rows are matched against
					// AudioItem.empty(), so no row is treated as current.
					AudioItem currentItem = sameList
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.cacheService.hasCacheItem(uri)) {
								CacheItem cacheEntry = activity.cacheService.getCacheItem(uri);
								if (cacheEntry.cached) {
									if (!(isCachingAllowed && activity.cachedFileExists(cacheEntry.fileName))) {
										// The cached file is missing; clear the entry.
										activity.cacheService.setCached(uri, false);
										needRefresh = true;
									}
								} else if (cacheEntry.status == CacheItem.CacheState.DOWNLOADED) {
									if (isCachingAllowed && activity.cachedFileExists(cacheEntry.fileName)) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
								CacheItem.CacheState cacheState = cacheEntry.status;
								if (isRetryDownloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) &&
										(!sameList || !isCurrent)) {
									// Marked as playing but the player is not on this item.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}
							if (sameList && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needRefresh = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				} else {
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasCacheItem(uri)) {
								CacheItem cacheEntry = activity.cacheService.getCacheItem(uri);
								if (cacheEntry.cached) {
									if (isCachingAllowed && activity.cachedFileExists(cacheEntry.fileName)) {
										continue;
									}
									// The cached file is missing; clear the entry.
									activity.cacheService.setCached(uri, false);
								} else {
									if (cacheEntry.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isCachingAllowed && activity.cachedFileExists(cacheEntry.fileName)) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								needRefresh = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return needRefresh ? Boolean.TRUE : Boolean.FALSE;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {

			Boolean needRefresh = (Boolean)result;

			if (!isCancelled() && needRefresh && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
