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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio155887 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" key.
	 */
	private static MivorioActivity.ParentChecker featureChecker;
	/**
	 * Background colour taken from onToolbarSwatchReady and painted on the music_controls
	 * container.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; saved in the bundle, reapplied on recreation and compared
	 * with the no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;
	/**
	 * Fetched through the binder when playerConnection connects and cleared in onDestroy; null
	 * before the first connection, so almost every caller checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * When this is null, the cache actions in onContextItemSelected fall back to sending DOWNLOAD
	 * or DELETE intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled with interruption in onStop so its per-item loop stops early.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Root view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info text, carried across recreation and restored after
	 * the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings are the content of dialog 2; keeping them in fields and the bundle
	 * lets a recreated activity redraw the dialog without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is running; non-null means dialog 3 should be live, and it is saved
	 * as a parcelable so a recreated activity restarts the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Lookup task for pendingItem; cancelled when progress dialog 3 is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose lookup returned null; volatile because the task callback
	 * writes it. A later lookup for the same URI skips the network and shows empty info.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays must be expanded through the playlist manager; it gates
	 * loading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshTrackList or onServiceConnected starts track 0; onCreate clears it, so it
	 * only matters if something sets it later.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is wanted before the menu item exists; onCreateOptionsMenu
	 * applies it once the item is found.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the refresh menu item is kept at all; true only for an expandable playlist.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 should be showing; onPrepareDialog fills the dialog only when it is set,
	 * and the OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's copy of the playlist. It may be the same object the service holds or a
	 * separate one, which is why isPlaybackActive compares them with isSameAs.
	 */
	private Playlist playlist;
	private PendingLoader dialogHelper;
	/**
	 * These view references are looked up lazily; onStop nulls trackTitleView and progressBar so
	 * they are found again on the next start.
	 */
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means unset; onCreate fills it from AppInfo.getAppNameResId and the share actions pass it
	 * to AppInfo.getAppName for the fallback text.
	 */
	int themeAccentColor;
	/**
	 * Together with pendingTrackIndex, remembers which ringtone action (1 ringtone, 2
	 * notification, 3 alarm) and which track wait on a permission; -1 means nothing pending, and
	 * every outcome resets both.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType;
	/**
	 * One Toast reused by showToast.
	 */
	private Toast toast;
	private int trackColor;
	private int toolbarTintColor;
	/**
	 * serviceBound is true once playerConnection reports a connection; serviceBinding is true from
	 * the bind call until onStop, and onStart only binds when both are false.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Feature switches for the context menu entries and their handlers; these private fields keep
	 * their constructor values because nothing in this class assigns them again.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	/**
	 * Flipped on every blink tick to alternate the time view between shown and hidden.
	 */
	private boolean titleBlinkVisible;
	/**
	 * Created with the activity and used to defer dialog changes out of the current callback.
	 */
	private final Handler handler;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int deviceRotation;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed by
	 * refreshTrackList or onServiceConnected, whichever has both a playlist and a service first.
	 */
	private int pendingAutoPlayTrack;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private BlinkTimer blinkTimer;
	/**
	 * Reposts itself every 1000 ms while the service reports playing, so the time display keeps
	 * ticking and the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater;

	static {
		Radio155887.defaultEnabled = true;
		Radio155887.featureChecker = new MivorioActivity.ParentChecker();
	}

	/**
	 * Sets the -1 sentinels used for "nothing pending" and builds the connections and runnables,
	 * which capture the outer instance.
	 */
	public Radio155887() {
		this.themeAccentColor = -1;
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.trackColor = -536870913;
		this.toolbarTintColor = -536870913;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.ringtoneEnabled = false;
		this.notificationEnabled = false;
		this.alarmEnabled = false;
		this.shareEnabled = true;
		this.shareMenuEnabled = true;
		this.titleBlinkVisible = false;
		this.handler = new Handler();
		this.deviceRotation = -1;
		this.pendingAutoPlayTrack = -1;
		this.playerConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// The binder carries a serviceRef from which the running AudioService instance is
				// read.
				Radio155887.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				Radio155887.this.serviceBound = true;
				// Updates the controls straight away; before this point audioService was null, so
				// refreshPlaybackUi did nothing.
				Radio155887.this.refreshPlaybackUi();
				// A service that is already paused on this playlist gets the blinking time display
				// at once, as the Paused broadcast would give it.
				if (Radio155887.this.audioService != null && Radio155887.this.isPlaybackActive() && Radio155887.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					Radio155887.this.startBlinking();
				}
				// Reconciles the two playlists: if the service already holds a non-empty playlist
				// that isSameAs ours, the activity adopts the service's instance so index and
				// player state agree; if the service holds nothing, ours is pushed to it. A
				// different non-empty playlist in the service is left alone.
				if (Radio155887.this.playlist != null && Radio155887.this.audioService != null) {
					final Playlist servicePlaylist = Radio155887.this.audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (Radio155887.this.playlist.isSameAs(servicePlaylist)) {
							Radio155887.this.playlist = servicePlaylist;
							// Every time the activity hands a playlist to the service it sets
							// playerType 3, the same value the play intents carry in PLAYER_TYPE.
							Radio155887.this.audioService.playerType = 3;
							Radio155887.this.audioService.setAutoStart(false);
							final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio155887.this.recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						Radio155887.this.audioService.setPlaylist(Radio155887.this.playlist);
						Radio155887.this.audioService.playerType = 3;
						Radio155887.this.audioService.setAutoStart(false);
					}
					// An explicit start track wins over autoPlayPending; both are cleared so the
					// launch request plays only once.
					if (Radio155887.this.pendingAutoPlayTrack >= 0) {
						Radio155887.this.playTrack(Radio155887.this.pendingAutoPlayTrack);
						Radio155887.this.pendingAutoPlayTrack = -1;
						Radio155887.this.autoPlayPending = false;
						return;
					}
					if (Radio155887.this.autoPlayPending) {
						Radio155887.this.playTrack(0);
						Radio155887.this.autoPlayPending = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(final ComponentName componentName) {
				// Only the bound flag is dropped here; audioService keeps its last reference until
				// onDestroy.
				Radio155887.this.serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// Same binder pattern as the player connection, then the cache service is given
				// its working file and asked to load the activity's own cache file.
				Radio155887.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				Radio155887.this.cacheBound = true;
				Radio155887.this.cacheService.setCurrentFile("audio_cache.dat");
				Radio155887.this.cacheService.loadIfNotMissing("Radio155887_cache.dat");
			}

			@Override
			public void onServiceDisconnected(final ComponentName componentName) {
				Radio155887.this.cacheBound = false;
				// Clears dialogHelper along with the bound flag when the cache service goes away.
				Radio155887.this.dialogHelper = null;
			}
		};
		// Each tick shows the time view if the flag is true and hides it if false, then flips the
		// flag; starting from false the sequence is hide, show, hide.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (Radio155887.this.timeCurrentView != null) {
					if (Radio155887.this.titleBlinkVisible) {
						Radio155887.this.timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						Radio155887.this.timeCurrentView.setVisibility(View.INVISIBLE);
					}
					Radio155887.this.titleBlinkVisible = !Radio155887.this.titleBlinkVisible;
				}
			}
		});
		// A position of -1 means the service has none; the text then reads 0:00. The repost goes
		// on whichever view is present, the progress bar first.
		this.progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (Radio155887.this.audioService != null) {
					if (Radio155887.this.progressBar != null) {
						final int c = Radio155887.this.audioService.getPosition();
						if (c != -1) {
							Radio155887.this.progressBar.setProgress(c);
							Radio155887.this.setTimeText(TimeFormat.format(c));
						} else {
							Radio155887.this.progressBar.setProgress(c);
							Radio155887.this.setTimeText("0:00");
						}
						if (Radio155887.this.audioService.isPlaying()) {
							Radio155887.this.progressBar.postDelayed(Radio155887.this.progressUpdater, 1000L);
						}
					} else {
						final int c = Radio155887.this.audioService.getPosition();
						if (c != -1) {
							Radio155887.this.setTimeText(TimeFormat.format(c));
						} else {
							Radio155887.this.setTimeText("0:00");
						}
						if (Radio155887.this.audioService.isPlaying()) {
							Radio155887.this.timeCurrentView.postDelayed(Radio155887.this.progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the share text for a track. With a title it is "title (artist, album, year)" using
	 * only the non-empty parts, so title "Song", artist "A", year "1999" and no album gives "Song
	 * (A, 1999)".
	 */
	private String getListeningToText(final AudioItem audioItem) {
		String itemText = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				String text = title;
				if (hasArtist || hasAlbum || hasYear) {
					final StringBuilder builder = new StringBuilder();
					builder.append(title).append(" (");
					if (hasArtist) {
						builder.append(artist);
						if (hasAlbum) {
							builder.append(", ").append(album);
						}
						if (hasYear) {
							builder.append(", ").append(year);
						}
					} else if (hasAlbum) {
						builder.append(album);
						if (hasYear) {
							builder.append(", ").append(year);
						}
					} else if (hasYear) {
						builder.append(year);
					}
					builder.append(")");
					text = builder.toString();
				}
				itemText = audioItem.hasUrl() ? (text.length() > 0 ? text + " " : text) + audioItem.uri : text;
			} else {
				// An item without a title falls back to its URI alone; a null item leaves the text
				// empty.
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					itemText = audioItem.uri;
				}
			}
		}
		// The result is always passed through the listening_to format string, even when itemText
		// is empty.
		return this.getString(R.string.listening_to, itemText);
	}

	/**
	 * Second step of a ringtone action: it needs WRITE_EXTERNAL_STORAGE and otherwise performs the
	 * action at once. The request code handed to requestPermissions is the action code, so
	 * onRequestPermissionsResult can tell which action resumes.
	 */
	private void setRingtoneWithPermission(final int pendingRequestCode, final int pendingTrackIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		// A non-zero result means the permission is not granted (0 is PERMISSION_GRANTED).
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When Android asks for a rationale, the confirm dialog explains first and the
			// permission request is only made after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int n) {
						// -1 is DialogInterface.BUTTON_POSITIVE; any other button, including
						// negative -2, drops the pending action.
						switch (n) {
							case -1: {
								ActivityCompat.requestPermissions(Radio155887.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio155887.this.pendingRequestCode);
								return;
							}
							case -2:
							default: {
								Radio155887.this.pendingRequestCode = -1;
								Radio155887.this.pendingTrackIndex = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						Radio155887.this.pendingRequestCode = -1;
						Radio155887.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
			return;
		}
		// The action codes map onto the ringtone types getRingtoneTypeName accepts: 1 to 1, 2 to
		// 2, and 3 to 4.
		switch (pendingRequestCode) {
			case 1: {
				this.setRingtone(pendingTrackIndex, 1);
				break;
			}
			case 2: {
				this.setRingtone(pendingTrackIndex, 2);
				break;
			}
			case 3: {
				this.setRingtone(pendingTrackIndex, 4);
				break;
			}
			default:
				break;
		}
		// Both pending values are cleared once the action has run.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to LOAD the saved playlist JSON, passing a maximum age in
	 * milliseconds; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long more) {
		final Intent service = new Intent("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.action.LOAD", null, this, Radio155887_PlaylistManager.class);
		service.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155887_playlist.json");
		service.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", more);
		this.startService(service);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by its button argument; the
	 * cancel listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Final step of a track info lookup. The dialog work is posted to the handler so it runs after
	 * the current call returns, which also covers the case where this is reached from inside
	 * onPrepareDialog for dialog 3.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata dialogResult) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// Order matters: the progress dialog goes first, the fields are filled, and
					// showingTrackInfo is set before showDialog(2) because onPrepareDialog leaves
					// the dialog empty unless that flag is true.
					Radio155887.this.removeDialog(3);
					Radio155887.this.applyTrackInfo(audioItem, dialogResult);
					Radio155887.this.trackInfoScrollY = 0;
					Radio155887.this.showingTrackInfo = true;
					Radio155887.this.showDialog(2);
					Radio155887.this.isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/** Ends the track info lookup (helpers call it before showing dialog 2). */
	void removeTrackInfoCallbacks() {
		this.infoTask = null;
		this.pendingItem = null;
	}

	/** New track info content starts at the top of the scroll view. */
	void buildTrackInfo() {
		this.trackInfoScrollY = 0;
	}

	/** Dialog 2 is filled by onPrepareDialog; nothing to do before it is shown. */
	void prepareTrackInfoDialog() {
	}

	/**
	 * Writes the play order to both the activity's playlist and the service's, which may be
	 * separate objects, then stores it under PLAYLIST_MODE, the first source getPlaylistMode
	 * consults.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode playOrder, final String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = playOrder;
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playOrder;
		}
		final SharedPreferences audioPreferences = this.getAudioPreferences();
		if (audioPreferences != null) {
			final SharedPreferences.Editor edit = audioPreferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", playOrder.name());
				// commit writes synchronously, so a getPlaylistMode call right after sees the new
				// value.
				edit.commit();
			}
		}
		// The options menu passes null here, so only the shuffle indicator shows a toast.
		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}
	}

	/**
	 * Same pattern as setPlaylistMode: the service changes through its setter, the local playlist
	 * directly, and REPEAT_MODE is stored for PlaylistManagerReceiver to reapply when a playlist
	 * loads or expands.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		final SharedPreferences audioPreferences = this.getAudioPreferences();
		if (audioPreferences != null) {
			final SharedPreferences.Editor edit = audioPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}
	}

	/**
	 * Fills the dialog 2 fields. Real metadata (not null and not the TrackMetadata.empty()
	 * instance, compared by identity) gives a title of item title, blank line, song title, plus a
	 * five-line stream block.
	 */
	private void applyTrackInfo(final AudioItem audioItem, final TrackMetadata dialogResult) {
		String trackInfoShoutcast;
		if (dialogResult != null && dialogResult != TrackMetadata.empty()) {
			final String property = System.getProperty("line.separator");
			this.trackInfoTitle = dialogResult.getSongTitle().length() > 0 ? audioItem.title + property + property + dialogResult.getSongTitle() : audioItem.title;
			// The block reads: online or offline (online when streamStatus is non-zero), current
			// and unique listeners, peak, maximum, and bitrate, one line each.
			trackInfoShoutcast = this.getString(dialogResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
					+ this.getString(R.string.metadata_current_listeners, dialogResult.currentListeners, dialogResult.uniqueListeners) + property
					+ this.getString(R.string.metadata_peak_listeners, dialogResult.peakListeners) + property
					+ this.getString(R.string.metadata_max_listeners, dialogResult.maxListeners) + property
					+ this.getString(R.string.metadata_bitrate, dialogResult.bitrate);
		} else {
			this.trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		this.trackInfoShoutcast = trackInfoShoutcast;
		// Artist, album and year are always blanked, so onPrepareDialog hides those three sections
		// for every lookup.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * The pause button shows only when the service is playing and the service holds this
	 * activity's playlist; otherwise play shows, so exactly one of the two is visible when both
	 * views exist.
	 */
	private void updatePlayPauseButtons(final boolean servicePlaying) {
		final boolean playing = servicePlaying && this.isPlaybackActive();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URI that differs from the last failed lookup; null yields false.
	 */
	private boolean isNewBadHtml(final String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Needs the cache service to turn a file name into a path; with no service or an empty name
	 * the answer is false.
	 */
	private boolean isCachedFileAvailable(final String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Step taken when WRITE_SETTINGS is missing: after OK it opens the system screen for this
	 * package with request code 50, and onActivityResult resumes the action if the permission was
	 * then granted.
	 */
	private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int n) {
				switch (n) {
					case -1: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
						Radio155887.this.startActivityForResult(intent, 50);
						return;
					}
					case -2:
					default: {
						Radio155887.this.pendingRequestCode = -1;
						Radio155887.this.pendingTrackIndex = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {
				Radio155887.this.pendingRequestCode = -1;
				Radio155887.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * A single Toast is reused, so quick successive messages replace each other instead of
	 * queueing.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the service without losing the service's place. Callers
	 * have already stored newPlaylist in this.playlist, so the isEqualTo check below compares the
	 * service's list with it.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				// Called before the comparisons below.
				Playlist.prepare();
				if (!current.isEqualTo((Object) this.playlist)) {
					// A service list that is unequal and also not the same playlist belongs to
					// something else, so the service is left untouched.
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept only if it still points at the item the service
					// is playing; otherwise that item is searched in the new list, first as an
					// item and then by URI. For example, a playing track at index 2 that now sits
					// at 5 yields 5.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so the rows draw the right
				// status.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * An argument of -1 asks for the text colour of the toolbar_theme attribute; if the theme has
	 * no such attribute, trackColor keeps its previous value. Any other value is used as the track
	 * colour directly.
	 */
	private void applyToolbarColors(int n) {
		if (n == -1) {
			final int e = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (e != 0) {
				n = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, e));
				this.trackColor = n;
			}
		} else {
			this.trackColor = n;
		}
		this.toolbarTintColor = this.trackColor;
		final int e2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (e2 != 0) {
			// The tint is derived from trackColor through the toolbar theme; without the attribute
			// it equals trackColor.
			this.toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, e2), this.trackColor);
		}
		final ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps each icon's shape and replaces its pixels with the track colour.
			imageView.setColorFilter(this.trackColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
		if (imageView2 != null) {
			imageView2.setColorFilter(this.trackColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.trackColor);
		}
		final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
		if (textView2 != null) {
			textView2.setTextColor(this.trackColor);
		}
		final ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
		if (imageView3 != null) {
			imageView3.setColorFilter(this.trackColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and for type 1 a phone service; only then is SetRingtoneService started with the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(final int n, final int i) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(n)) {
					audioItem = this.playlist.getItem(n);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(i)), Toast.LENGTH_LONG).show();
					} else if (!this.hasPhoneService() && i == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", i);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(i)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(final String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	/**
	 * Marks the index current on the activity's playlist first, then starts playback only if the
	 * adapter has an item at that index and the service is known.
	 */
	private void playTrack(final int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi reread the now-playing text
			// from the service, because it only sets the title when this view is null.
			this.trackTitleView = null;
			// Starting the service alone does not give a binder; if not yet bound the activity
			// binds now and the UI refresh happens in onServiceConnected.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.refreshPlaybackUi();
		}
	}

	/**
	 * statusText is stored before the view lookup so the text is saved even when the title view is
	 * missing.
	 */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}

	/**
	 * Accepts 1, 2 and 4 only and throws on anything else; callers map action code 3 to 4 before
	 * calling.
	 */
	private String getRingtoneTypeName(final int i) {
		int n2;
		switch (i) {
			case 1: {
				n2 = R.string.ringtone;
				break;
			}
			case 2: {
				n2 = R.string.notification_sound;
				break;
			}
			case 4: {
				n2 = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + i);
			}
		}
		return this.getString(n2);
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a template playlist (path, automatic source, current order, repeat off, activity
	 * class name as id) through the manager's static slot, then asks it to EXPAND from the four
	 * resource arrays and save the result to the JSON file.
	 */
	private void expandPlaylist() {
		final Intent service = new Intent("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio155887_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio155887/radio_playlist_551366_260045_155887";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = this.getClass().getName();
		Radio155887_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		service.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio155887_track_files);
		service.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio155887_track_titles);
		service.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio155887_track_descriptions);
		service.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio155887_track_types);
		service.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155887_playlist.json");
		service.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(service);
		// The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		this.updateRefreshAction();
	}

	/**
	 * Binds the current playlist to the list, restoring the saved scroll row, and decides whether
	 * to auto-play.
	 */
	private void refreshTrackList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			// The activity serves as the context, item click listener and context menu listener of
			// the adapter.
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio155887));
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// listIndex is written by savePlaybackPosition; 0 when none was saved.
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Without a playlist or service nothing is decided here and the pending values wait for
		// onServiceConnected.
		if (this.playlist != null && this.audioService != null) {
			if (this.pendingAutoPlayTrack >= 0) {
				final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Auto-play only starts when the service is stopped, or paused on a different
				// playlist, so a paused session on this playlist is never restarted.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrack(this.pendingAutoPlayTrack);
				}
				// The requested track is consumed even when the check above declines to play it.
				this.pendingAutoPlayTrack = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}
				final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Taken from PLAYLIST_MODE, then the playlist, then the service, and SEQUENTIAL when none
		// is available.
		final String stored = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
		// A stored name is turned back into the enum; with nothing stored, the chain below
		// decides.
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getPlayOrder();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible (-1), plus the
	 * playlist's state name and current index, into the activity's own preferences.
	 */
	private void savePlaybackPosition() {
		if (this.layoutManager != null) {
			int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Central guard: the service is known and holds this activity's playlist. Receivers, buttons
	 * and UI refreshes ignore the service when this is false.
	 */
	private boolean isPlaybackActive() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private void stopBlinking() {
		if (this.blinkTimer != null && this.timeCurrentView != null) {
			this.blinkTimer.stop();
			// The view is forced visible so stopping mid-blink never leaves the time hidden.
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// From API 23 writing system settings needs a separate grant; earlier versions always
		// allow it.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService() {
		// "phone" is the telephony service; a missing manager counts as having a phone, and only
		// phone type 0 (PHONE_TYPE_NONE) counts as none.
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * With the menu item available, a ProgressBar replaces it and the flag clears; without it the
	 * flag stays set so onCreateOptionsMenu shows the spinner later.
	 */
	private void updateRefreshAction() {
		boolean pending;
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(new android.widget.ProgressBar(this));
			pending = false;
		} else {
			pending = true;
		}
		this.refreshInProgress = pending;
	}

	private void resetProgress() {
		if (this.progressBar == null) {
			this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.progressBar != null) {
			this.progressBar.setProgress(0);
		}
		this.setTimeText("0:00");
	}

	private void hideRefreshAction() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(null);
		}
		this.refreshInProgress = false;
	}

	/**
	 * Refreshes controls only while the service holds this playlist. The title is taken from the
	 * service only when the title view is not cached, and the progress loop is removed before
	 * reposting so two loops never run.
	 */
	private void refreshPlaybackUi() {
		if (this.audioService != null && this.isPlaybackActive()) {
			if (this.audioService.isActive()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				final int c = this.audioService.getPosition();
				// A position of -1 shows 0:00; otherwise TimeFormat formats it.
				this.setTimeText(c != -1 ? TimeFormat.format(c) : "0:00");
				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.removeCallbacks(this.progressUpdater);
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.setTimeText("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes through the manager's static slot, then the SAVE request writes it to the
	 * JSON file.
	 */
	private void savePlaylist() {
		final Intent service = new Intent("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.action.SAVE", null, this, Radio155887_PlaylistManager.class);
		service.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155887_playlist.json");
		Radio155887_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(service);
	}

	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	@Override
	public final void onItemClick(final int n) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (n < 0) {
			return;
		}
		this.playTrack(n);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
		if (this.playlist != null && this.playlist.isValidIndex(n)) {
			final AudioItem audioItem = this.playlist.getItem(n);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasPhoneService()) {
				contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio155887_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Radio155887.featureChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int n, final int n2, final Intent intent) {
		if (n == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		// Every result also goes to the superclass.
		super.onActivityResult(n, n2, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
				this.startService(intent);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist it moves the track; otherwise only the local
			// selection moves and the rows redraw, with nothing played.
			if (this.isPlaybackActive()) {
				this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if (id == R.id.next) {
			if (this.isPlaybackActive()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
				if (adapter2 != null) {
					adapter2.notifyDataSetChanged();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the effective
			// mode from getPlaylistMode.
			if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
			// missing playlist or repeat mode counts as OFF.
			final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int id = menuItem.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		// Track info: storing pendingItem before showDialog(3) matters, because onPrepareDialog
		// for dialog 3 starts the lookup from that field.
		if (groupId == 6) {
			if (this.playlist != null) {
				final AudioItem audioItem = this.playlist.getItem(id);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					this.pendingItem = audioItem;
					this.showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Ringtone actions first need the write settings grant; if it is present they continue
			// to the storage permission step, otherwise the system settings screen is opened
			// first.
			case 1: {
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(1, id);
					} else {
						this.requestWriteSettingsPermission(1, id);
					}
				}
				return true;
			}
			case 2: {
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(2, id);
					} else {
						this.requestWriteSettingsPermission(2, id);
					}
				}
				return true;
			}
			case 3: {
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(3, id);
					} else {
						this.requestWriteSettingsPermission(3, id);
					}
				}
				return true;
			}
			case 4: {
				if (this.shareEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							final String shareText = this.getListeningToText(audioItem);
							// An empty share text falls back to "listening to" plus the app name.
							final String message = shareText.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeAccentColor)) : shareText;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				return true;
			}
			// Download then play: builds a PendingIntent that plays this track in AudioService
			// with player type, playlist id, manager prefix, title and a nested PendingIntent that
			// reloads the playlist, and hands it to the cache download.
			case 11: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own number from RequestCodes.next(), so the
						// play and reload PendingIntents do not replace each other.
						final int requestCode = RequestCodes.next();
						final Playlist currentPlaylist = this.playlist;
						final String title = audioItem.title;
						final Intent playIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", id);
						playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX", Radio155887_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", title);
						}
						final Intent loadIntent = Radio155887_PlaylistManager.createLoadIntent(this, "Radio155887_playlist.json");
						playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							if (this.cacheService != null) {
								this.cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
							} else {
								final Intent downloadIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", autoplayIntent);
								this.startService(downloadIntent);
							}
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			}
			// Download only: the same eligibility check (downloadable and not live), with AUTOPLAY
			// false and no PendingIntent.
			case 12: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.uri);
							return true;
						}
						final Intent downloadIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
						return true;
					}
				}
				return true;
			}
			// Cancelling a download needs the bound cache service; without it the entry does
			// nothing.
			case 13: {
				if (this.playlist != null && this.cacheService != null) {
					final AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			}
			case 14:
			case 15: {
				this.playTrack(id);
				break;
			}
			// Pause and stop only act when the selected track is the current one of the playlist
			// the service holds, so a menu on another row cannot stop the player.
			case 16: {
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(id)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				return true;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(id)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				return true;
			}
			// Resets the saved playback position to 0. A track currently playing from this
			// playlist is stopped first; the rows redraw only when something changed.
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(id)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						this.audioService.stopPlayback();
						if (this.cacheService != null) {
							this.cacheService.setPlaybackPosition(this.playlist.getUri(id), 0);
						}
						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setPlaybackPosition(this.playlist.getUri(id), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case 19: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.delete(audioItem.uri);
							return true;
						}
						// Without a bound cache service, deletion goes through a DELETE intent
						// carrying the track URI.
						final Intent deleteIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
						this.startService(deleteIntent);
						return true;
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		// Only the download-and-play and play entries break out of the switch to reach this point.
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio155887_activity_title);
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeAccentColor == -1) {
			this.themeAccentColor = AppInfo.getAppNameResId(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null) {
			// A restored activity counts as showing track info if dialog 2 was open or a lookup
			// was in flight.
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		final Intent intent = this.getIntent();
		// The launch intent's auto-play track is read only on a fresh start, so recreation does
		// not start it again.
		if (intent != null && bundle == null) {
			this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// When the manager is not already busy, an expandable playlist is loaded through it, and
		// otherwise the playlist is built from the resource arrays right here and bound at once.
		if (!Radio155887_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio155887_track_types, R.array.Radio155887_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// 86400000 ms is one day as the maximum age; 0 is passed instead when track info
				// is shown or being restored.
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio155887/radio_playlist_551366_260045_155887";
				final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Radio155887_track_files, R.array.Radio155887_track_titles, R.array.Radio155887_track_descriptions, R.array.Radio155887_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = this.getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = this.getClass().getName();
				this.playlist = resourceExpander.build();
				this.refreshTrackList();
			}
		} else {
			// With the manager already busy no new request is made; a fresh start only recomputes
			// the flags, and a running expansion shows the spinner.
			if (bundle == null) {
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio155887_track_types, R.array.Radio155887_track_files);
			}
			if (Radio155887_PlaylistManager.isExpanding(this)) {
				this.updateRefreshAction();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
		// screen.
		this.setVolumeControlStream(3);
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.deviceRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyToolbarColors take the text colour from the toolbar theme.
		this.applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int n) {
		switch (n) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which) {
						// Closing the info dialog clears the flag so it is not restored after
						// recreation.
						Radio155887.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						Radio155887.this.showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the lookup and removes dialog 3, so
						// the next lookup builds a fresh one; this only happens while a task is
						// recorded.
						if (Radio155887.this.infoTask != null) {
							Radio155887.this.infoTask.cancel(true);
							Radio155887.this.infoTask = null;
							Radio155887.this.pendingItem = null;
							Radio155887.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(n);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar.
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is applied now.
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshInProgress) {
				this.updateRefreshAction();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels a running lookup and drops the service reference; unbinding was already done in
		// onStop.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Saves the list position before the expansion replaces the playlist, so
			// refreshTrackList scrolls back to the same row.
			case R.id.refresh: {
				this.savePlaybackPosition();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The repeat entries count as handled only when a playlist exists; otherwise the
			// superclass gets them.
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.share: {
				// Prefers the service's now-playing text (unless it equals no_track) plus the
				// current item's URL; without an active service it uses the playlist's current
				// item.
				String shareMessage = "";
				if (this.audioService != null && this.audioService.isActive()) {
					final String nowPlayingText = this.audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
						shareMessage = this.getString(R.string.listening_to, nowPlayingText);
					}
					final AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage = shareMessage + audioItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareMessage = this.getListeningToText(this.playlist.getCurrentItem());
				}
				final String message = shareMessage.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeAccentColor)) : shareMessage;
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", message);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle entries change the mode and still return false, so the superclass
				// also receives them.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is stored every time the screen leaves the foreground.
		this.savePlaybackPosition();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int n, final Dialog dialog) {
		super.onPrepareDialog(n, dialog);
		switch (n) {
			case 2: {
				// Without showingTrackInfo the dialog keeps its previous content.
				if (!this.showingTrackInfo || this.trackInfoView == null) {
					return;
				}
				final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					} else {
						titleView.setText(R.string.track_has_no_title);
					}
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Each section (heading, divider line, text) is shown only when its field is
				// non-empty and hidden otherwise; artist, album and year are always hidden after
				// applyTrackInfo.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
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
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the text has a
							// height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Radio155887.this.trackInfoScrollY);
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
					if (descriptionText == null) {
						return;
					}
					descriptionText.setVisibility(View.GONE);
					return;
				}
				break;
			}
			case 3: {
				// Dialog 3 starts the lookup for pendingItem. Non-live items are read from an
				// asset file or fetched remotely; live streams are queried unless their URI last
				// failed.
				final AudioItem pendingItem = this.pendingItem;
				if (pendingItem != null) {
					if (!pendingItem.type.isLiveStream()) {
						this.pendingItem = pendingItem;
						final TrackInfoTask.Listener trackInfoTaskCallback = new TrackInfoTask.Listener() {
							public void onCancelled() {
								Radio155887.this.infoTask = null;
								Radio155887.this.pendingItem = null;
								Radio155887.this.removeDialog(3);
							}

							@Override
							public void onTrackInfo(final TrackMetadata dialogResult) {
								Radio155887.this.showTrackInfo(pendingItem, dialogResult);
							}
						};
						if (pendingItem.isAsset()) {
							final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskCallback);
							this.infoTask = assetInfoTask;
							try {
								final String uri = pendingItem.uri;
								final String folder = this.playlist != null ? this.playlist.folder : null;
								// A non-empty folder is joined with a slash, so folder "radio" and
								// URI "a.mp3" open "radio/a.mp3"; a null or empty folder uses the
								// URI alone.
								final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
								return;
							}
							catch (IOException ex) {
								ex.printStackTrace();
								this.infoTask = null;
								this.pendingItem = null;
								if (this.handler != null) {
									this.handler.post(new Runnable() {
										@Override
										public void run() {
											Radio155887.this.showTrackInfo(pendingItem, TrackMetadata.empty());
										}
									});
								}
								return;
							}
						}
						final MetadataFetchTask remoteLoadTask = new MetadataFetchTask(trackInfoTaskCallback);
						this.infoTask = remoteLoadTask;
						remoteLoadTask.execute(new String[]{pendingItem.uri});
						return;
					}
					// A live stream whose last lookup returned null skips the query and shows
					// empty info straight away.
					if (this.isNewBadHtml(pendingItem.uri)) {
						this.pendingItem = pendingItem;
						final TrackInfoTask.Listener trackInfoTaskCallback2 = new TrackInfoTask.Listener() {
							public void onCancelled() {
								Radio155887.this.infoTask = null;
								Radio155887.this.pendingItem = null;
								Radio155887.this.removeDialog(3);
							}

							@Override
							public void onTrackInfo(final TrackMetadata dialogResult) {
								if (dialogResult != null) {
									Radio155887.this.showTrackInfo(pendingItem, dialogResult);
								} else {
									Radio155887.this.showTrackInfo(pendingItem, TrackMetadata.empty());
									// A null result marks this stream's URI as the failed one, so
									// the next lookup for it skips the query.
									Radio155887.this.lastBadHtml = pendingItem.uri;
								}
							}
						};
						final StreamInfoTask audioDialogHost = new StreamInfoTask(trackInfoTaskCallback2);
						this.infoTask = audioDialogHost;
						audioDialogHost.execute(new String[]{pendingItem.uri});
					} else {
						this.showTrackInfo(pendingItem, TrackMetadata.empty());
					}
					return;
				}
				// No pending item (for example the lookup already finished before recreation)
				// means nothing to wait for, so dialog 3 is removed after this prepare returns.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							Radio155887.this.removeDialog(3);
						}
					});
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
		switch (n) {
			case 1: {
				if (array2.length > 0 && array2[0] == 0) {
					this.setRingtone(this.pendingTrackIndex, 1);
				}
				break;
			}
			case 2: {
				if (array2.length > 0 && array2[0] == 0) {
					this.setRingtone(this.pendingTrackIndex, 2);
				}
				break;
			}
			case 3: {
				if (array2.length > 0 && array2[0] == 0) {
					this.setRingtone(this.pendingTrackIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(n, array, array2);
				break;
			}
		}
		// The pending pair is cleared after every result, granted or not.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist the manager's last status decides: EXPANDED expands again,
		// SAVED reloads with a one-day maximum age.
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus a = Radio155887_PlaylistManager.readStatus(this);
			if (a == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (a == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping the instance; onPause clears it.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The keys written here are the ones onCreate reads back.
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// no offset is saved and onCreate restores 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (viewById != null) {
				this.trackInfoScrollY = viewById.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
		bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding stops a second bind while the first connection is still pending.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			// Binding with the START action and player type 3 makes BIND_AUTO_CREATE bring the
			// service up if it is not running.
			final Intent service = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this, AudioService.class);
			service.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
			this.bindService(service, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when none exists, matching onStop, which
		// unregisters and nulls all three.
		if (this.audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter intentFilter2 = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter intentFilter3 = new IntentFilter("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
			}
		}
		// Updates the UI when the service is already known; on a first start audioService is still
		// null and onServiceConnected refreshes instead.
		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio155887_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.stopBlinking();
		if (this.timeCurrentView != null) {
			this.timeCurrentView.removeCallbacks(this.progressUpdater);
		}
		// Cached title and progress views are dropped so the next start finds them again.
		this.trackTitleView = null;
		this.progressBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int n, final int n2) {
		if (n != -1) {
			this.toolbarColor = n;
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColors(n2);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the playlist manager. The decision whether to push the playlist to the service
		 * is made before the activity's playlist is replaced: the service holds nothing or holds
		 * the same playlist as before.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			boolean playServicePlaylist = false;
			if ("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (Radio155887.this.audioService != null && (Radio155887.this.audioService.getPlaylist() == null || Radio155887.this.audioService.getPlaylist().isSameAs(Radio155887.this.playlist))) {
					playServicePlaylist = true;
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						Radio155887.this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode playlistMode = Radio155887.this.getPlaylistMode();
				// The manager publishes the loaded playlist through its static slot, which may be
				// empty.
				final Playlist loadedPlaylist = Radio155887_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Radio155887.this.playlist = loadedPlaylist;
					// A freshly loaded playlist always gets the stored repeat mode and the order
					// from getPlaylistMode, whatever the stored file held.
					Radio155887.this.playlist.repeatMode = repeatMode;
					Radio155887.this.playlist.shuffleMode = playlistMode;
					Radio155887.this.syncServicePlaylist(Radio155887.this.playlist);
					Radio155887.this.refreshTrackList();
					// After loading, the playlist is saved back through the manager.
					Radio155887.this.savePlaylist();
					if (playServicePlaylist) {
						Radio155887.this.audioService.setPlaylist(Radio155887.this.playlist);
						Radio155887.this.audioService.playerType = 3;
					}
					Radio155887.this.refreshPlaybackUi();
					// A service paused on this playlist gets the blinking time display.
					if (Radio155887.this.audioService != null && Radio155887.this.isPlaybackActive() && Radio155887.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Radio155887.this.startBlinking();
					}
				}
				return;
			}
			// No saved playlist could be loaded, so the resource arrays are expanded instead.
			if ("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Radio155887.this.expandPlaylist();
				return;
			}
			// Same installation as PLAYLIST_LOADED but without saving back, because expandPlaylist
			// asked the manager to save after expanding.
			if ("net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Radio155887.this.audioService != null && (Radio155887.this.audioService.getPlaylist() == null || Radio155887.this.audioService.getPlaylist().isSameAs(Radio155887.this.playlist))) {
					playServicePlaylist = true;
				}
				final Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.valueOf(
						Radio155887.this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode playlistMode2 = Radio155887.this.getPlaylistMode();
				final Playlist expandedPlaylist = Radio155887_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Radio155887.this.playlist = expandedPlaylist;
					Radio155887.this.playlist.repeatMode = repeatMode2;
					Radio155887.this.playlist.shuffleMode = playlistMode2;
					Radio155887.this.syncServicePlaylist(Radio155887.this.playlist);
					Radio155887.this.refreshTrackList();
					if (playServicePlaylist) {
						Radio155887.this.audioService.setPlaylist(Radio155887.this.playlist);
						Radio155887.this.audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no playlist was published.
				Radio155887.this.hideRefreshAction();
				return;
			}
			if (!"net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app551366.Radio155887.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringExtra);
					// Only ERROR_EXPANDING changes the UI by hiding the spinner; saving and
					// loading errors are passed over.
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							Radio155887.this.hideRefreshAction();
							return;
						}
						default: {
							return;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Cache broadcasts need no handling here.
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors the service's broadcasts in the controls, but only while the service holds this
		 * activity's playlist.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Radio155887.this.isPlaybackActive()) {
				return;
			}
			if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
				final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stringExtra)) {
					// Preparing shows the new title and the pause button and zeroes the timer
					// before playback starts.
					case Preparing: {
						if (Radio155887.this.audioService != null) {
							Radio155887.this.setTrackTitle(Radio155887.this.audioService.getNowPlayingText());
						}
						Radio155887.this.updatePlayPauseButtons(true);
						Radio155887.this.stopBlinking();
						if (Radio155887.this.progressBar != null) {
							Radio155887.this.progressBar.setProgress(0);
						}
						Radio155887.this.setTimeText("0:00");
						break;
					}
					// Stopped resets the timer and shows play; the title is blanked unless it
					// already reads no_track.
					case Stopped: {
						Radio155887.this.resetProgress();
						Radio155887.this.updatePlayPauseButtons(false);
						Radio155887.this.stopBlinking();
						if (Radio155887.this.statusText != null && !Radio155887.this.statusText.equals(Radio155887.this.getString(R.string.no_track))) {
							Radio155887.this.setTrackTitle("");
						}
						break;
					}
					// Playing goes through refreshPlaybackUi, which also restarts the one-second
					// progress loop.
					case Playing: {
						Radio155887.this.refreshPlaybackUi();
						Radio155887.this.updatePlayPauseButtons(true);
						Radio155887.this.stopBlinking();
						break;
					}
					case Paused: {
						Radio155887.this.updatePlayPauseButtons(false);
						Radio155887.this.startBlinking();
						break;
					}
					default:
						break;
				}
				// Rows redraw after every state change so each track shows its status.
				final RecyclerView.Adapter adaptert = Radio155887.this.recyclerView.getAdapter();
				if (adaptert != null) {
					adaptert.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio155887.this.progressBar != null) {
					// The seek position is formatted with TimeFormat and shown in the progress bar
					// when it exists, otherwise only in the time text.
					final int intExtra = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
					Radio155887.this.progressBar.setProgress(intExtra);
					Radio155887.this.setTimeText(TimeFormat.format(intExtra));
				} else {
					Radio155887.this.setTimeText(TimeFormat.format(intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0)));
				}
			} else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a stopped player whose title does not already read
				// no_track is blanked instead of showing the new text.
				if (stringExtra == null || stringExtra.length() == 0) {
					stringExtra = Radio155887.this.getString(R.string.no_track);
				} else if (Radio155887.this.audioService != null && Radio155887.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio155887.this.statusText != null && !Radio155887.this.statusText.equals(Radio155887.this.getString(R.string.no_track))) {
					stringExtra = "";
				}
				Radio155887.this.setTrackTitle(stringExtra);
			} else if (!"net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
				// The service's error message, when present, replaces the title.
				final String stringExtra2 = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
				if (stringExtra2 != null) {
					Radio155887.this.setTrackTitle(stringExtra2);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records for every playlist item with the files on disk and
	 * the player's state, off the main thread, and redraws the list afterwards if any record
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio155887 activity;

		@Override
		protected final Object doInBackground(final Object[] array) {
			final Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && this.activity.cacheService != null) {
				final boolean cacheUsable = CacheSettings.isCacheEnabled();
				final boolean downloadsAllowed = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					final boolean active = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// The current item is only known when the service holds this playlist;
					// otherwise it is AudioItem.empty().
					final AudioItem current = active ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = this.activity.playlist.size();
					// The loop checks isCancelled on each item, so cancel(true) from onStop ends
					// it between items.
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						final AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean isCurrent = audioItem.isSameAs(current);
							if (this.activity.cacheService.contains(uri)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// A record marked cached loses the mark when caching is off or its
								// file is gone; a DOWNLOADED record without the mark gains it if
								// the file is usable, or drops back to NONE.
								if (cacheItem.cached) {
									if (!(cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
										this.activity.cacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.cacheService.setCached(uri, true);
									} else {
										this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// With automatic downloads on, queued items that are downloadable
								// and not live are downloaded; a PLAYING or STREAMING record that
								// is not the service's current item is set to STOPPED.
								if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.activity.cacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
									this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and no change in any other
							// state.
							if (active && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the cached mark and DOWNLOADED state are reconciled;
					// play states are left as they are.
					final int count = this.activity.playlist.size();
					for (int m = 0; m < count && !this.isCancelled(); m++) {
						final AudioItem audioItem2 = this.activity.playlist.getItem(m);
						if (audioItem2 != null) {
							final String uri = audioItem2.uri;
							if (this.activity.cacheService.contains(uri)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									this.activity.cacheService.setCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.cacheService.setCached(uri, true);
									} else {
										this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				final AudioCacheService cacheService = this.activity.cacheService;
			}
			// The boolean tells onPostExecute whether any record changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object o) {
			final Boolean b = (Boolean) o;
			// A cancelled task never redraws, and an unchanged cache causes no redraw.
			if (!this.isCancelled() && b && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
