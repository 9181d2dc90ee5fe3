/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending intents to a bound
 * AudioService, while a bound AudioCacheService handles downloads and cached positions. Playlists
 * are loaded, expanded and saved by Radio193034_PlaylistManager in the background, and its answers
 * arrive as local broadcasts that swap the playlist field and hand the new list to the audio
 * service. Playback broadcasts update the play and pause buttons, the title line and the elapsed
 * time, which blinks while paused. Context menu actions that set a track as a system sound go
 * through a write-settings step and a storage-permission step, with the pending request held in
 * two fields between callbacks. The services are bound and the receivers registered in onStart and
 * released in onStop, and onSaveInstanceState keeps the track-info dialog and title across
 * recreation.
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
 * Serves as the click listener for the transport buttons and as both the item-click and
 * context-menu listener of the PlaylistAdapter, which refreshPlaylistView creates with this
 * activity passed in for the context and for both listener roles.
 */
public class Radio193034 extends MivorioActivity implements
                                                                              View.OnClickListener,
                                                                              PlaylistAdapter.ItemClickListener,
                                                                              PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;

  /**
   * These three codes serve both as permission request codes and as the type values that
   * setAsWithPermission switches on, so onRequestPermissionsResult can map a request code back to
   * a RingtoneManager type.
   */
  private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;

  private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;

  private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume the
   * pending set-as request.
   */
  private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

  /**
   * Last text passed to setTrackTitle, kept even when the view is not yet found so it can be saved
   * in the instance state and compared against the no_track string.
   */
  private String statusText;

  /**
   * Set-as type waiting for a permission answer; -1 means no request is pending, and every path
   * that ends a request sets it back to -1.
   */
  private int pendingPermissionType = -1;

  /**
   * Playlist row the pending set-as request applies to; -1 means none, and it is reset together
   * with pendingPermissionType.
   */
  private int pendingPermissionItem = -1;

  /**
   * Tracks the cache service connection; set when the binder arrives and cleared on disconnect.
   */
  private boolean cacheBound;

  private BlinkTimer titleBlinker;

  /**
   * Flipped on each blinker tick; starting false makes the first tick hide the time view.
   */
  private boolean blinkVisible = false;

  private final Handler handler = new Handler();

  /**
   * Display rotation recorded at the end of onCreate.
   */
  private int displayRotation = -1;

  /**
   * Row to start playing once the service is connected or the playlist is shown; read from the
   * launching intent on a fresh start only, and set back to -1 after one use.
   */
  private int autoPlayTrack = -1;

  /**
   * Shared by all instances; isParentReachable asks it with this activity and the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  {
    // toggles the elapsed time display while playback is paused
    titleBlinker = new BlinkTimer(new Runnable() {
      // Each tick makes the time view visible when blinkVisible is true and invisible otherwise,
      // then flips the flag, so the elapsed time alternates; stopTimeBlink restores visibility
      // when blinking ends.
      @Override
      public void run() {
        if (currentTimeView != null) {
          if (blinkVisible)
            currentTimeView.setVisibility(View.VISIBLE);
          else
            currentTimeView.setVisibility(View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });
  }

  /**
   * Records the pending type and row, then checks WRITE_EXTERNAL_STORAGE. Without it, the method
   * either shows a rationale dialog or requests the permission directly using the type as the
   * request code, and returns with the pending fields still set for onRequestPermissionsResult.
   * With it granted, the matching sound type is applied at once and the pending fields are
   * cleared.
   */
  private void setAsWithPermission(int type, int viewPosition) {
    pendingPermissionType = type;
    pendingPermissionItem = viewPosition;
    // Verify that the app has permission to write
    // to external storage before we proceed with the request.
    final int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The early return below keeps the pending type and row alive until the permission answer
    // arrives.
    if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The rationale dialog asks first; only the OK button goes on to the system permission
        // request.
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code comes from pendingPermissionType, which equals the type
                    // just stored, so the result maps back to the same sound type.
                    ActivityCompat.requestPermissions(
                        Radio193034.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Declining clears the pending state so a later callback cannot replay an
                    // abandoned request.
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog with back or an outside touch clears the pending state the
                // same way as Cancel.
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
              }
            }
        );
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
      return;
    }
    // Permission has been granted. Proceed with the operation.
    switch (type) {
      case REQUEST_PERMISSION_SET_RINGTONE:
        setItemAs(viewPosition, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
        setItemAs(viewPosition, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_PERMISSION_SET_ALARM_SOUND:
        setItemAs(viewPosition, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // The request is complete here, so the pending state is reset.
    pendingPermissionType = -1;
    pendingPermissionItem = -1;
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument; a
   * back-press or outside touch goes to the separate cancel listener instead.
   */
  private void showPermissionDialog(String messageText, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(messageText)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * -1 marks it as not yet set; onCreate fills it from AppInfo.getAppNameResId, and it is passed
   * to AppInfo.getAppName for the fallback share text.
   */
  int accentColor = -1;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  /**
   * True while the track-info dialog is on screen; the dialog's OK and cancel handlers clear it,
   * it is saved across recreation, and onCreate uses it to ask for a fresh playlist load.
   */
  boolean showingTrackInfo;

  /**
   * The trackInfo strings are filled by applyTrackMetadata, read by onPrepareDialog to show or
   * hide each section, and saved and restored with the instance state.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Item whose track info is being fetched; a non-null value restored in onCreate counts as a
   * lookup still in progress.
   */
  AudioItem pendingItem;

  /**
   * Background lookup currently running, cancelled when the progress dialog is cancelled and in
   * onDestroy.
   */
  TrackInfoTask metadataTask;

  /**
   * A stream uri equal to this value is not queried again, and isNewHtml reports false for it; it
   * is saved under the key LastBad7Html.
   */
  volatile String lastBadHtml;

  /**
   * Vertical scroll of the description in the track-info dialog, reset to 0 for new info and
   * restored after rotation.
   */
  int infoScrollY;

  /**
   * The list shown on screen; replaced by load and expand broadcasts, and after the service
   * connects it may be the very object the service holds.
   */
  private Playlist playlist;

  /**
   * Inflated in onCreateDialog and filled in onPrepareDialog; its scroll view is read in
   * onSaveInstanceState.
   */
  private View infoView;

  /**
   * When true, the first track plays once the service or the playlist view is ready; both checks
   * clear it.
   */
  private boolean autoPlayFirst;

  /**
   * Set when a configuration-change instance is retained and cleared again in onPause.
   */
  private boolean retaining;

  /**
   * Whether the track resource arrays must be expanded through the playlist manager; it selects
   * the loading path in onCreate and enables saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * Records a spinner request made before the refresh menu item exists, so onCreateOptionsMenu can
   * start it later.
   */
  private boolean refreshSpinning;

  /**
   * Whether the refresh menu item is kept; onCreateOptionsMenu removes it otherwise.
   */
  private boolean refreshAvailable;

  private MenuItem refreshItem;

  private ArtworkLoader progressTicker;

  private AudioService audioService;

  private AudioCacheService cacheService;

  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Single toast reused by showToast so quick repeated messages replace its text instead of
   * queueing.
   */
  private Toast toast = null;

  private ImageButton playButton;

  private ImageButton pauseButton;

  private ImageButton stopButton;

  private SeekBar seekBar;

  private TextView trackTitleView;

  private TextView currentTimeView;

  private int toolbarColor;

  /**
   * Tint for the transport icons and text, replaced in applyToolbarTheme; themedColor starts from
   * the same value.
   */
  private int selectedColor = 0xdfffffff;

  private int themedColor = 0xdfffffff;

  /**
   * Set when the audio service binder arrives and cleared on disconnect or unbind in onStop.
   */
  private boolean serviceBound = false;

  /**
   * Keeps onStart from issuing a second bind while the first is still pending; reset together with
   * serviceBound in onStop.
   */
  private boolean bindRequested = false;

  /**
   * These flags gate both the context menu entries and their handlers; ringtone, notification and
   * alarm start disabled and share starts enabled.
   */
  private boolean ringtoneAllowed = false;

  private boolean notificationAllowed = false;

  private boolean alarmAllowed = false;

  private boolean shareAllowed = true;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio193034_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity classes come from a string array resource rather than code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker with the key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  private boolean showShareAction = true;

  /**
   * From API 23 writing system settings needs a per-app grant checked with
   * Settings.System.canWrite; on older releases the method always returns true.
   */
  private boolean canWriteSystemSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as having phone service; only a device reporting
   * PHONE_TYPE_NONE returns false, which hides and blocks the ringtone option.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Stores the pending request, then explains why the system settings screen is needed; OK opens
   * it with request code 50 so onActivityResult can continue the request, while Cancel or
   * dismissal clears the pending state.
   */
  private void requestWriteSettingsPermission(final int type, final int viewPosition) {
    pendingPermissionType = type;
    pendingPermissionItem = viewPosition;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: uri tells the settings screen which app the write-settings toggle
                // applies to.
                intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
          }
        }
    );
  }

  /**
   * Named preference file holding the shuffle and repeat modes; it is separate from
   * getPreferences, which holds the list position.
   */
  private SharedPreferences getPlaybackPrefs() {
    return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Saves the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
   * -1, into the activity's own preferences together with the player state and current index;
   * refreshPlaylistView scrolls back to listIndex.
   */
  private void savePlaybackPrefs() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are stored before the activity goes further
          // into pause.
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when both objects exist and the service's playlist is the same playlist as the one
   * shown here.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Play hands the shown playlist to the service and starts its play action at the current index;
   * pause and stop only send actions. Previous and next go through the service when it owns this
   * playlist, and otherwise just move the local cursor and redraw. The shuffle indicator toggles
   * the order, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Without a playlist the play request starts at index 0.
          intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.prev) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // A missing playlist or null repeat mode is treated as OFF, so the first tap selects
        // ONE_TRACK.
        Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeat) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * The menu item id carries the playlist row, because onCreateItemContextMenu adds each entry
   * with the row as its id, and the group id picks the action. Groups 1 to 3 set a system sound, 4
   * shares, 11 downloads then plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16
   * pauses, 17 stops, 18 rewinds to zero, 19 deletes the cached file and 6 shows track info.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final int itemIndex = item.getItemId();
    // An id of -1 carries no row, so the item goes straight to the superclass.
    if (itemIndex != -1) {
      switch (item.getGroupId()) {
        case 1:
          // Each sound type first needs write-settings access and then the storage permission;
          // either step can finish later in a callback, so the return only means the request was
          // started.
          if (ringtoneAllowed) {
            if (canWriteSystemSettings()) {
              setAsWithPermission(REQUEST_PERMISSION_SET_RINGTONE, itemIndex);
            }
            else {
              requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, itemIndex);
            }
            return true;
          }
          break;
        case 2:
          if (notificationAllowed) {
            if (canWriteSystemSettings()) {
              setAsWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, itemIndex);
            }
            else {
              requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, itemIndex);
            }
            return true;
          }
          break;
        case 3:
          if (alarmAllowed) {
            if (canWriteSystemSettings()) {
              setAsWithPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, itemIndex);
            }
            else {
              requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, itemIndex);
            }
            return true;
          }
          break;
        case 4:
          if (shareAllowed) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemIndex);
              if (audioItem != null) {
                // The share text is built from the item's title, album, artist and year fields,
                // with its link added when it has one.
                String nowPlayingText = buildNowPlayingText(audioItem);
                if (nowPlayingText.length() == 0)
                  nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
              return true;
            }
          }
          break;
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
              // Two separate RequestCodes values keep the play PendingIntent and the playlist-load
              // PendingIntent from replacing each other.
              int requestCode = RequestCodes.next();
              final Playlist currentPlaylist = playlist;
              String intentTitle = audioItem.title;
              // The play intent names the row, player type, playlist id, manager prefix and title,
              // and is wrapped in a PendingIntent that the cache service receives as its autoplay
              // action.
              Intent intent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this, AudioService.class);
              intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", itemIndex);
              intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
              if (currentPlaylist != null) {
                intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX", Radio193034_PlaylistManager.getActionPrefix());
              if (intentTitle != null && ! intentTitle.isEmpty()) {
                intent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", intentTitle);
              }
              // A load intent for the saved playlist file goes along as a PendingIntent, so the
              // audio service can ask the playlist manager to load the list.
              final Intent expandIntent = Radio193034_PlaylistManager.createLoadIntent(this, "Radio193034_playlist.json");
              intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), expandIntent, 0));
              final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
              if (pendingIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
              // A bound cache service is called directly; otherwise an explicit DOWNLOAD intent
              // carries the same uri, autoplay flag and PendingIntent.
              if (cacheService != null) {
                cacheService.enqueueDownload(audioItem.uri, false, true,
                    pendingIntent);
              }
              else {
                Intent cacheIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(cacheIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
              // Same split as above without autoplay: a direct call when bound, else a DOWNLOAD
              // intent with AUTOPLAY false.
              if (cacheService != null) {
                cacheService.download(audioItem.uri);
              }
              else {
                Intent intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                startService(intent);
              }
              return true;
            }
          }
          break;
        case 13:
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
              return true;
            }
          }
          break;
        case 14:
        case 15:
          playTrack(itemIndex);
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        case 16:
          // Pausing acts only when the service holds this playlist and the row is its current
          // track; any other row falls through to the shared return true.
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
          break;
        case 17:
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
          break;
        // Rewinding sets the stored cache position for the row's uri to 0; if the row is the track
        // being played, playback is stopped first. The list is redrawn so the row shows its new
        // state.
        case 18:
          if (audioService != null && playlist != null) {
            Playlist currentPlaylist = playlist;
            boolean didPlaylistUpdate = false;
            if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex)) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.stopPlayback();
              if (cacheService != null) {
                cacheService.setPosition(currentPlaylist.getUri(itemIndex), 0);
              }
              didPlaylistUpdate = true;
            }
            else if (cacheService != null) {
              cacheService.setPosition(currentPlaylist.getUri(itemIndex), 0);
              didPlaylistUpdate = true;
            }
            if (didPlaylistUpdate) {
              final RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.delete(audioItem.uri);
                return true;
              }
              else {
                Intent intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                startService(intent);
                return true;
              }
            }
          }
          break;
        // Stores the item and shows the progress dialog; onPrepareDialog then starts the
        // background lookup for pendingItem.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              audioItem.type.isStream();
              pendingItem = audioItem;
              showDialog(DIALOG_RETRIEVING_TRACK_INFO);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      // Cases that break without acting also end here, so the item counts as handled; only unknown
      // groups reach the superclass.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Inflates the radio controls, wires the buttons and list, restores the saved dialog and title
   * state, then chooses how to get the playlist: a background load when the tracks need expanding,
   * a direct build from resources otherwise, or waiting when the playlist manager is already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio193034_activity_title);
    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated controls keep the id from their own layout.
      stub.setInflatedId(View.NO_ID);
      final View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null)
      stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size, which
    // saves a relayout on each change.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = AppInfo.getAppNameResId(this);
    }
    // see if we were rotated
    boolean trackInfoPending;
    // After a recreation, trackInfoPending is true if the info dialog was showing or a lookup had
    // an item pending.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        trackInfoPending = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      int scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      infoScrollY = scrollY;
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      trackInfoPending = false;
    }
    final Intent intent = getIntent();
    // Extras are read only on a fresh launch, so a rotation does not replay the autoplay request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;
    // A load is only started when the manager is not already loading or expanding, so two requests
    // do not overlap.
    if (!Radio193034_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio193034_track_types, R.array.Radio193034_track_files);
      if (playlistExpandable) {
        refreshAvailable = true;
        long maxAgeMillis;
        // A max age of 0 asks for a fresh check whenever track info is involved; otherwise a saved
        // playlist up to one day old is accepted.
        if (showingTrackInfo || trackInfoPending) {
          maxAgeMillis = 0;
        }
        else {
          // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
          maxAgeMillis = 24 * 60 * 60 * 1000L; // 1 day
        }
        loadPlaylist(maxAgeMillis);
      }
      else {
        // Non-expandable tracks are built directly from the four resource arrays and shown without
        // going through the manager.
        final Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path = "Radio193034/radio_playlist_551366_260045_193034";
        final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
            R.array.Radio193034_track_files,
            R.array.Radio193034_track_titles,
            R.array.Radio193034_track_descriptions,
            R.array.Radio193034_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistOrder();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    }
    else {
      // While the manager is busy, flags are recomputed only on a fresh launch because a
      // recreation already restored them, and the spinner is shown if an expansion is running.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio193034_track_types, R.array.Radio193034_track_files);
        refreshAvailable = playlistExpandable;
      }
      if (Radio193034_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }
    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    final WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    final Display d = w.getDefaultDisplay();
    if (d != null) {
      displayRotation = d.getRotation();
    }
    // -1 asks applyToolbarTheme to take the color from the toolbar theme.
    applyToolbarTheme(-1);
  }

  /**
   * With -1 the toolbar theme's text color, if the attribute exists, becomes selectedColor; any
   * other value is used as given. themedColor is then tinted from the theme, and the play, pause
   * and stop icons get an SRC_IN color filter while the title and time texts take the same color.
   */
  private void applyToolbarTheme(int toolbarColor) {
    if (toolbarColor == -1) {
      final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        selectedColor = toolbarColor;
      }
    }
    else {
      selectedColor = toolbarColor;
    }
    themedColor = selectedColor;
    // check for toolbar theme
    final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      themedColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), selectedColor);
    }
    final ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(selectedColor);
    }
    final TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(selectedColor);
    }
    final ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the order on the shown playlist and on the service's playlist, then stores its name under
   * PLAYLIST_MODE, where getPlaylistOrder reads it back. Menu callers pass null to skip the toast.
   */
  private void setPlaylistOrder(Playlist.ShuffleMode shuffle, final String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffle;
    }
    final Playlist serviceList;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    else {
      serviceList = null;
    }
    if (serviceList != null) {
      serviceList.shuffleMode = shuffle;
    }
    SharedPreferences prefs = getPlaybackPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", shuffle.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Applies the repeat mode to the service and the shown playlist and stores its name under
   * REPEAT_MODE, which the load and expand broadcasts read to restore it.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, final String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }
    if (playlist != null) {
      playlist.repeatMode = repeat;
    }
    SharedPreferences prefs = getPlaybackPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeat.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  // Hooks of the track info helpers: end the lookup, new content, prepare the dialog, the result.
  void finishTrackInfoLookup() {
    metadataTask = null;
    pendingItem = null;
  }

  void updateTrackInfoViews() {
    infoScrollY = 0;
  }

  void prepareTrackInfoDialog() {
  }

  void handleTrackMetadata(AudioItem item, TrackMetadata metadata) {
    showTrackInfo(item, metadata);
  }

  /**
   * Clears the lookup state at once, then posts the UI work to handler, which was created with the
   * activity on the main thread, so result callbacks can end here from anywhere. The posted work
   * removes the progress dialog, fills the info fields, resets the scroll and shows the info
   * dialog.
   */
  private void showTrackInfo(AudioItem trackItem, TrackMetadata metadata) {
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      final AudioItem item = trackItem;
      final TrackMetadata encodedMetadata = metadata;
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
          applyTrackMetadata(item, encodedMetadata);
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * With metadata, the title becomes the item title, two line separators and the song title, for
   * example "Jazz", blank line, "Blue"; the status, listener counts, peak, maximum and bitrate go
   * into trackInfoShoutcast. Without it only the item title is kept and the shoutcast text is
   * empty. Artist, album and year are always cleared, so onPrepareDialog hides those sections.
   */
  private void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
    String shoutcastText;
    if (metadata != null && metadata != TrackMetadata.empty()) {
      final String newline = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }
      shoutcastText =
          getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
              getString(R.string.metadata_current_listeners,
                  metadata.currentListeners, metadata.uniqueListeners) + newline +
              getString(R.string.metadata_peak_listeners,
                  metadata.peakListeners) + newline +
              getString(R.string.metadata_max_listeners,
                  metadata.maxListeners) + newline +
              getString(R.string.metadata_bitrate,
                  metadata.bitrate);
    }
    else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder labelBinder) {
      // The service instance is taken from the binder's serviceReference.
      audioService = (AudioService) ((ServiceBinder) labelBinder).serviceReference.get();
      serviceBound = true;
      refreshPlaybackUi();
      // Resumes the paused blink when the service is paused on this playlist.
      if (audioService != null && isPlayingPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      if (playlist != null && audioService != null) {
        final Playlist serviceList = audioService.getPlaylist();
        // A service with no playlist or an empty one receives the shown list without starting
        // playback.
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSamePlaylist(serviceList)) {
          playlist = serviceList;
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }
        // A pending autoplay row takes precedence over autoPlayFirst, and each is consumed once.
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

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  /**
   * The connection points the cache service at its working file and then asks it to load this
   * activity's cache file if that file exists.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder labelBinder) {
      cacheService = (AudioCacheService) ((ServiceBinder) labelBinder).serviceReference.get();
      cacheBound = true;
      final String CACHE_FILE_NAME = "audio_cache.dat";
      cacheService.setCurrentFile(CACHE_FILE_NAME);
      cacheService.loadIfNotMissing("Radio193034_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      progressTicker = null;
    }
  };

  /**
   * Reads the service position and shows it on the seek bar and as text, with -1 shown as 0:00.
   * While the service plays, it reposts itself every 1000 ms on the seek bar or the time view, so
   * the chain ends on its own once playback stops.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            String timeText = TimeFormat.format(pos);
            setTimeText(timeText);
          }
          else {
            seekBar.setProgress(pos);
            setTimeText("0:00");
          }
          // schedule the next update
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          final int pos = audioService.getPosition();
          if (pos != -1) {
            String timeText = TimeFormat.format(pos);
            setTimeText(timeText);
          }
          else {
            setTimeText("0:00");
          }
          // schedule the next update
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The view is looked up on first use and cached; onStop does not clear this cached reference.
   */
  private void setTimeText(String timeText) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * statusText is stored before the view lookup so the title survives even if the view is not yet
   * available.
   */
  private void setTrackTitle(String titleText) {
    statusText = titleText;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setText(titleText);
    }
  }

  /**
   * Restores visibility so the time text is not left hidden in the middle of a blink.
   */
  private void stopTimeBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startTimeBlink() {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  /**
   * Zeros both the seek bar, looking it up if needed, and the time text.
   */
  private void resetProgress() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setTimeText("0:00");
  }

  /**
   * Requires a bound cache service and a non-empty name, then checks that the cache path for that
   * name exists on disk.
   */
  private boolean isCachedFilePresent(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getCachePath(fileName)).exists();
  }

  /**
   * Binds the audio service once, guarded by both flags, and registers three local receivers for
   * playback, set-as and playlist-manager broadcasts. The null checks keep a repeated onStart from
   * registering a receiver twice, and the final refresh shows the current playback state.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      // The START intent with player type 3 is only used to bind; BIND_AUTO_CREATE creates the
      // service if it is not running.
      final Intent intent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.Radio193034.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app551366.Radio193034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app551366.Radio193034.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app551366.Radio193034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app551366.Radio193034.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The playlist is saved only if no save or expansion is already running, so the manager is not
    // given overlapping jobs.
    if (playlistExpandable && !Radio193034_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding resets both flags so the next onStart binds again.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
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
    // Stops the blink and the progress chain so nothing keeps updating views while the activity is
    // stopped.
    stopTimeBlink();
    if (currentTimeView != null)
      currentTimeView.removeCallbacks(progressRunnable);
    // Dropping trackTitleView makes refreshPlaybackUi set the title again on the next start, since
    // it only does so when that reference is null.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  /**
   * Back from the write-settings screen: if access is now granted and a request is pending, the
   * storage-permission step continues; otherwise the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CHANGE_WRITE_SETTINGS:
        if (canWriteSystemSettings()) {
          if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
            setAsWithPermission(pendingPermissionType, pendingPermissionItem);
          }
        }
        else {
          pendingPermissionType = -1;
          pendingPermissionItem = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The request code is the set-as type, so a grant applies that type to the stored row; a denial
   * does nothing. The pending state is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSION_SET_RINGTONE:
        // grantResults can be empty when the request is interrupted, which the length check treats
        // as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAs(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAs(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_PERMISSION_SET_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAs(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionItem = -1;
  }

  static final int DIALOG_TRACK_INFO = 2;

  static final int DIALOG_RETRIEVING_TRACK_INFO = 3;

  /**
   * Empty or null messages are ignored; otherwise the one toast gets new text and is shown again.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Requires mounted external storage, a playlist and a valid row. Live streams are refused, and
   * so is a ringtone on a device without phone service. Otherwise SetRingtoneService is started
   * with the item, the playlist folder and the ringtone type, and reports back by broadcast.
   */
  private void setItemAs(int viewPosition, int ringtoneType) {
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem audioItem;
        if (playlist.isValidIndex(viewPosition)) {
          audioItem = playlist.getItem(viewPosition);
        }
        else
          audioItem = null;
        if (audioItem != null) {
          if (audioItem.type.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used by this activity have labels; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(int ringtoneType) {
    String msg;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        msg = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        msg = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        msg = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return msg;
  }

  /**
   * Before handing a newly loaded list to the service, keeps the service's position. The service's
   * own index is used when it still points at the item being played; otherwise the item is
   * searched for in the new list, then its uri. The index is applied if valid and the player state
   * is copied. A service holding an unrelated playlist returns early and is left untouched.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.prepare();
        if (!serviceList.isEqualTo((Object) playlist)) {
          if (!serviceList.isSamePlaylist(newPlaylist)) {
            return;
          }
          int currentTrackIndex = serviceList.getCurrentIndex();
          // For example, if the service index is 3 but item 3 is no longer the item being played,
          // the new list is searched for that item instead.
          if (currentTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              currentTrackIndex = newPlaylist.indexOf(currentTrack);
              if (currentTrackIndex == -1)
                currentTrackIndex = newPlaylist.indexOf(currentTrack.uri);
            }
            else {
              currentTrackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentTrackIndex))
            newPlaylist.setCurrentIndex(currentTrackIndex);
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Returns "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Share is forced into the action bar and refresh is kept only when refreshAvailable. A spinner
   * requested before the menu existed starts now that refreshItem has been found.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (showShareAction) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (refreshAvailable) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning)
        startRefreshSpinner();
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * A stored PLAYLIST_MODE name wins; without one the shown playlist's mode, then the service's
   * mode, and finally SEQUENTIAL is used.
   */
  private Playlist.ShuffleMode getPlaylistOrder() {
    String savedOrder = getPlaybackPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode playOrder = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
    // decide first if they want shuffle or not
    if (playOrder == null) {
      if (playlist != null)
        playOrder = playlist.shuffleMode;
      else if (audioService != null)
        playOrder = audioService.getShuffleMode();
      else
        playOrder = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return playOrder;
  }

  /**
   * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
   */
  @Override
  public void onItemClick(int viewPosition) {
    if (viewPosition < 0)
      return;
    playTrack(viewPosition);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry uses the row as its item id and the action code as its group id, matching the
   * switch in onContextItemSelected. The ringtone entry also requires phone service.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int viewPosition) {
    if (playlist != null && playlist.isValidIndex(viewPosition)) {
      AudioItem audioItem = playlist.getItem(viewPosition);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, viewPosition, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasPhoneService())
        menu.add(1, viewPosition, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed)
        menu.add(2, viewPosition, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed)
        menu.add(3, viewPosition, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
        menu.add(4, viewPosition, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Builds "title (album, artist, shoutcast)" from whichever parts are non-empty, where shoutcast
   * holds the item's year; for example title "Morning", album "Live" and year "1999" give "Morning
   * (Live, 1999)". A link is appended after a space. Without a title the uri alone is used, and
   * the result is always wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlayingText = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String description = "";
        String album = audioItem.album;
        String artist = audioItem.artist;
        String shoutcast = audioItem.year;
        final boolean albumSet = album != null && album.length() > 0;
        final boolean artistSet = artist != null && artist.length() > 0;
        final boolean shoutcastSet = shoutcast != null && shoutcast.length() > 0;
        if (albumSet || artistSet || shoutcastSet) {
          description = " (";
          if (albumSet) {
            description += album;
            if (artistSet) {
              description += ", " + artist;
            }
            if (shoutcastSet) {
              description += ", " + shoutcast;
            }
          }
          else if (artistSet) {
            description += artist;
            if (shoutcastSet) {
              description += ", " + shoutcast;
            }
          }
          else if (shoutcastSet) {
            description += shoutcast;
          }
          description += ")";
        }
        String message = title + description;
        if (audioItem.hasLink()) {
          if (message.length() > 0)
            message += " ";
          message += audioItem.uri;
        }
        nowPlayingText = message;
      }
      else {
        String filename = audioItem.uri;
        if (filename != null && filename.length() > 0) {
          nowPlayingText = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * Stores a playlist shell with path, source, modes and id through setLastPlaylist, then sends
   * EXPAND with the four resource array ids and the file name, asking the manager to save after
   * expanding. The result comes back as PLAYLIST_EXPANDED or an error.
   */
  private void expandPlaylist() {
    // need to put an Intent in the queue for the PlaylistManager
    final Intent expandIntent = new Intent("net.mivorio.dev260045.app551366.Radio193034.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio193034_PlaylistManager.class);
    final Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander(this);
    expander.path = "Radio193034/radio_playlist_551366_260045_193034";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio193034_PlaylistManager.setLastPlaylist(expander.build());

    expandIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193034_track_files);
    expandIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193034_track_titles);
    expandIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio193034_track_descriptions);
    expandIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193034_track_types);
    // disk archive fields
    expandIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio193034_playlist.json");
    expandIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshSpinner();
  }

  /**
   * With the menu item present, a ProgressBar becomes its action view; otherwise the request is
   * remembered in refreshSpinning for onCreateOptionsMenu.
   */
  private void startRefreshSpinner() {
    if (refreshItem != null) {
      refreshItem.setActionView(new android.widget.ProgressBar(this));
      refreshSpinning = false;
    }
    else {
      refreshSpinning = true;
    }
  }

  /**
   * Clears both the action view and any deferred request.
   */
  private void stopRefreshSpinner() {
    if (refreshItem != null) {
      refreshItem.setActionView(null);
    }
    refreshSpinning = false;
  }

  /**
   * The playlist travels to the manager through the static setLastPlaylist, and only the file name
   * goes in the SAVE intent; success comes back as PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    // need to put an Intent in the queue for the PlaylistManager
    final Intent saveIntent = new Intent("net.mivorio.dev260045.app551366.Radio193034.PlaylistManager.action.SAVE", null, this, Radio193034_PlaylistManager.class);
    // disk archive fields
    saveIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio193034_playlist.json");
    Radio193034_PlaylistManager.setLastPlaylist(playlist);
    startService(saveIntent);
  }

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  private AudioServiceReceiver audioReceiver;

  private LocalBroadcastManager broadcastManager;

  /**
   * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
   * receiver start an expansion.
   */
  private void loadPlaylist(long maxAge) {
    final Intent readIntent =
        new Intent("net.mivorio.dev260045.app551366.Radio193034.PlaylistManager.action.LOAD", null, this, Radio193034_PlaylistManager.class);
    readIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio193034_playlist.json");
    // max age determines how long the playlist is valid before looking for changes
    readIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(readIntent);
  }

  // Audio Cache Stuff
  private PlaylistCacheTask cacheTask;

  /**
   * Reconciles the cache service's records with the files on disk and with the service's playback
   * state, off the main thread. It returns true when any record changed, so onPostExecute redraws
   * the list. All state is read through the activity field.
   */
  final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

    Radio193034 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean playlistUpdated = false;
      final Playlist playlist = activity.playlist;
      if (playlist != null && activity.cacheService != null) {
        boolean allowOfflineAccess = CacheSettings.isCacheEnabled();
        boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, an empty item is used so no row matches as
          // current.
          AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int trackCount = activity.playlist.size();
          // The loop checks for cancellation on each row so onStop can end it early.
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            final AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              final String url = track.uri;

              final boolean isCurrentItem = track.matches(currentTrack);
              if (activity.cacheService.hasItem(url)) {
                final CacheItem item = activity.cacheService.getItem(url);
                // A cached flag is kept only while offline access is enabled and the file still
                // exists; otherwise it is cleared.
                if (item.cached) {
                  if (!(allowOfflineAccess && activity.isCachedFilePresent(item.fileName))) {
                    activity.cacheService.setFlag(url, false);
                    playlistUpdated = true;
                  }
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  if (allowOfflineAccess && activity.isCachedFilePresent(item.fileName)) {
                    activity.cacheService.setFlag(url, true);
                  }
                  else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  playlistUpdated = true;
                }
                final CacheItem.CacheState status = item.state;
                // With auto-download on, queued rows are downloaded if they are downloadable and
                // not streams.
                if (autoCacheEnabled && status == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.type.isStream()) {
                    activity.cacheService.download(track.uri);
                  }
                }
                else if ((status == CacheItem.CacheState.PLAYING ||
                    status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  playlistUpdated = true;
                }
              }
              // The current row gets STREAMING, PLAYING or PAUSED to match the service.
              if (isCurrentPlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  playlistUpdated = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  playlistUpdated = true;
                }
              }
            }
          }
        }
        else {
          final int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            final AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              final String url = track.uri;
              if (activity.cacheService.hasItem(url)) {
                final CacheItem item = activity.cacheService.getItem(url);
                if (item.cached) {
                  if (allowOfflineAccess && activity.isCachedFilePresent(item.fileName)) {
                    continue;
                  }
                  activity.cacheService.setFlag(url, false);
                }
                else {
                  if (item.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (allowOfflineAccess && activity.isCachedFilePresent(item.fileName)) {
                    activity.cacheService.setFlag(url, true);
                  }
                  else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                playlistUpdated = true;
              }
            }
          }
        }
      }
      return playlistUpdated;
    }

    @Override
    protected void onPostExecute(Boolean playlistUpdated) {
      // playlist may have been changed but if canceled it's safer not to use it
      if (!isCancelled() && playlistUpdated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ignores every broadcast unless the service is playing this playlist. A state change updates
   * the buttons, blink, title and progress, then redraws the list so rows show the new state;
   * position, now-playing text and error broadcasts update the time or title line.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist())
        return;
      if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
        // The STATE extra holds the name of a PlaybackState constant and is turned back into the
        // enum here.
        AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
        switch (playerState) {
          case Preparing:
            // Preparing takes the title from the service, shows the pause button, stops the blink
            // and zeros the progress.
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // On stop the title is cleared unless it already reads no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPos = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          String timeText = TimeFormat.format(seekPos);
          setTimeText(timeText);
        }
        else {
          int seekPos = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
          String timeText = TimeFormat.format(seekPos);
          setTimeText(timeText);
        }
      }
      else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track; non-empty text that arrives while the service is stopped
        // and the title is not no_track clears the title instead.
        if (text == null || text.length() == 0)
          text = getString(R.string.no_track);
        else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      }
      else if (!"net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)
          && "net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Loaded and expanded playlists replace the shown list, take the stored repeat mode and the
   * current shuffle order, are synced to the service and shown. A load failure starts an
   * expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app551366.Radio193034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the swap: true when the service has no playlist or holds the same
        // playlist as the one shown, so the new list can replace it.
        boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // A loaded playlist takes the stored repeat mode and the current shuffle order.
        final Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.valueOf(getPlaybackPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        final Playlist.ShuffleMode savedPlaylistOrder = getPlaylistOrder();
        Playlist newplaylist = Radio193034_PlaylistManager.getLastPlaylist();
        if (newplaylist != null) {
          playlist = newplaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedPlaylistOrder;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // The loaded list is saved back so its restored modes are stored with it.
          savePlaylist();
          if (isPlaylistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
      }
      else if ("net.mivorio.dev260045.app551366.Radio193034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("net.mivorio.dev260045.app551366.Radio193034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same as a load, except the manager was already asked to save after expanding, and the
        // spinner stops however the expansion ended.
        boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.valueOf(getPlaybackPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        final Playlist.ShuffleMode savedPlaylistOrder = getPlaylistOrder();
        Playlist newplaylist = Radio193034_PlaylistManager.getLastPlaylist();
        if (newplaylist != null) {
          playlist = newplaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedPlaylistOrder;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (isPlaylistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshSpinner();
      }
      else if ("net.mivorio.dev260045.app551366.Radio193034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // good
      }
      else if ("net.mivorio.dev260045.app551366.Radio193034.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Moves the cursor, then needs both an adapter item and a service. The service receives the
   * playlist and a play action with the row; the title reference is dropped so refreshPlaybackUi
   * rewrites it, and the same intent is used to bind when no binding exists yet.
   */
  private void playTrack(int viewPosition) {
    if (playlist != null) {
      playlist.setCurrentIndex(viewPosition);
    }
    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(viewPosition) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", viewPosition);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Creates the adapter the first time, with this activity as context and both listeners, and
   * otherwise swaps its playlist. It scrolls to the saved listIndex, then runs any pending
   * autoplay only if the service is stopped, or paused on another playlist, so current playback is
   * not interrupted.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      final int layout = R.layout.audio_list_row_radio193034;
      final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layout);
      recyclerView.setAdapter(adapter);
    }
    else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
          playTrack(autoPlayTrack);
        }
        // The pending row is cleared even if it did not play, so it never fires later.
        autoPlayTrack = -1;
      }
      else if (autoPlayFirst) {
        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
          playTrack(0);
        }
      }
      autoPlayFirst = false;
    }
  }

  /**
   * Only acts when the service plays this playlist. When active it sets the title if the view
   * reference was dropped, shows the position and restarts the one-second progress loop; when
   * inactive it shows 0:00. The buttons follow the service's playing state.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.isActive()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int pos = audioService.getPosition();
        final String positionText = pos != -1 ? TimeFormat.format(pos) : "0:00";
        setTimeText(positionText);
        if (audioService.isPlaying() && currentTimeView != null) {
          // Removing before posting keeps a single progress chain, so the time is not updated
          // twice a second.
          currentTimeView.removeCallbacks(progressRunnable);
          currentTimeView.postDelayed(progressRunnable, 1000);
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Pause shows only while playing this playlist; exactly one of the two buttons is visible at a
   * time.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    final boolean showPause = isPlaying && isPlayingPlaylist();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Cancels the running lookup so its result does not reach a destroyed activity.
   */
  @Override
  protected void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * A frameColor of -1 leaves the controls background unchanged; actionColor goes to
   * applyToolbarTheme, where -1 means taking the color from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(final int frameColor,
                                      final int actionColor) {
    if (frameColor != -1) {
      toolbarColor = frameColor;
      LinearLayout linear = (LinearLayout) findViewById(R.id.music_controls);
      if (linear != null) {
        linear.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(actionColor);
  }

  /**
   * Handled items set result and stop here; the shuffle entries leave result false, so the
   * superclass also receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      // The list position is saved before the expansion replaces the list, so it can be scrolled
      // back to.
      case R.id.refresh:
        savePlaybackPrefs();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;
      case R.id.shuffle_mode_on:
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistOrder(playOrder, null);
        break;
      case R.id.shuffle_mode_off:
        playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistOrder(playOrder, null);
        break;
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
          setRepeatMode(repeat, null);
          result = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeat, null);
          result = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeat, null);
          result = true;
        }
        break;
      }
      // Prefers the service's now-playing text when it is active and not no_track, appending the
      // current item's link; otherwise the current playlist item is described. If both give
      // nothing, the app name is used.
      case R.id.share:
        String nowPlayingText = "";
        if (audioService != null && audioService.isActive()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track)))
            nowPlayingText = getString(R.string.listening_to, trackTitle);
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasLink()) {
            if (nowPlayingText.length() > 0)
              nowPlayingText += " ";
            nowPlayingText += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlayingText.length() == 0)
          nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        result = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      default:
        break;
    }
    if (result) {
      return true;
    }
    else {
      boolean handled = super.onOptionsItemSelected(item);
      if (handled)
        return true;
    }
    return false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list position and current track each time the activity leaves the foreground.
    savePlaybackPrefs();
    retaining = false;
  }

  /**
   * For the info dialog, fills the title, or a no-title string, and shows or hides each section's
   * heading, line and text depending on whether its string is empty. For the progress dialog,
   * starts the lookup that fits the item: streams, assets or other files. Every path reports
   * through showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        if (! showingTrackInfo || infoView == null)
          break;
        TextView infoText;
        infoText = (TextView) infoView.findViewById(R.id.title_text);
        if (infoText != null) {
          String titleText = "";
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            titleText = trackInfoTitle;
          else
            titleText = getString(R.string.track_has_no_title);
          infoText.setText(titleText);
        }
        View artistHeading = infoView.findViewById(R.id.artist_heading);
        View artistLine = infoView.findViewById(R.id.artist_line);
        infoText = (TextView) infoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (infoText != null) {
            infoText.setText(trackInfoArtist);
            infoText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        }
        View albumHeading = infoView.findViewById(R.id.album_heading);
        View albumLine = infoView.findViewById(R.id.album_line);
        infoText = (TextView) infoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (infoText != null) {
            infoText.setText(trackInfoAlbum);
            infoText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        }
        View yearHeading = infoView.findViewById(R.id.year_heading);
        View yearLine = infoView.findViewById(R.id.year_line);
        infoText = (TextView) infoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (infoText != null) {
            infoText.setText(trackInfoYear);
            infoText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
        infoText = (TextView) infoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (infoText != null) {
            infoText.setText(trackInfoShoutcast);
            infoText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = infoView.findViewById(R.id.description_heading);
        View descriptionLine = infoView.findViewById(R.id.description_line);
        infoText = (TextView) infoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (infoText != null) {
            infoText.setText(trackInfoDescription);
            infoText.setVisibility(View.VISIBLE);
            // Posting delays the scroll until the dialog has laid out, so the restored offset
            // lands on real content.
            final ScrollView layout = (ScrollView) infoView.findViewById(R.id.scrollview);
            if (layout != null)
              layout.post(new Runnable() {
                @Override
                public void run() {
                  layout.scrollTo(0, infoScrollY);
                }
              });
          }
        }
        else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        }
        break;
      }
      case DIALOG_RETRIEVING_TRACK_INFO: {
        final AudioItem audioItem = pendingItem;
        if (audioItem != null) {
          if (audioItem.type.isStream()) {
            // only query the stream if it has not already failed
            if (isNewHtml(audioItem.uri)) {
              pendingItem = audioItem;
              final TrackInfoTask.Listener infoHandler = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(TrackMetadata metadata) {
                  showTrackInfo(audioItem, metadata);
                }
              };
              final StreamInfoTask task = new StreamInfoTask(infoHandler);
              metadataTask = task;
              // fetch the data in the background
              task.execute(audioItem.uri);
            }
            else {
              showTrackInfo(audioItem, TrackMetadata.empty());
            }
          }
          else {
            pendingItem = audioItem;
            final TrackInfoTask.Listener infoHandler = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(TrackMetadata metadata) {
                showTrackInfo(audioItem, metadata);
              }
            };
            if (audioItem.isAsset()) {
              final AssetInfoTask task = new AssetInfoTask(infoHandler);
              metadataTask = task;
              try {
                String filename = audioItem.uri;
                // Assets are opened under the playlist folder, for example folder "radio" and uri
                // "a.mp3" give "radio/a.mp3".
                if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder))
                  filename = playlist.folder + "/" + filename;
                final AssetFileDescriptor descriptor = getAssets().openFd(filename);
                // fetch the data in the background
                task.execute(descriptor);
              }
              catch (IOException e) {
                e.printStackTrace();
                metadataTask = null;
                pendingItem = null;
                // we failed to start the task
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(audioItem, null);
                    }
                  });
                }
              }
            }
            else {
              final MetadataFetchTask task = new MetadataFetchTask(infoHandler);
              metadataTask = task;
              // fetch the data in the background
              task.execute(audioItem.uri);
            }
          }
        }
        else {
          // With no pending item the progress dialog is removed in a posted call, after this
          // prepare call has returned.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
              }
            });
          }
        }
        break;
      }
    }
  }

  /**
   * Returns false for null or for a value equal to lastBadHtml.
   */
  private boolean isNewHtml(String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Both dialogs are built once by id. Closing the info dialog with OK or cancel clears
   * showingTrackInfo. Cancelling the progress dialog stops a running lookup and removes the
   * dialog, so the next showDialog builds and prepares it again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        infoView = inflater.inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(infoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dlg, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dlg) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case DIALOG_RETRIEVING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * When the tracks need expanding, the manager's last status decides the next step: EXPANDED
   * repeats the expansion, and SAVED reloads the file accepting a copy up to one day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio193034_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(24 * 60 * 60 * 1000L);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Flags that this instance is being retained through a configuration change.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Writes the keys that onCreate restores. The dialog scroll is read from the live view only
   * while the dialog is showing, and the spinner, refresh and expandable flags are kept so the
   * menu and loading logic resume unchanged.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && infoView != null) {
      View layout = infoView.findViewById(R.id.scrollview);
      if (layout != null) {
        infoScrollY = layout.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", refreshAvailable);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

}
