/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and passes playback to a bound AudioService by starting it
 * with action intents that carry a track index. Loading, expanding and saving the playlist happen
 * in Radio155999_PlaylistManager, which hands back a static shared playlist plus a local
 * broadcast; PlaylistManagerReceiver then swaps that playlist in, syncs it with the service and
 * redraws the list. onStart binds the player and registers three receivers, and onStop undoes
 * both, so service and broadcast updates reach the UI only between those calls. Context-menu
 * actions set ringtones through a chain of permission checks, manage cached downloads, and open a
 * track info dialog whose content comes from a background lookup started in onPrepareDialog.
 */
package net.mivorio.dev260045.app551366;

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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio155999 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance of this activity uses the same checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarSwatchColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask syncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it from the
	 * live view, and onPrepareDialog applies it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold the content of track info dialog 2. They are filled either by
	 * setTrackInfo (streams) or by the TrackInfoListener in onPrepareDialog (files), and they go
	 * through the saved instance state so a recreated activity can redraw the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose lookup dialog 3 is waiting on, and the task doing the lookup. A result, a
	 * cancel and onDestroy each clear them. pendingTrack is also saved, so a recreated activity
	 * knows a lookup was in progress.
	 */
	AudioItem pendingTrack;
	TrackInfoTask pendingTask;
	/**
	 * URI of the last stream whose metadata lookup returned null or TrackMetadata.empty().
	 * isNewUrl compares against it so the same stream is not queried again. It is declared
	 * volatile and is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable accepts the resource arrays. When true, onStop saves the
	 * playlist and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or list refresh plays track 0 and then clears the
	 * flag; onCreate starts it as false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress should show before the menu item exists; onCreateOptionsMenu sees
	 * it and calls updateRefreshMenu again.
	 */
	private boolean refreshProgressVisible;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean refreshActionReady;
	boolean showingTrackInfo;
	private Playlist playlist;
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means unset. onCreate fills it from AppInfo.getAppNameResId, and the share fallback hands
	 * it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * The ringtone request code (1 ringtone, 2 notification, 3 alarm) and track position waiting
	 * on a permission; -1 means nothing is pending. They survive the round trip through a system
	 * dialog or screen and are reset after each outcome.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the play, pause and stop icons and the title and time text. applyToolbarColor
	 * replaces this starting value when it gets a color or the toolbar theme resolves one.
	 */
	private int controlsColor = -536870913;
	private int secondaryControlsColor = -536870913;
	/**
	 * serviceBound is true between onServiceConnected and onStop's unbind. serviceStartRequested
	 * stops onStart from issuing a second bind while one is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Current blink phase of the time view; the blinker flips it on each tick.
	 */
	private boolean timeHidden = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is read only on a
	 * fresh launch, played once on the first connect or list refresh, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Sets up the bound player: it stores the service, refreshes the UI and resumes blinking
		// if this playlist is paused. It then reconciles playlists: if the service already holds
		// an equal non-empty playlist, the activity adopts the service's object so both share one
		// current index; if the service holds none, it gets the activity's. A service on a
		// different playlist is left alone.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder whose service reference is read with get(); the later
			// steps check audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service's copy replaces the local one, and the adapter is pointed at it
					// too; otherwise the list would show a different index from the one being
					// played.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				// An explicit autoPlayTrack wins over autoPlayPending. Both are cleared and the
				// method returns, so a later reconnect does not start playback again.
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
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy nulls it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Once connected, the cache service is told which file names to use for its cache data
			// and for this screen's playlist cache.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheServiceBound = true;
			audioCacheService.setCacheFileName("audio_cache.dat");
			audioCacheService.setPlaylistCacheFileName("Radio155999_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
		}
	};

	// Toggles the elapsed time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time view between visible and invisible. Because the blinker can
			// stop on the hidden phase, stopBlinking forces VISIBLE afterwards.
			if (timeCurrentView != null) {
				if (timeHidden) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeHidden = !timeHidden;
			}
		}
	});

	/**
	 * Polls the service about once a second. A position of -1 shows "0:00", and the seek bar still
	 * receives -1. The runnable re-posts itself only while the service reports playing, so pausing
	 * or stopping ends the loop. Without a seek bar it re-posts on the time view instead.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					} else {
						progressBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. Artist, album and year are appended in parentheses in
	 * that order, joined by ", ". For example, title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; album "B" and year "1999" alone give "Song (B, 1999)". URL items add
	 * a space and the URI. Without a title the URI is used, or an empty string; the result is
	 * always formatted through R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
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
				// For a URL item titled "Song" the text becomes "Song " followed by the URI; an
				// empty title would give the URI with no leading space.
				text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of the ringtone chain. It records the request so permission callbacks can finish
	 * it. Without WRITE_EXTERNAL_STORAGE it either explains the need in a dialog or asks directly,
	 * using the ringtone code (1, 2 or 3) as the permission request code so
	 * onRequestPermissionsResult can map it back. With the permission granted it sets the sound at
	 * once and clears the pending values.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Radio155999.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
											pendingRequestCode);
								} else {
									// Declining or cancelling clears the pending values so a later
									// callback cannot act on a stale track.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// No rationale needed: the request goes out directly, and onRequestPermissionsResult
			// finishes the work using pendingTrackIndex.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}
		// Codes 1, 2 and 3 match the context-menu group ids and map to RingtoneManager's ringtone,
		// notification and alarm types; any other code does nothing.
		switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing through a max age in
	 * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * which PlaylistManagerReceiver handles while the activity is started.
	 */
	private void loadPlaylist(long freshnessCheckIntervalMillis) {
		Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.action.LOAD", null,
				this, Radio155999_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155999_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS",
				freshnessCheckIntervalMillis);
		startService(intent);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons, so every caller tells OK from Cancel by checking
		// which == BUTTON_POSITIVE.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
				.show();
	}

	// Hooks of the track info helpers: end the lookup, new content, prepare the dialog.
	void clearTrackInfoState() {
		pendingTask = null;
		pendingTrack = null;
	}

	void bindTrackInfo() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
	}

	/**
	 * Delivers a finished stream lookup. Clearing pendingTask first means the progress dialog's
	 * cancel listener does nothing if it fires later. The dialog swap is posted to the handler
	 * built with the activity: progress dialog 3 is removed, the fields are filled, and dialog 2
	 * is shown, where onPrepareDialog copies the fields into views.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's playlist and the service's playlist, which may
	 * be separate objects, then stores its name under PLAYLIST_MODE. getPlaylistMode reads that
	 * stored value before the playlist's own. A toast appears only for a non-empty message; the
	 * menu items pass null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a repeat mode to the service and the local playlist and stores it under REPEAT_MODE.
	 * Unlike shuffle, getPlaylistRepeatMode prefers the playlist's value over the stored one.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Fills the dialog fields for a stream. With real metadata (anything other than the
	 * TrackMetadata.empty() instance), the title is the item title, two line separators and the
	 * song title, and the details block lists status, current and unique listeners, peak, maximum
	 * and bitrate on separate lines. Artist, album and year are blanked so onPrepareDialog hides
	 * their rows.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String details;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + newline + newline + metadata.getSongTitle() : item.title;
			details = new StringBuilder()
					.append(getString(metadata.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			details = "";
		}
		trackInfoShoutcast = details;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playback is active and the service is on this playlist;
		// in every other case the play button shows. The buttons are looked up lazily because they
		// live in the inflated controls stub.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isNewUrl(String url) {
		// Returns false for null or for the URI that last failed, so onPrepareDialog shows empty
		// metadata instead of querying that stream again.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Static with an explicit activity so CacheSyncTask can call it. It is true only when the
	 * cache service is bound, the file name is non-empty, and a file exists at the cached path the
	 * service reports.
	 */
	private static boolean isCachedLocally(Radio155999 activity, String fileName) {
		return activity.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(activity.audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * First step of the ringtone chain when system settings can't be written. It stores the
	 * pending request, explains the need, and on OK opens the system write-settings screen for
	 * this package with request code 50. onActivityResult checks that code, re-tests
	 * canWriteSettings and continues with setRingtoneWithPermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
							startActivityForResult(intent, 50);
						} else {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One Toast is created and reused, so quick repeated taps replace its text rather than
	 * queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Hands a freshly loaded playlist to the service while keeping its place. If the service's
	 * playlist differs from this one and is not the same list, the method returns and the service
	 * keeps playing its own list. Otherwise the index is the service list's current one when that
	 * still points at the service's current item; if not, the item is looked up in the new list by
	 * object, then by URI. For example, a current index of -1 with the service on item X found at
	 * position 4 makes the new list's current index 4.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				// Playlist.prepare() runs before the comparisons below.
				Playlist.prepare();
				if (!current.isEqualTo(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.get(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service's player state lets savePlaybackState and the adapter see
				// whether this list is playing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void applyToolbarColor(int color) {
		// -1 means take the text color of the toolbar theme; if that attribute is not set,
		// controlsColor keeps its previous value. The secondary color is derived from the themed
		// tint, or falls back to the controls color. Icons are tinted with SRC_IN so only their
		// shapes take the color.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				controlsColor = color;
			}
		} else {
			controlsColor = color;
		}
		secondaryControlsColor = controlsColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryControlsColor = ThemeUtils.getTintColor(
					ThemeUtils.createThemedContext(this, toolbarTheme), controlsColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(controlsColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(controlsColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Last step of the ringtone chain, with permissions already settled. Checks run in this order:
	 * external storage mounted, playlist present, valid index, item not a live stream, and
	 * telephony present when setting a phone ringtone. The first failure shows a toast. If all
	 * pass, SetRingtoneService is started with the item, the playlist folder and the ringtone
	 * type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.get(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Plays a list position. The local current index is set first. Playback starts only when the
	 * adapter has an item at that index and a service is bound. Clearing trackTitleView makes
	 * updateNowPlayingUi write the now-playing text again. If the service isn't bound yet, it is
	 * bound with the same intent, and onServiceConnected refreshes the UI.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	/**
	 * Keeps the text in statusText so it can be saved, restored, and compared with the no_track
	 * placeholder by AudioServiceReceiver.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Precedence is the playlist's repeat mode, then the stored REPEAT_MODE name, then OFF. Enum
	 * valueOf throws if the stored name matches no constant.
	 */
	private Playlist.RepeatMode getPlaylistRepeatMode() {
		if (playlist != null && playlist.repeatMode != null) {
			return playlist.repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		if (saved != null) {
			return Playlist.RepeatMode.valueOf(saved);
		}
		return Playlist.RepeatMode.OFF;
	}

	private static String getAnalyticsEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starts a full rebuild. A base playlist with the stored shuffle mode and repeat OFF is
	 * published through setSharedPlaylist before the EXPAND intent goes out, because the manager
	 * picks it up from there along with the four resource array ids. SAVE_AFTER_EXPANDING asks the
	 * manager to save the result. Refresh progress shows until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio155999_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio155999/radio_playlist_551366_260045_155999";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio155999_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio155999_track_files);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio155999_track_titles);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio155999_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio155999_track_types);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155999_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}

	private void refreshPlaylistView() {
		// Called after every playlist change. The adapter is created once, with this activity as
		// context and as both listeners; after that only its playlist is swapped.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio155999
			));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll row that savePlaybackState stored in the activity's own preferences,
		// which is a different file from getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// Auto-play runs only if the service is stopped, or paused on another playlist, so a
			// paused track from this list is not restarted. For example, with autoPlayTrack 3 and
			// the service paused on this same list, nothing plays, but autoPlayTrack is still
			// reset to -1.
			if (autoPlayTrack >= 0) {
				Playlist current = audioService.getPlaylist();
				boolean playing = playlist.isSamePlaylist(current);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playing)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist current = audioService.getPlaylist();
				boolean playing = playlist.isSamePlaylist(current);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playing)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file that holds the shuffle and repeat modes, apart from the
		// activity-private file used for scroll state.
		return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Precedence is the stored PLAYLIST_MODE name, then the local playlist's mode, then the
	 * service's, then SEQUENTIAL. An unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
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

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; NO_POSITION (nothing fully visible) is stored
			// as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// Gates most UI updates: true only when a service is bound and its playlist is the same
		// list as the one on screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void stopBlinking() {
		// blinker.stop() alone can leave the view on its hidden phase, so visibility is forced
		// back.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// From API 23 writing system settings needs a per-app grant; older versions allow it, so
		// this returns true.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		// A null manager counts as having telephony; only PHONE_TYPE_NONE disables the phone
		// ringtone option.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Replaces the refresh item's action view with a spinning ProgressBar. If the menu hasn't been
	 * built yet, the flag stays set and onCreateOptionsMenu applies it later.
	 */
	private void updateRefreshMenu() {
		boolean pending;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new ProgressBar(this));
			pending = false;
		} else {
			// Remember to show the progress once the menu item exists
			pending = true;
		}
		refreshProgressVisible = pending;
	}

	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Restores the refresh icon and drops any deferred request, so a later menu build shows no
	 * progress.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshProgressVisible = false;
	}

	/**
	 * Refreshes title, time and buttons, but only while the service plays this playlist. The
	 * now-playing text is written only when trackTitleView is null, which is the case after
	 * playTrack or onStop clears it. removeCallbacks comes before postDelayed so repeated calls
	 * keep a single polling loop instead of stacking several.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setStatusText(audioService.getNowPlayingText());
				}
				int current = audioService.getCurrentPosition();
				String time;
				if (current != -1) {
					time = TimeFormat.format(current);
				} else {
					time = "0:00";
				}
				setTimeText(time);
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is published through setSharedPlaylist before the SAVE intent, because the
	 * manager reads it from there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.action.SAVE", null,
				this, Radio155999_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155999_playlist.json");
		Radio155999_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for a row. Each entry's group id selects the action (6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share) and its item id is the row position, both of
	 * which onContextItemSelected reads back. The ringtone entry also requires telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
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
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Setup order matters: the control views and the RecyclerView exist before any playlist is
	 * built, because refreshPlaylistView and playTrack use recyclerView. Saved state is restored
	 * before the load path is chosen, since showingTrackInfo and a running lookup affect the max
	 * age passed to loadPlaylist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Show the button row
		setToolbarTitle(R.string.Radio155999_activity_title);
		// Inflates radio_controls into the stub. NO_ID keeps the inflated root's own layout id,
		// and the stub is hidden if nothing was inflated.
		ViewStub v = (ViewStub) findViewById(R.id.music_controls);
		if (v != null) {
			v.setLayoutResource(R.layout.radio_controls);
			v.setInflatedId(View.NO_ID);
			View inflated = v.inflate();
			if (inflated == null) {
				v.setVisibility(View.GONE);
			}
		}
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}
		boolean restored = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pendingTrack means a lookup was running; restored then forces a max age of 0
			// when loading below.
			if ((pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
				restored = true;
			}
			// Track info fields
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionReady = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Was the user trying to play a track?
		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh launch, so recreating the activity does
		// not replay the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false; // Don't auto-start

		// Load the playlist
		if (!Radio155999_PlaylistManager.isLoadingOrExpanding(this)) {
			// Runs only when the manager is idle; otherwise a load or expand from before
			// recreation is still running, and its broadcast will arrive once onStart registers
			// the receiver.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio155999_track_types,
					R.array.Radio155999_track_files
			);
			if (playlistExpandable) {
				// Build a playlist from a saved JSON file
				refreshActionReady = true;
				long freshnessCheckIntervalMillis;
				if (!showingTrackInfo && !restored) {
					// Refresh it if it's at least a day old
					freshnessCheckIntervalMillis = 86400000L;
				} else {
					// The user is looking at track info, so don't refresh it now
					freshnessCheckIntervalMillis = 0;
				}
				loadPlaylist(freshnessCheckIntervalMillis);
			} else {
				// Build a playlist from embedded resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Non-expandable playlists are built at once from the four resource arrays, with
				// no manager round trip, and shown immediately.
				expander.path = "Radio155999/radio_playlist_551366_260045_155999";
				Playlist.PlaylistExpander resources = expander.fromResources(
						this,
						R.array.Radio155999_track_files,
						R.array.Radio155999_track_titles,
						R.array.Radio155999_track_descriptions,
						R.array.Radio155999_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.id = getClass().getName();
				playlist = resources.build();
				refreshPlaylistView();
			}
		} else {
			// We're in the process of loading or expanding the playlist
			if (savedInstanceState == null) {
				// While the manager is busy, the expandable flags are recomputed only on a fresh
				// start, because a restart already restored them from the bundle.
				refreshActionReady =
						playlistExpandable = Playlist.isExpandable(
								this,
								R.array.Radio155999_track_types,
								R.array.Radio155999_track_files
						);
			}

			// See whether we're actually *expanding*
			if (Radio155999_PlaylistManager.isExpanding(this)) {
				// A running expansion shows refresh progress, deferred until the menu exists.
				updateRefreshMenu();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The display rotation at creation is stored in lastRotation.
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarColor to take the color from the toolbar theme until
		// onToolbarSwatchReady provides one.
		applyToolbarColor(-1);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio155999_activity_title);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When showShareAction is true, share is forced into the toolbar with its own icon;
		// otherwise the item is removed.
		if (showShareAction) {
			// Show the Share action
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Hide/remove the Share action
			menu.removeItem(R.id.share);
		}

		// Keeps the refresh item for expandable playlists and applies any progress request
		// recorded before the menu existed; otherwise removes it and drops the reference so
		// updateRefreshMenu defers.
		if (refreshActionReady) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressVisible) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used by requestWriteSettingsPermission. With the grant in place the chain
		// continues, and it may still ask for storage permission next. A refusal clears the
		// pending request.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Routes a context-menu choice. The item id is the row position and the group id the action;
	 * item id -1 and unknown groups go to super. Every listed group returns true, even when its
	 * feature flag blocks the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		if (menuItemId == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;

		switch (item.getGroupId()) {
			case 1: // Set ringtone
				// Setting a sound needs two grants in order: write settings (checked here) and
				// then external storage (checked in setRingtoneWithPermission).
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, menuItemId);
					} else {
						requestWriteSettingsPermission(1, menuItemId);
					}
				}
				break;
			case 2: // Set notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, menuItemId);
					} else {
						requestWriteSettingsPermission(2, menuItemId);
					}
				}
				break;
			case 3: // Set alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, menuItemId);
					} else {
						requestWriteSettingsPermission(3, menuItemId);
					}
				}
				break;
			case 4: // Share track
				if (shareEnabled) {
					if (playlist != null) {
						// Set up music sharing intent
						AudioItem track = playlist.get(menuItemId);
						if (track != null) {
							// buildNowPlayingText formats through listening_to; an empty result
							// falls back to the app name.
							String shareText = buildNowPlayingText(track);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6: // Show track information
				if (playlist != null) {
					AudioItem track = playlist.get(menuItemId);
					if (track != null) {
						// The lookup does not start here. Dialog 3 is shown, and onPrepareDialog
						// reads pendingTrack and starts the task.
						pendingTrack = track;
						showDialog(3);
					}
				}
				break;
			case 14: // Play track
				// Fall through
			case 15:
				playTrack(menuItemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track, so a menu on another row does nothing.
				if (audioService != null && playlist != null) {
					Playlist current = audioService.getPlaylist();
					boolean playing = playlist.isSamePlaylist(current);
					if (playing) {
						playing = playlist.isCurrent(menuItemId);
						if (playing) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							Intent pause = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(pause);
						}
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					Playlist current = audioService.getPlaylist();
					boolean playing = playlist.isSamePlaylist(current);
					if (playing) {
						playing = playlist.isCurrent(menuItemId);
						if (playing) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							Intent stop = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(stop);
						}
					}
				}
				break;
			case 18: // Remove track from cache
				if (audioService != null && playlist != null) {
					boolean removed = false;
					Playlist current = audioService.getPlaylist();
					// If the track being removed is the one playing, playback is stopped before
					// its cache entry is removed.
					boolean playing = playlist.isSamePlaylist(current) && playlist.isCurrent(menuItemId);
					if (playing) {
						// Stop the audio service before removing the track
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.removeEntry(playlist.getUri(menuItemId), 0);
						}
						removed = true;
					} else if (audioCacheService != null) {
						audioCacheService.removeEntry(playlist.getUri(menuItemId), 0);
						removed = true;
					}
					// The list is redrawn so the row's cache state updates.
					if (removed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							// Force a redraw
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 11: // Download to cache and play
				if (playlist != null) {
					AudioItem track = playlist.get(menuItemId);
					// Only downloadable, non-stream items can be cached; the others fall through
					// without feedback.
					if (track != null && track.isDownloadable() && !track.type.isStream()) {
						// Each PendingIntent gets a fresh request code from RequestCodes.next().
						// PendingIntents that match on request code and intent are reused, so
						// distinct codes keep one download's play extras from replacing another's.
						int requestCode = RequestCodes.next();
						Playlist theList = playlist;
						String theTitle = track.title;
						Intent playIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", menuItemId);
						playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
						if (theList != null) {
							playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", theList.id);
						}
						playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX",
								Radio155999_PlaylistManager.getPackagePrefix());
						if (theTitle != null && !theTitle.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", theTitle);
						}
						Intent loadIntent = Radio155999_PlaylistManager.createLoadIntent(
								this, "Radio155999_playlist.json");
						// A pending load intent for the saved JSON goes along so that, when the
						// download finishes, the service can reload this playlist before playing
						// TRACK_INDEX.
						playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										RequestCodes.next(),
										loadIntent,
										0));
						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode,
								playIntent,
								0
						);
						if (pendingIntent != null) {
							// A bound cache service takes the job directly. Otherwise a DOWNLOAD
							// intent with AUTOPLAY true carries the same pending play intent.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(track.uri, false,
										true, pendingIntent);
							} else {
								// Have the cache service start playback after the download completes
								Intent downloadIntent = new Intent(
										"net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI",
										track.uri);
								downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			case 12: // Download to cache
				if (playlist != null) {
					AudioItem track = playlist.get(menuItemId);
					// Same eligibility as download-and-play. Without a bound cache service, a
					// DOWNLOAD intent with AUTOPLAY false is started instead.
					if (track != null && track.isDownloadable() && !track.type.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.uri);
						} else {
							Intent downloadIntent = new Intent(
									"net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI",
									track.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling a download needs a bound cache service; without one, nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.get(menuItemId);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			// Deleting works bound or unbound: directly through the service or with a DELETE
			// intent that carries the URI.
			case 19: // Delete from cache
				if (playlist != null) {
					AudioItem track = playlist.get(menuItemId);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(track.uri);
						} else {
							Intent deleteIntent = new Intent(
									"net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI",
									track.uri);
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
	 * Dialog 2 is built once. Its view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its children, and both OK and cancel clear showingTrackInfo.
	 * Dialog 3 is an indeterminate progress dialog; cancelling it stops the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// With no task running, cancelling leaves pendingTrack and the dialog
						// entry in place.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Items not marked handled go to super. The shuffle items run setPlaylistMode but leave
		// handled false, so super sees them too.
		switch (item.getItemId()) {
			case R.id.goto_current_track: // "Go to current track" item in the overflow menu
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: // "Refresh" item in the overflow menu
				// Save the current scroll position and play track
				savePlaybackState();
				// The scroll position is saved first so refreshPlaylistView can restore it when
				// the expanded list arrives.
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Repeat items act only when a playlist exists; with none they fall through to super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				// Let the user share the currently-playing track
				String shareText = "";
				// Share text precedence: the service's now-playing text unless it is the no_track
				// placeholder, plus the URI for URL items; otherwise the local current item;
				// otherwise the app name.
				if (audioService != null && audioService.hasTrack()) {
					String description = audioService.getNowPlayingText();
					if (description != null && description.length() > 0 &&
							!description.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, description);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrent());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stop);
				}
				handled = true;
				break;
			default:
				break;
		}
		if (handled == false) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Cancelling the lookup and dropping the service reference keeps a late result from
		// reaching showTrackInfo or showDialog.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row each time the activity leaves the foreground, so
		// refreshPlaylistView can restore it.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Fills the dialogs before they appear. For dialog 2, each section's heading, line and text
	 * are shown together only when its field is non-empty and hidden together otherwise, and the
	 * title falls back to track_has_no_title. For dialog 3 it starts the lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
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
						// Scrolling is posted so it runs after layout, when the text height is
						// known; an earlier scrollTo would be clamped.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position once laid out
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
			}
		} else if (id == 3) {
			// Lookup dispatch: streams use StreamInfoTask unless their URI failed last time,
			// assets use AssetInfoTask, and other files use MetadataFetchTask. Each path ends by
			// showing dialog 2. Without a pending track, the progress dialog is removed.
			final AudioItem track = pendingTrack;
			if (track != null) {
				if (track.type.isStream()) {
					if (isNewUrl(track.uri)) {
						pendingTrack = track;
						StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								if (metadata == null || metadata == TrackMetadata.empty()) {
									// A failed stream lookup records the URI so isNewUrl skips it
									// next time; the dialog still opens with whatever metadata
									// came back.
									lastBadHtml = track.uri;
								}
								showTrackInfo(track, metadata);
							}
						});
						pendingTask = task;
						task.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, TrackMetadata.empty());
					return;
				}
				pendingTrack = track;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) { String title = info.title, album = info.album, artist = info.artist, year = info.year;
						pendingTask = null;
						pendingTrack = null;
						removeDialog(3);
						// Embedded tags win, and the item title is used only when the tag title is
						// missing or empty. The stream details section is blanked.
						trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = track.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (track.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try {
						String uri = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						// For example, folder "music" and URI "a.mp3" give "music/a.mp3"; a null
						// or empty folder uses "a.mp3" alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// If the asset can't be opened, the dialog still opens with the item's own
						// title and description.
						e.printStackTrace();
						pendingTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									setTrackInfo(track, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				MetadataFetchTask task = new MetadataFetchTask(listener);
				pendingTask = task;
				task.execute(new String[]{track.uri});
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return. An EXPANDED status starts a fresh
		// expansion, and SAVED reloads with the same max age as a normal start.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus result = Radio155999_PlaylistManager.readStatus(this);
			if (result == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (result == PlaylistStatus.SAVED) {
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
	public void onRequestPermissionsResult(int requestCode, String permissions[],
		   int[] grantResults) {
		// The request code is the ringtone code from setRingtoneWithPermission. The first grant
		// result decides, pendingTrackIndex supplies the track, and the pending values are cleared
		// whatever the outcome.
		switch (requestCode) {
			case 1:
				// Set ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
		outState.putBoolean("NeedRefreshAction", refreshActionReady);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// playerType is refreshed from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding uses a START action with player type 3, and serviceStartRequested blocks a
		// repeat while the bind is pending. Receivers are registered only when their fields are
		// null, and onStop unregisters them and nulls the fields, so each start registers each
		// receiver once.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent i = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this,
					AudioService.class);
			i.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves only expandable playlists, and only when the manager isn't already saving or
		// expanding.
		if (playlistExpandable && !Radio155999_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		stopBlinking();
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		// Cached views are dropped so they are looked up again later, and so updateNowPlayingUi
		// rewrites the title after restart.
		trackTitleView = null;
		progressBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no background swatch, so the controls row keeps its color while the foreground
		// color is still applied.
		if (backgroundColor != -1) {
			toolbarSwatchColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColor(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View v) {
		// Transport buttons go to the service as action intents. Play sends the local current
		// index, or 0 without a playlist.
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent play = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				play.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				play.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
				startService(play);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pause = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(pause);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stop);
			}
		} else if (id == R.id.prev) {
			// If the service plays this playlist, previous and next go to it. Otherwise only the
			// local position moves and the list is redrawn, without starting playback.
			if (isPlayingPlaylist()) {
				Intent prev = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(prev);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent next = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(next);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The user tapped on the "shuffle" indicator
			Playlist.ShuffleMode mode = getPlaylistMode();
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each with a toast.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The user tapped on the "repeat" indicator
			Playlist.RepeatMode mode = getPlaylistRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Background pass that brings each playlist item's cache entry in line with the files on disk
	 * and, with a service bound, with playback state. It returns whether anything changed, and
	 * onPostExecute redraws the list only in that case. The activity field must be set before
	 * execute, because doInBackground reads it at once. Each loop stops early on cancel.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio155999 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When caching is turned off, no file counts as present, so downloaded entries are
				// reset below.
				boolean volumeAttached =
						CacheSettings.isCacheEnabled();
				boolean queuePendingDownloads =
						CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is what each row is
					// compared against.
					AudioItem trackBeingPlayed = (isPlayingList) ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.get(i);
						if (item != null) {
							String path = item.uri;
							boolean isBeingPlayed = item.isSameAs(trackBeingPlayed);
							if (activity.audioCacheService.contains(path)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								// The entry is marked downloaded but no file is found, so the flag
								// is cleared.
								if (cacheItem.downloaded) {
									// Check for missing files
									boolean fileExists = false;
									if (volumeAttached) {
										if (isCachedLocally(activity, cacheItem.fileName)) {
											fileExists = true;
										}
									}
									if (!fileExists) {
										// Update the state
										activity.audioCacheService.setDownloaded(path, false);
										updated = true;
									}
								} else {
									// Check for new files
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// The state is DOWNLOADED but the flag is not set: the
										// flag is set if the file exists, otherwise the state goes
										// back to NONE.
										boolean fileExists = false;

										if (volumeAttached) {
											if (isCachedLocally(activity, cacheItem.fileName)) {
												fileExists = true;
											}
										}

										if (fileExists) {
											activity.audioCacheService.
													setDownloaded(path, true);
										} else {
											activity.audioCacheService.
													setState(path,
															CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloadable non-stream items
								// start downloading. Otherwise a PLAYING or STREAMING entry that
								// is not the current track of this list becomes STOPPED.
								if (queuePendingDownloads &&
										state == CacheItem.CacheState.QUEUED) {
									// It's in the queue. Start downloading it
									if (item.isDownloadable() && !item.type.isStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else {
									// If this item is not being played, change the state from
									// PLAYING/STREAMING to STOPPED
									if (state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING) {
										if (!isPlayingList || !isBeingPlayed) {
											activity.audioCacheService.
													setState(path,
															CacheItem.CacheState.STOPPED);
											updated = true;
										}
									}
								}
							}
							// The current item's state follows the service even when the cache
							// holds no entry for it: STREAMING or PLAYING while playing, PAUSED
							// when paused.
							if (isPlayingList && isBeingPlayed) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.
												setState(path,
														CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.
												setState(path,
														CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.
											setState(path, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// With no service, only the file checks above run.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.get(i);
						if (item != null) {
							String fileName = item.uri;
							if (activity.audioCacheService.contains(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (volumeAttached) {
										if (isCachedLocally(activity, cacheItem.fileName)) {
											fileExists = true;
										}
									}
									if (!fileExists) {
										// Update the state
										activity.audioCacheService.setDownloaded(fileName, false);
										updated = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Check for missing files
										boolean fileExists = false;
										if (volumeAttached) {
											if (isCachedLocally(activity, cacheItem.fileName)) {
												fileExists = true;
											}
										}
										if (fileExists) {
											activity.audioCacheService.setDownloaded(fileName, true);
										} else {
											activity.audioCacheService.
													setState(fileName, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean updated = (Boolean) o;
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors player broadcasts in the UI, ignoring any that arrive while the service plays
	 * another playlist. The STATE extra must name a PlaybackState constant, since valueOf throws
	 * otherwise. After every state change the list is redrawn.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore changes from players that are bound to a different playlist
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Preparing shows the service's now-playing text and resets progress to "0:00"
					// before audio starts.
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, the status is cleared unless it already shows the no_track
						// placeholder.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the ProgressBar
				if (progressBar != null) {
					// A missing SEEK_POSITION counts as 0.
					int newPosition = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
					progressBar.setProgress(newPosition);
					setTimeText(TimeFormat.format(newPosition));
				} else {
					int newPosition = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(newPosition));
				}
			} else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. For non-empty text while the service
				// is stopped, the status is blanked unless it already shows the placeholder:
				// status "Song" and text "Song" with the service stopped give "".
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					// See if the audio service thinks it's stopped
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}
				setStatusText(trackTitle);
			} else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update when the track changes
			} else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
				if (error != null) {
					setStatusText(error);
				}
			}
		}
	}

	/**
	 * Applies manager results. For LOADED and EXPANDED, isSameOne and both modes are read before
	 * the playlist field is replaced, so they reflect the old list. The new list keeps those
	 * modes, is synced with the service and shown. The service gets it when it held no list or the
	 * same one. NOT_LOADED starts an expansion, and only ERROR_EXPANDING hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isSameOne = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Replace the current playlist with the loaded one
				Playlist newPlaylist = Radio155999_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					// Unlike EXPANDED, a loaded playlist is saved again here; the expand request
					// already asks the manager to save.
					savePlaylist();
					if (isSameOne) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Refresh the playlist
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isSameOne = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio155999_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					if (isSameOne) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do once the playlist has been saved
			} else if ("net.mivorio.dev260045.app551366.Radio155999.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusToken = intent.getStringExtra(
						"net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
				if (statusToken != null) {
					// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
					// otherwise.
					PlaylistStatus result = PlaylistStatus.valueOf(statusToken);
					switch (result) {
						case ERROR_SAVING:
						case ERROR_LOADING:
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
