/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService through start intents while listening to its local broadcasts. When the resource
 * arrays mark the playlist as expandable, it is loaded, expanded and saved by
 * Radio155971_PlaylistManager, which returns the result through its static cached playlist plus a
 * broadcast. Otherwise the playlist is built in place in onCreate. onStart binds the audio service
 * and registers three local receivers; onStop undoes both, saves an expandable playlist and stops
 * the time display updates. Context-menu items carry the playlist position as their id and the
 * action as their group id. Ringtone-type actions pass through a write-settings step and a
 * storage-permission step, tracked by pendingRequestCode and pendingRequestType. A track-info
 * request shows progress dialog 3, which starts an async lookup whose result fills the fields
 * shown by dialog 2.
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

public class Radio155971 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  
  private static boolean enabled                      = true;
  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it with
   * the key "material".
   */
  private static ParentChecker parentChecker          = new ParentChecker();

  /**
   * -1 means the app name has not been looked up yet; onCreate fills it from AppInfo only then.
   */
  int appNameResId                                    = -1;

  /**
   * Last palette swatch from onToolbarSwatchReady; it is painted as the background of the music
   * controls bar.
   */
  private int barColor;

  /**
   * Group id of the sound action waiting on a permission (1 ringtone, 2 notification, 3 alarm),
   * also used as the permission request code; -1 when nothing is pending. Reset after a result, a
   * refusal or a cancelled dialog.
   */
  private int pendingRequestCode                      = -1;
  /**
   * Playlist position of the item whose sound is waiting on a permission; -1 when none. It is
   * paired with pendingRequestCode and cleared with it.
   */
  private int pendingRequestType                      = -1;

  /**
   * Re-read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType                       = PlayerType.STREAM;
  /**
   * True between onServiceConnected and onStop or a disconnect; together with serviceBinding it
   * keeps onStart and playTrack from binding twice.
   */
  private boolean serviceBound                        = false;
  /**
   * Set when bindService is issued, before the connection callback arrives; cleared in onStop.
   */
  private boolean serviceBinding                      = false;
  /**
   * Null until the player connection delivers the service, and cleared in onDestroy; most callers
   * check for null and skip the action without it.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * Obtained in onCreate; all three receivers are registered and unregistered through it, so they
   * see only broadcasts from this app's process.
   */
  private LocalBroadcastManager broadcastManager;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private boolean cacheBound;
  /**
   * Set by cacheConnection. While it is null, download and delete actions fall back to
   * startService intents aimed at AudioCacheService.
   */
  private AudioCacheService cacheService;
  /**
   * Background cache reconciliation; onStop cancels it and drops the reference.
   */
  private CacheSyncTask syncTask;
  private ArtworkLoader artworkLoader;

  /**
   * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info description. It is saved across recreation and reapplied
   * after the dialog is prepared, and set back to 0 for new content.
   */
  int trackInfoScrollY;
  /**
   * Text of the sections in dialog 2, written by fetchTrackInfo and kept in the saved instance
   * state so a recreated dialog shows the same content.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Running metadata lookup; the progress dialog's cancel listener and onDestroy cancel it.
   */
  TrackInfoTask metadataTask;
  /**
   * Item whose track info is being fetched. It is put in the saved state as a parcelable, so a
   * recreated activity knows a lookup was under way.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * A live stream whose uri equals this value is not queried again (see isNewHtml). It is saved
   * under "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * Set in onCreate from the track type and file arrays. When true, the playlist comes from the
   * playlist manager, is saved on stop and is refreshed on restart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next connect or track-list update starts track 0; onCreate sets it false.
   */
  private boolean autoPlayPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainedInstance;
  
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Menu item that holds the refresh spinner; null until the menu is built or when there is no
   * refresh action.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when a spinner was requested before refreshMenuItem existed; onCreateOptionsMenu then
   * attaches it. Saved as "StartProgressWhenActionReady".
   */
  private boolean refreshInProgress;
  /**
   * Whether the options menu keeps the refresh item at all.
   */
  private boolean needRefreshAction;

  /**
   * True while dialog 2 is on screen; cleared by its OK button and its cancel listener, and saved
   * across recreation.
   */
  boolean showingTrackInfo;

  private Playlist playlist;

  /**
   * Last text pushed to the title view, restored in onCreate. Other code compares it with the
   * no_track string to decide whether to blank the title.
   */
  private String statusText;
  /**
   * One toast is reused, so a newer message replaces an older one instead of queueing behind it.
   */
  private Toast toast                                 = null;

  /**
   * Tint for the control icons and texts, set by applyToolbarColor.
   */
  private int colorFilter                             = 0xDFFFFFFF;
  private int toolbarColor                            = 0xDFFFFFFF;

  /**
   * Found lazily by findViewById and nulled in onStop. A null title view also makes syncPlayerUi
   * set the title again.
   */
  private TextView trackTitleView;
  private SeekBar seekBar;

  /**
   * Found lazily by setTimeText; the blinker and the progress updater act on it.
   */
  private TextView timeCurrentView;
  /**
   * Feature switches that decide which entries onCreateItemContextMenu adds and which
   * onContextItemSelected acts on.
   */
  private boolean ringtoneEnabled                     = false;
  private boolean notificationEnabled                 = false;
  private boolean alarmEnabled                        = false;
  private boolean shareEnabled                        = true;
  
  /**
   * When false, onCreateOptionsMenu removes the share item.
   */
  private boolean shareVisible                        = true;

  /**
   * Phase of the blinking time display; the blinker flips it on each tick.
   */
  private boolean blinkVisible                        = false;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private ImageButton stopButton;

  /**
   * Created with no Looper argument, so it posts to the thread that builds the activity, the main
   * thread; dialog work from lookup callbacks goes through it.
   */
  private final Handler handler                       = new Handler();
  
  /**
   * Display rotation recorded in onCreate.
   */
  private int rotation                                = -1;

  /**
   * Track index from the "AutoPlayTrack" launch extra, read only on a fresh launch; -1 means none.
   * The first connect or track-list update consumes it.
   */
  private int autoPlayTrack                           = -1;

  /**
   * Lower-cases "Radio" and appends the suffix, giving "radio_event".
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds the argument of the listening_to string. Title "Song" with artist "A" and year "1999"
   * gives "Song (A, 1999)". Album, artist and year are joined with ", " inside the parentheses and
   * empty ones are skipped. A remote item gets a space and its uri appended. With an empty title,
   * only the uri is used. A null item gives an empty argument.
   */
  private String buildNowPlayingText(AudioItem item) {
    String s = "";
    if (item != null) {
      final String title = item.title;
      if (title != null && title.length() > 0) {
        final String album = item.album;
        final String artist = item.artist;
        final String year = item.year;
        final boolean showAlbum = album != null && album.length() > 0;
        final boolean showArtist = artist != null && artist.length() > 0;
        final boolean showYear = year != null && year.length() > 0;
        if (showAlbum || showArtist || showYear) {
          s = title + " (";
          if (showAlbum) {
            s += album;
            if (showArtist) {
              s += ", " + artist;
            }
            if (showYear) {
              s += ", " + year;
            }
          } else if (showArtist) {
            s += artist;
            if (showYear) {
              s += ", " + year;
            }
          } else if (showYear) {
            s += year;
          }
          s += ")";
        } else {
          s = title;
        }
        if (item.isRemote()) {
          if (s.length() > 0) {
            s += ' ';
          }
          s += item.uri;
        }
      } else {
        final String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          s = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, s);
  }

  /**
   * The item id is the playlist position given by onCreateItemContextMenu, and the group id picks
   * the action. An id of -1 or an unknown group goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result;
    final int order = item.getItemId();
    if (order != -1) {
      final int groupId = item.getGroupId();
      result = true;
      switch (groupId) {
        // The ringtone, notification and alarm groups share one chain. Without write-settings
        // access, the system settings screen comes first, and onActivityResult continues to the
        // storage-permission step once access is granted.
        case 1: // Ringtone
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              // Request WRITE_EXTERNAL_STORAGE and go on to set the ringtone after that (if granted)
              requestRingtonePermission(groupId, order);
            } else {
              requestWriteSettingsPermission(groupId, order);
            }
          }
          break;
        case 2: // Notification Sound
          if (notificationEnabled) {
            if (canWriteSettings()) {
              // Request WRITE_EXTERNAL_STORAGE and go on to set the sound after that (if granted)
              requestRingtonePermission(groupId, order);
            } else {
              requestWriteSettingsPermission(groupId, order);
            }
          }
          break;
        case 3: // Alarm Sound
          if (alarmEnabled) {
            if (canWriteSettings()) {
              // Request WRITE_EXTERNAL_STORAGE and go on to set the sound after that (if granted)
              requestRingtonePermission(groupId, order);
            } else {
              requestWriteSettingsPermission(groupId, order);
            }
          }
          break;
        // Shares the clicked item's description as plain text; a missing playlist or item shows an
        // error toast instead.
        case 4: // Share
          if (shareEnabled) {
            Intent sendIntent;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(order);
              if (audioItem != null) {
                String text = buildNowPlayingText(audioItem);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                sendIntent = null;
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              sendIntent = null;
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          break;
        case 6:
          // Track Info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(order);
            if (audioItem != null) {
              audioItem.trackType.isLiveStream();
              pendingTrackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;
        // Offered only for downloadable items that are not live streams. After the download, the
        // cache service fires a PendingIntent that plays this position with this playlist's id,
        // plus a PendingIntent that reloads the saved playlist file.
        case 11: // Download&Play
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(order);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
              // PendingIntent matching ignores extras, so each PendingIntent here gets its own
              // request code from RequestCodes.next(); otherwise a matching earlier PendingIntent
              // carrying other extras could be returned.
              int uniqueId = RequestCodes.next();
              Playlist p = playlist;
              String trackTitle = audioItem.title;
              Intent playIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this,
                  AudioService.class);
              playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", order);
              playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
              if (p != null) {
                playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", p.id);
              }
              playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio155971_PlaylistManager.getPrefix());
              if (trackTitle != null && !trackTitle.isEmpty()) {
                playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", trackTitle);
              }
              Intent loadIntent = Radio155971_PlaylistManager.createLoadIntent(this, "Radio155971_playlist.json");
              playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent pendingIntent;
              pendingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);
              if (pendingIntent != null) {
                // A bound cache service takes the request directly; otherwise the same request
                // goes to AudioCacheService as a DOWNLOAD intent carrying the uri, the autoplay
                // flag and the PendingIntent.
                if (cacheService != null) {
                  cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                  Intent serviceIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                      AudioCacheService.class);
                  serviceIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                  serviceIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                  serviceIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(serviceIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Same path as download-and-play, with autoplay false and no play intent.
        case 12: // Download
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(order);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri);
              } else {
                Intent serviceIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                    AudioCacheService.class);
                serviceIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                serviceIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                startService(serviceIntent);
              }
            }
          }
          break;
        // Needs a bound cache service; without one, nothing happens.
        case 13: // Cancel Download
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(order);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14: // Start Playing
        case 15: // Start Streaming
          playTrack(order);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 16: // Pause
          // Acts only when the service holds this playlist and the clicked row is its current
          // track, so pausing a row never touches another playlist's playback.
          if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(order)) {
            audioService.playerType = 3;
            audioService.setRestorePending(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        case 17: // Stop
          if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(order)) {
            audioService.playerType = 3;
            audioService.setRestorePending(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        // The current track of this playlist is stopped before its cache size is set to 0. Any
        // other row just has its cache size zeroed. The list is redrawn only if something changed.
        case 18: // Unload
          if (audioService != null && playlist != null) {
            boolean notify = false;
            if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(order)) {
              audioService.playerType = 3;
              audioService.setRestorePending(false);
              audioService.stopPlayback();
              if (cacheService != null) {
                cacheService.setCacheSize(playlist.getUri(order), 0);
              }
              notify = true;
            } else if (cacheService != null) {
              cacheService.setCacheSize(playlist.getUri(order), 0);
              notify = true;
            }
            if (notify) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the cached file through the bound service, or with a DELETE intent when none is
        // bound.
        case 19: // Delete
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(order);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCached(audioItem.uri);
              } else {
                Intent serviceIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null, getApplicationContext(),
                    AudioCacheService.class);
                serviceIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                startService(serviceIntent);
              }
            }
          }
          break;
        default:
          result = super.onContextItemSelected(item);
          break;
      }
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  /**
   * Builds the controls, restores saved UI state, then gets a playlist in one of three ways: wait
   * for a load already running in the manager, ask the manager to load the saved file, or build it
   * directly from resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio155971_activity_title);

    // Initialize the player controls
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      // NO_ID keeps the id that the inflated root has in its own layout instead of overriding it.
      musicControlsStub.setLayoutResource(R.layout.radio_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      final View inflated = musicControlsStub.inflate();
      if (inflated == null) {
        musicControlsStub.setVisibility(View.GONE);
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
    // Item changes do not resize the RecyclerView itself, so the list can skip relayout of its own
    // bounds.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = AppInfo.getAppNameResId(this);
    }
  
    boolean gettingTrackInfo = false;
    // Restores the dialog text, the lookup state and the menu flags, and puts the last status text
    // back in the title view.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        gettingTrackInfo = true;
      }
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
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // Read only when there is no saved state, so a rotation does not replay the launch's autoplay.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    
    autoPlayPending = false;

    // A load or expand already running in the manager will answer with a broadcast, so no new
    // request is sent. The spinner is shown only while expanding.
    if (Radio155971_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio155971_track_types, R.array.Radio155971_track_files);
      }
      if (Radio155971_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio155971_track_types, R.array.Radio155971_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A saved playlist up to 24*60*60*1000 = 86,400,000 ms (one day) old is accepted. While a
        // track-info dialog is shown or being fetched, 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0);
      } else {
        // Non-expandable playlists are built here from the file, title, description and type
        // arrays, using the stored shuffle mode with repeat off and the class name as id.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio155971/radio_playlist_551366_260045_155971";
        Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Radio155971_track_files,
            R.array.Radio155971_track_titles, R.array.Radio155971_track_descriptions, R.array.Radio155971_track_types);
        trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        trackExpander.shuffleMode = getPlaylistMode();
        trackExpander.repeatMode = Playlist.RepeatMode.OFF;
        trackExpander.id = getClass().getName();
        playlist = trackExpander.build();
      
        updateTrackList();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // 0xFFFFFFFF makes applyToolbarColor take its tint from the toolbar theme's text color.
    applyToolbarColor(0xFFFFFFFF);
  }

  /**
   * Managed dialogs: id 2 shows track info and id 3 shows lookup progress. The activity caches
   * each dialog until removeDialog, and onPrepareDialog runs before every showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result;
    switch (id) {
      case 2:
        // Track Info
        trackInfoView = LayoutInflater.from(this).
            inflate(R.layout.audio_track_info, null);
        result = new android.support.v7.app.AlertDialog.Builder(this).
            setTitle(R.string.track_info_dialog_title).
            setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Clearing the flag keeps a later recreation from reopening the dialog.
                showingTrackInfo = false;
              }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      case 3:
        // Getting Track Info
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Only an active lookup is cancelled and its dialog removed; removal makes the next
            // showDialog(3) build a fresh dialog.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        result = progressDialog;
        break;
      default:
        result = super.onCreateDialog(id);
        break;
    }

    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // Share becomes an always-visible toolbar action with its own icon; when hidden, it is removed
    // from the menu.
    if (shareVisible) {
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

    // The refresh item is kept only when a refresh can happen. A spinner requested before the menu
    // existed is attached now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        showRefreshAction();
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
  protected void onDestroy() {
    // Cancels any running lookup so it does not report to this destroyed activity.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    // Shuffle items return false after changing the mode, so the superclass also sees them. Repeat
    // items need a playlist and otherwise fall through to the superclass.
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.repeat_mode_off:
        result = false;
        if (playlist != null) {
          result = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      case R.id.repeat_mode_single:
        result = false;
        if (playlist != null) {
          result = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      case R.id.repeat_mode_all:
        result = false;
        if (playlist != null) {
          result = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
      case R.id.shuffle_mode_on:
        result = false;
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        result = false;
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.refresh:
        result = true;
        // Saves the scroll position first so the rebuilt list can return to it.
        savePosition();
        refreshPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.share:
        result = true;
        String text = "";
        // Share text prefers what the active service reports, with the uri added for remote items.
        // Next comes the current item of this playlist (index -1 means none). Last comes the app
        // name.
        if (audioService != null && audioService.isActive()) {
          String trackInfo = audioService.getNowPlayingText();
          if (trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, trackInfo);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (text.length() > 0) {
              text += ' ';
            }
            text += audioItem.uri;
          }
        } else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            text = buildNowPlayingText(playlist.getCurrentItem());
          }
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to,
              AppInfo.getAppName(this, appNameResId));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
        break;
      case R.id.stop:
        result = true;
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      default:
        result = false;
        break;
    }
    if (!result) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list position and player state every time the activity leaves the foreground.
    savePosition();
    retainedInstance = false;
  }

  @Override
  protected void onPrepareDialog(final int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section (artist, album, year, stream status, description) has a heading, a rule line
    // and a text view. All three are shown when the field has text and hidden otherwise; missing
    // views are skipped.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String title = trackInfoTitle;
          // An empty title falls back to the track_has_no_title string.
          if (title == null || title.length() == 0) {
            title = getString(R.string.track_has_no_title);
          }
          textView.setText(title);
        }

        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        TextView sectionTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          // show artist view
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (sectionTextView != null) {
            sectionTextView.setText(trackInfoArtist);
            sectionTextView.setVisibility(View.VISIBLE);
          }
        } else {
          // hide artist view
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (sectionTextView != null) {
            sectionTextView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        sectionTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          // show album view
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (sectionTextView != null) {
            sectionTextView.setText(trackInfoAlbum);
            sectionTextView.setVisibility(View.VISIBLE);
          }
        } else {
          // hide album view
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (sectionTextView != null) {
            sectionTextView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        sectionTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          // show year view
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (sectionTextView != null) {
            sectionTextView.setText(trackInfoYear);
            sectionTextView.setVisibility(View.VISIBLE);
          }
        } else {
          // hide year view
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (sectionTextView != null) {
            sectionTextView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        sectionTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          // show shoutcast view
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (sectionTextView != null) {
            sectionTextView.setText(trackInfoShoutcast);
            sectionTextView.setVisibility(View.VISIBLE);
          }
        } else {
          // hide shoutcast view
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (sectionTextView != null) {
            sectionTextView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        sectionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          // show description view
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (sectionTextView != null) {
            sectionTextView.setText(trackInfoDescription);
            sectionTextView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs on a later pass of the main loop, after the new text has
              // been laid out and the saved offset can be reached.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          // hide description view
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (sectionTextView != null) {
            sectionTextView.setVisibility(View.GONE);
          }
        }
      }

      return;
    }
    // Picks the lookup by item type: live stream, bundled asset or other uri. Each task reports
    // back through a listener that ends in fetchTrackInfo or a posted dialog task.
    if (id == 3) {
      AudioItem audioItem;
      if ( (audioItem = pendingTrackInfoItem) != null) {
        if (audioItem.trackType.isLiveStream()) {
          // Only query the stream if its HTML didn't fail to parse last time
          if (isNewHtml(audioItem.uri)) {
            pendingTrackInfoItem = audioItem;
            StreamTrackInfoListener listener = new StreamTrackInfoListener(this, audioItem);
            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
            metadataTask = streamInfoTask;
            streamInfoTask.execute(new String[]{audioItem.uri});
            return;
          }
          fetchTrackInfo(audioItem, TrackMetadata.empty());
          return;
        }
        pendingTrackInfoItem = audioItem;
        TrackInfoListener listener = new TrackInfoLoadListener(this, audioItem);
        if (audioItem.isAsset()) {
          AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
          metadataTask = assetInfoTask;
          try {
            String fileName = audioItem.uri;
            // Assets are opened relative to the playlist folder when one is set: folder "music"
            // and uri "a.mp3" give "music/a.mp3".
            String assetFolder = playlist != null ? playlist.folder : null;
            if (assetFolder != null && !"".equals(assetFolder)) {
              fileName = assetFolder + "/" + fileName;
            }
            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
          } catch (IOException e) {
            e.printStackTrace();
            metadataTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new ShowTrackInfoTask(this, audioItem));
            }
          }
        } else {
          MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
          metadataTask = metadataFetchTask;
          metadataFetchTask.execute(new String[]{audioItem.uri});
        }
      } else if (handler != null) {
        handler.post(new TrackInfoFailureTask(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request codes are the group ids passed to requestPermissions: 1 sets a ringtone, 2 a
   * notification sound and 3 an alarm sound. The pending pair is cleared afterwards for any code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {
    switch (requestCode) {
      case 1:
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted
          sendToRingtoneService(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted
          sendToRingtoneService(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted
          sendToRingtoneService(pendingRequestType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }

  /**
   * On return to an expandable playlist, an expanded-but-unsaved result is expanded again, and a
   * saved one is reloaded with the one-day age limit.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    // Refresh the playlist if needed
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio155971_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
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
    // Marks that the instance is going through a configuration change.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the view only while the dialog is showing; otherwise the last
    // stored value is written.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service with a START intent unless a binding is done or under way, then
   * registers the audio, ringtone and playlist receivers. Each receiver is created only when its
   * field is null, so repeated starts do not register twice.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155971.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("net.mivorio.dev260045.app551366.Radio155971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("net.mivorio.dev260045.app551366.Radio155971.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("net.mivorio.dev260045.app551366.Radio155971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("net.mivorio.dev260045.app551366.Radio155971.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    syncPlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // A playlist being saved or expanded by the manager is left alone, so no second save competes
    // with it.
    if (playlistExpandable && !Radio155971_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    // Both flags are cleared so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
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

    // Stops the blinking and the once-a-second time updates, and leaves the time visible.
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    // Nulling the views makes them be looked up again and the title be re-set on the next sync.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int toolbarSwatch) {
    // A swatch of -1 leaves the bar color unchanged; the toolbar tint is applied either way.
    if (swatch != -1) {
      barColor = swatch;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(barColor);
      }
    }

    applyToolbarColor(toolbarSwatch);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the system write-settings screen opened by
    // requestWriteSettingsPermission. With access granted, the stored action moves on to the
    // storage-permission step; otherwise it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRequestType != -1) {
          requestRingtonePermission(pendingRequestCode, pendingRequestType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRequestType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Asks the playlist manager to load the saved JSON file, accepting it only up to the given age;
   * the answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155971.PlaylistManager.action.LOAD",
        null, this, Radio155971_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155971_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Hands this playlist to the service and plays its current index, or index 0 when there is
      // no playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent startIntent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          int trackIndex = 0;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          startIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", trackIndex);
          startIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
          startService(startIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // While the service plays this playlist it moves to the previous track itself; otherwise
        // only the local current index moves and the list is redrawn.
        if (isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(prevIntent);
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
        if (isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between sequential and shuffle, persisting the mode and showing a toast.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // A null repeat mode counts as OFF, and each click cycles OFF to ONE_TRACK to ALL_TRACKS
        // and back to OFF.
        Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
          case OFF:
            // Change to repeat current
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            // Change to repeat all
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            // repeat is off
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions such as RecyclerView.NO_POSITION are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each entry's item id is the row position, and its group id matches a case in
    // onContextItemSelected. The ringtone entry also needs a phone.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);

        menu.add(6, position, 0, R.string.audio_context_menu_track_info);

      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && isPhone()) {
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

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio155971_activity_title);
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

  private boolean isNewHtml(String html) {
    // Null counts as not new, so a null uri never starts a stream query.
    return html != null && !html.equals(lastBadHtml);
  }

  private boolean cachedFileExists(String fileName) {
    // True only with a bound cache service, a non-empty name and an existing file at the local
    // path the service gives for it.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getLocalPath(fileName)).exists();
  }

  private void applyToolbarColor(int colorHex) {
    // Set playing button colors
    if (colorHex == 0xFFFFFFFF) {
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        colorHex = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
        colorFilter = colorHex;
      }
    } else {
      colorFilter = colorHex;
    }
    toolbarColor = colorFilter;

    int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      toolbarColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeResId), colorFilter);
    }

    // Views that are absent from the layout are skipped.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(colorFilter);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(colorFilter);
    }

    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Posts to the main thread because lookup listeners may call this from elsewhere. The runnable
   * removes the progress dialog, fills the dialog fields and shows dialog 2 at scroll 0.
   */
  void fetchTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
    metadataTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String info = "";
          // Compared by identity with the shared empty instance. Null or empty metadata leaves the
          // stream-status section blank and the title as the item's own.
          if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = audioItem.title;
          } else {
            // Builds five lines: online or offline, current and unique listeners, peak, maximum
            // and bitrate. The song title goes under the item title after a blank line.
            final String delim = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title + delim + delim + metadata.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }
            String entry = getString(metadata.streamStatus != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline);
            info += entry + delim;
            entry = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            info += entry + delim;
            entry = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            info += entry + delim;
            entry = getString(R.string.metadata_max_listeners, metadata.maxListeners);
            info += entry + delim;
            entry = getString(R.string.metadata_bitrate, metadata.bitrate);
            info += entry;
          }
          trackInfoShoutcast = info;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(audioItem.uri);
        }
      });
    }
  }

  // Ends the lookup, as fetchTrackInfo does first
  void clearTrackInfoState() {
    metadataTask = null;
    pendingTrackInfoItem = null;
  }

  // New dialog content starts at the top; onPrepareDialog fills the views
  void refreshTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  void resetTrackInfoDialog() {
  }

  /**
   * Seeds the manager's cached playlist with an empty shell carrying this playlist's path, id and
   * modes, then asks it to expand from the resource arrays and save afterwards. The spinner shows
   * until PLAYLIST_EXPANDED or an expanding error arrives.
   */
  private void refreshPlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155971.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio155971_PlaylistManager.class);
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.path = "Radio155971/radio_playlist_551366_260045_155971";
    pe.source = Playlist.PlaylistSource.AUTOMATIC;
    pe.shuffleMode = getPlaylistMode();
    pe.repeatMode = Playlist.RepeatMode.OFF;
    pe.id = getClass().getName();
    Radio155971_PlaylistManager.setCachedPlaylist(pe.build());
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio155971_track_files);
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio155971_track_titles);
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio155971_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio155971_track_types);
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155971_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Stores the action first so a later permission result can finish it. With storage already
   * granted, the sound is set at once and the pending pair is cleared.
   */
  private void requestRingtonePermission(int requestCode, int order) {
    pendingRequestCode = requestCode;
    pendingRequestType = order;
    // Check if the WRITE_EXTERNAL_STORAGE permission is already available.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED) {
      // WRITE_EXTERNAL_STORAGE permission has not been granted.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        // If storage permission was denied once, explain why it is needed.
        final String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Request the permission again
                ActivityCompat.requestPermissions(Radio155971.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingRequestType = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingRequestType = -1;
          }
        }
        );
      } else {
        // Request the permission
        ActivityCompat.requestPermissions(this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
            requestCode);
      }
    } else {
        // Permission is granted!
        switch (requestCode) {
          case 1 :
            sendToRingtoneService(order, RingtoneManager.TYPE_RINGTONE);
            break;
          case 2 :
            sendToRingtoneService(order, RingtoneManager.TYPE_NOTIFICATION);
            break;
          case 3 :
            sendToRingtoneService(order, RingtoneManager.TYPE_ALARM);
            break;
          default:
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }
  }

  /**
   * Stores the action, then a confirm dialog sends OK to the system write-settings screen for this
   * package. onActivityResult picks it up under code 50.
   */
  private void requestWriteSettingsPermission(int requestCode, int order) {
    pendingRequestCode = requestCode;
    pendingRequestType = order;
    final String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(android.provider.Settings
                .ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingRequestCode = -1;
            pendingRequestType = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        pendingRequestCode = -1;
        pendingRequestType = -1;
      }
    }
    );
  }

  /**
   * Moves the local current index and checks the row through the adapter. Then the service gets
   * this playlist and a play intent for the position. Nothing plays without an adapter item or a
   * bound service.
   */
  private void playTrack(int order) {
    if (playlist != null) {
      playlist.setCurrentIndex(order);
    }
    AudioItem audioItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = (AudioItem) adapter.getItem(order);
    }
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setRestorePending(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", order);
      startService(playIntent);
      // Forces syncPlayerUi to set the title for the new track.
      trackTitleView = null;
      // While unbound, binds with the same intent and returns; onServiceConnected then syncs the
      // UI.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      syncPlayerUi();
    }
  }

  /**
   * Maps the three RingtoneManager types to names for messages; any other type throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int type) {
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
   * The playlist is handed over through the manager's static cache before the SAVE request starts,
   * so the service finds it there.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155971.PlaylistManager.action.SAVE",
        null, this, Radio155971_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155971_playlist.json");
    Radio155971_PlaylistManager.setCachedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible. With a playlist, it also
   * stores the player state and current index; commit writes synchronously.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == RecyclerView.NO_POSITION) {
        firstVisibleItem = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItem);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Needs mounted external storage, a valid position and a non-stream item. Ringtones also need a
   * phone. Each failed check shows a toast instead of starting SetRingtoneService.
   */
  private void sendToRingtoneService(int order, int type) {
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(order)) {
          audioItem = playlist.getItem(order);
        }
        if (audioItem != null) {
          if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Applies the mode to both the local and the service playlist and persists it as
   * "PLAYLIST_MODE"; a non-empty message is shown as a toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Applies the mode through the service and on the local playlist, and persists it as
   * "REPEAT_MODE"; the toast shows only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    final AudioService audioService = this.audioService;
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private void setTrackTitle(String text) {
    // The text is stored even when the view is missing, so it can be saved and restored.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void showToast(String text) {
    // Empty or null text shows nothing.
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

  // Hands the newly loaded playlist to the audio service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service's playlist differs and is a different playlist, the service is left
    // untouched. When it is the same playlist, the current track is kept: by index if that still
    // matches the playing item, else by finding the item, then its uri, in the new list.
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSame(newPlaylist)) {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              currentIndex = newPlaylist.indexOf(audioItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The new playlist also takes over the service's playback state before being handed to it.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives player broadcasts registered in onStart. Every broadcast is ignored unless the
   * service is playing this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // Change stuff only if it's current playlist that's playing
      if (!isPlayingThisPlaylist()) {
        return;
      }
      
      if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
        // The state extra must name a PlaybackState constant; Enum.valueOf throws for null or any
        // other text.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

        switch (playbackState) {
          // Stopped resets the bar and time, shows play and stops blinking. It blanks the title
          // unless it already shows the no_track text.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            syncPlayerUi();
            updatePlayPauseButtons(true);
            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused shows play and blinks the elapsed time.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          // Preparing shows the service's now-playing text and the pause button, and resets the
          // bar and time.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          default:
            break;
        }

        // Redrawn after any state change so rows reflect the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra is shown even without a seek bar; 0 is used when it is missing.
        if (seekBar != null) {
          int i = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
          seekBar.setProgress(i);
          setTimeText(TimeFormat.format(i));
        } else {
          int i = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormat.format(i));
        }
      } else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While stopped, a title that shows something else is blanked
        // instead of replaced.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        }
        setTrackTitle(text);
      } else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Receives playlist manager results. The loaded and expanded cases adopt the manager's cached
   * playlist with the stored repeat and shuffle modes and pass it to the audio service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app551366.Radio155971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean ours = false;
        // Computed before the playlist field is replaced: the service owns this list if it has
        // none or holds the same playlist.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
          ours = true;
        }
        // A loaded or expanded playlist always restarts with the stored repeat and shuffle
        // modes.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
            getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist temp = Radio155971_PlaylistManager.getCachedPlaylist();
        if (temp != null) {
          playlist = temp;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          updateTrackList();
          // A freshly loaded playlist is saved again at once.
          savePlaylist();
          if (ours) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          syncPlayerUi();

          // A paused playlist that belongs to the service starts the blinking time again.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("net.mivorio.dev260045.app551366.Radio155971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no usable saved file, the playlist is expanded from the resource arrays.
        refreshPlaylist();
      } else if ("net.mivorio.dev260045.app551366.Radio155971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean ours = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
          ours = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
            getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist temp;
        if ( (temp = Radio155971_PlaylistManager.getCachedPlaylist()) != null) {
          playlist = temp;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          updateTrackList();

          // No save here: the expand request from refreshPlaylist already asks the manager to save
          // afterwards.
          if (ours) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
      } else if ("net.mivorio.dev260045.app551366.Radio155971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev260045.app551366.Radio155971.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Hide the progress indicator at the right time
        String statusString = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          // Only an expanding error hides the spinner; load and save errors leave the screen as it
          // is.
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              return;
            case ERROR_LOADING:
            case ERROR_SAVING:
            default:
              return;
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

  /**
   * Reconciles the cache service's per-uri state with the playlist off the main thread. The
   * activity field must be set before execute, and the loops check isCancelled on each row so the
   * cancel in onStop ends them early.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Radio155971 activity;

    @Override
    protected void onCancelled() {

    }

    @Override
    protected Boolean doInBackground(Void ... params) {
      Playlist currentPlaylist = activity.playlist;
      boolean dataChanged = false;

      if (currentPlaylist != null && activity.cacheService != null) {
        final boolean autoflush = CacheSettings.isCacheEnabled();
        final boolean autodownload = CacheSettings.isAutoDownload();
        if (activity.audioService != null) {
          boolean playingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
          AudioItem currentAudioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int playlistSize = activity.playlist.size();
          for (int position = 0; position < playlistSize && !isCancelled(); ++position) {
            AudioItem audioItem = activity.playlist.getItem(position);
            if (audioItem != null) {
              String key = audioItem.uri;
              boolean currentItem = audioItem.isSame(currentAudioItem);
              if (activity.cacheService.isLoaded(key)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                // A flagged entry is unflagged when caching is off or its file is gone. A
                // downloaded, unflagged entry is flagged if its file exists and reset to NONE
                // otherwise.
                if (cacheItem.flagged) {
                  // Flagged for caching; unflag it if the file is missing
                  if (!(autoflush && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.cacheService.setFlag(key, false);
                    dataChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Not flagged. If it exists, flag it, otherwise remove it from the state.
                  if (autoflush && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setFlag(key, true);
                  } else {
                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                  }
                  dataChanged = true;
                }
                // If autodownload is set, check the status
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries download when auto-download is on. Entries marked playing or
                // streaming become STOPPED unless they are the current item of this playlist.
                if (autodownload && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    activity.cacheService.download(audioItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!playingThisPlaylist || !currentItem)) {
                  activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                  dataChanged = true;
                }
              }
              // The current item gets STREAMING, PLAYING or PAUSED from the service. When the
              // service is neither playing nor paused, it is left as is.
              if (playingThisPlaylist && currentItem) {
                CacheItem.CacheState playState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    playState = CacheItem.CacheState.STREAMING;
                  } else {
                    playState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  playState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setStatus(key, playState);
                dataChanged = true;
              }
            }
          }
        } else {
          // Without a player, only the flag and downloaded-file checks run. Each loaded entry that
          // passes them counts as a change.
          final int playlistSize = activity.playlist.size();
          for (int position = 0; position < playlistSize && !isCancelled(); ++position) {
            AudioItem audioItem = activity.playlist.getItem(position);
            if (audioItem != null) {
              String key = audioItem.uri;
              if (activity.cacheService.isLoaded(key)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                if (cacheItem.flagged) {
                  if (autoflush && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setFlag(key, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (autoflush && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setFlag(key, true);
                  } else {
                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                  }
                }
                dataChanged = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      return dataChanged;
    }

    @Override
    protected void onPostExecute(Boolean dataChanged) {
      // The list is redrawn only for an uncancelled run that changed something.
      if (!isCancelled() && dataChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * On connect, takes the service from the binder, syncs the UI and resumes blinking for a paused
   * playlist. Then this playlist and the service's are reconciled, and any pending autoplay runs.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      syncPlayerUi();

      if (audioService != null && isPlayingThisPlaylist()  && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist temp = audioService.getPlaylist();
        // A non-empty service playlist that is the same as this one replaces the local copy, so
        // the adapter shows the service's current state. An empty or missing one is given this
        // playlist.
        if (temp != null && temp.size() != 0) {
          if (playlist.isSame(temp)) {
            playlist = temp;
            audioService.playerType = 3;
            audioService.setRestorePending(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(temp);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setRestorePending(false);
        }
        // A launch track wins over a plain autoplay of track 0; both are consumed here.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    // On connect, points the cache service at its data files and loads this playlist's cache
    // state.
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadIfNotMissing("Radio155971_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The artwork loader is dropped with the cache connection.
      artworkLoader = null;
    }
  };

  private boolean canWriteSettings() {
    boolean result;
    // Settings.System.canWrite exists from API 23; below that, writing system settings needs no
    // runtime grant, so true is returned.
    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    } else {
      result = true;
    }
    return result;
  }

  /**
   * While this playlist is playing, pause is shown and play hidden; any other case shows play. The
   * buttons are found lazily if onCreate did not find them.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPlay;
    if (isPlaying && isPlayingThisPlaylist()) {
      showPlay = true;
    } else {
      showPlay = false;
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPlay) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPlay) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Creates the adapter on first use and only swaps its playlist afterwards. Then it scrolls back
   * to the saved row and runs any pending autoplay.
   */
  private void updateTrackList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio155971));
    } else {
      PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (audioAdapter != null) {
        audioAdapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int firstVisibleItem = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisibleItem);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean ours = false;
        if (playlist.isSame(audioService.getPlaylist())) {
          ours = true;
        }

        // Autoplay starts only when the service is stopped or paused on another playlist, so it
        // never interrupts this playlist's own playback.
        if (audioService.isStopped() || (!ours && audioService.isPaused())) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean ours = false;
        if (playlist.isSame(audioService.getPlaylist())) {
          ours = true;
        }
        if (audioService.isStopped() || (!ours && audioService.isPaused())) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  private boolean isPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as not.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  private boolean isPlayingThisPlaylist() {
    // True only when the service is bound and holds the same playlist as this activity.
    return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    // The stored mode comes first; the branches below run only when none is stored.
    SharedPreferences prefs = getPrefs();
    // A stored name must match a ShuffleMode constant, since valueOf throws for any other text.
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private SharedPreferences getPrefs() {
    // Shuffle and repeat modes live in this named file, separate from the activity's own
    // preferences used for the list position.
    return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Each tick flips the elapsed-time view between visible and invisible, giving the paused blink.
   */
  private BlinkTimer blinker                          = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Updates the seek bar and time from the service position, where -1 shows "0:00". It reposts
   * itself every 1000 ms only while the service is playing.
   */
  private Runnable progressUpdater                    = new Runnable() {
    @Override
    public void run() {
      AudioService audioService = Radio155971.this.audioService;
      int position = 0;
      if (audioService != null) {
        if (seekBar != null) {
          position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormat.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * With the menu item present, the spinner is attached at once and no request is left pending.
   * Without it, refreshInProgress records the request for onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    boolean start = false;
      if (refreshMenuItem != null) {
        refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
      } else {
        start = true;
      }
    refreshInProgress = start;
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    refreshInProgress = false;
  }

  private void syncPlayerUi() { // Note: The following only applies if it's the playlist loaded that's associated with the audioService!
    // Does nothing unless the service holds this playlist. An active service updates the title
    // (only when the title view is unset) and the time, and restarts the once-a-second updater.
    if (audioService != null) {
      if (isPlayingThisPlaylist()) {
        String text;
        if (audioService.isActive()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            text = TimeFormat.format(position);
          } else {
            text = "0:00";
          }
          setTimeText(text);
          if (audioService.isPlaying() && timeCurrentView != null) {
            // Removing the callback first keeps a single updater chain running.
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        } else {
          text = "0:00";
          setTimeText(text);
        }
  
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
      }
    }
  }

  /**
   * One click listener serves both OK and Cancel, so callers switch on the button; back or touch
   * outside goes to the cancel listener.
   */
  private void showConfirmDialog(String message,
      final DialogInterface.OnClickListener onClickListener,
      final DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message).
        setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }
}
