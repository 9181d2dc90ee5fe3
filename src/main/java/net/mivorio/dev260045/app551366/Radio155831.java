/*
 * Shows a fixed set of audio tracks or streams as a list and drives playback through a bound
 * AudioService: commands go out as service intents and playback state comes back as local
 * broadcasts. The playlist is either built at once from four parallel resource arrays or, when
 * expandable, loaded, expanded and saved by Radio155831_PlaylistManager. Its results arrive at
 * PlaylistManagerReceiver, replace the playlist field, and then reach the list through
 * refreshPlaylistAdapter and the service through applyServiceState. Service binding and receiver
 * registration happen in onStart and are undone in onStop, so those two calls must stay paired.
 * Track info lookups run through two managed dialogs and a background task, and setting a track as
 * a system sound runs through permission round trips whose pending request is held in two fields.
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

/**
 * Serves as its own click listener for the control buttons and as the playlist adapter's item
 * click and context menu listener, so taps and long presses on rows come back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio155831 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;
  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable passes it
   * this activity and a fixed key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 marks "not resolved yet"; onCreate fills it once from AppInfo, and the share paths use it
   * to name the app when there is no track text to share.
   */
  int sharedAppId = -1;
  /**
   * This field and the five below hold the text of the track info dialog (id 2). setTrackInfo
   * writes them, onPrepareDialog reads them, and they are saved and restored with the instance
   * state so the dialog text survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null while a track info lookup is pending. onContextItemSelected sets it before showing
   * dialog 3, and it is cleared when the result arrives, on cancel, or on an asset open failure.
   * It is saved as "GettingTrackInfo", and a restored non-null value makes onCreate load the
   * playlist with a max age of 0.
   */
  AudioItem trackInfoItem;
  /**
   * The running metadata task, kept so that cancelling the progress dialog or destroying the
   * activity can call cancel(true) on it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared to a stream uri by isNewHtml. When the two are equal, the stream lookup is skipped
   * and empty metadata is shown instead.
   */
  volatile String lastBadHtml;
  /**
   * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel; gates the
   * view filling in onPrepareDialog and the scroll capture in onSaveInstanceState.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll offset of the track info text, reapplied after the description is laid out;
   * showTrackInfo and refreshTrackInfoViews reset it to 0 for new content.
   */
  int trackInfoScrollY;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * True when the track resources describe a playlist that the playlist manager must expand;
   * decides whether onRestart reloads, onStop saves, and the refresh action is offered.
   */
  private boolean playlistExpandable;
  private boolean needRefreshAction;
  /**
   * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
   * can start it; saved with the instance state.
   */
  private boolean startProgressWhenReady;
  /**
   * When true, track 0 is played once both the service and the playlist are present. onCreate
   * resets it to false.
   */
  private boolean playFirstOnConnect;
  private boolean retainingInstance;
  /**
   * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set just
   * before each bindService call. Together they keep onStart and playTrack from binding twice, and
   * onStop clears both after unbinding.
   */
  private boolean serviceBound;
  private boolean serviceBindRequested;
  private boolean cacheBound;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private ArtworkLoader cacheInfo;
  private int toolbarColor;
  private int iconColor;
  private int tintedIconColor;
  private CacheSyncTask cacheTask;
  private MenuItem refreshItem;
  private int displayRotation;
  private View trackInfoView;
  private boolean ringtoneMenuEnabled;
  private boolean notificationMenuEnabled;
  private boolean alarmMenuEnabled;
  private boolean contextShareEnabled;
  private boolean optionsShareEnabled;
  private boolean blinkVisible;
  /**
   * Created with the activity on the main thread, so runnables posted to it touch views and
   * dialogs on that thread even when a task callback posts them.
   */
  private final Handler handler = new Handler();

  private Playlist playlist;

  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1 means
   * none. It is consumed once, by onServiceConnected or refreshPlaylistAdapter, and then reset to
   * -1.
   */
  private int autoPlayIndex;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private SeekBar seekBar;

  public Radio155831() {
    // ARGB literals with a partial alpha over white, used until applyToolbarColor replaces them
    // with theme or swatch colors.
    iconColor = 0xdfffffff;
    tintedIconColor = 0xdfffffff;
    serviceBound = false;
    serviceBindRequested = false;
    ringtoneMenuEnabled = false;
    notificationMenuEnabled = false;
    alarmMenuEnabled = false;
    contextShareEnabled = true;
    optionsShareEnabled = true;
    blinkVisible = false;
    // -1 means the rotation has not been read; onCreate replaces it with the default display's
    // rotation.
    displayRotation = -1;
    autoPlayIndex = -1;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio155831_activity_title);
  }

  /**
   * Lowercases the prefix and appends "_event", so the result is "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Reloads playlist content only for expandable playlists. A manager status of EXPANDED starts a
   * fresh expansion and returns; SAVED reloads the saved file instead.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio155831_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        // 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, passed as the maximum age of the saved playlist
        // file.
        loadPlaylist(1 * 24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Every key written here must match the key read back in onCreate, including the spelling
    // "LastBad7Html"; a mismatch would silently restore null or false.
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while dialog 2 is showing. Otherwise the
    // key is left out, and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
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
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    // statusText is what setTrackTitle last displayed; onCreate passes it back to setTrackTitle so
    // the title bar text survives recreation.
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is retaining state; onPause clears the mark again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {

    // -1 means no swatch color was found, so the controls keep their background and only the text
    // and icon colors are recomputed.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(textColor);
  }

  /**
   * Recolors the play, pause and stop icons and the two text views. A textColor of -1 means take
   * the text color of the toolbar theme; if that attribute does not resolve (id 0), iconColor
   * keeps its previous value. tintedIconColor is derived from iconColor but is only stored here,
   * not applied to views.
   */
  private void applyToolbarColor(int textColor) {
    if (textColor == -1) {
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
        iconColor = textColor;
      }
    } else {
      iconColor = textColor;
    }
    tintedIconColor = iconColor;
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      tintedIconColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeId), iconColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(iconColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(iconColor);
    }
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio155831_activity_title);

    // Swaps the music_controls stub for the radio_controls layout before any control is looked up,
    // because the findViewById calls below expect the inflated buttons.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
      // stub's id.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up only when the field is still null, and a listener is attached only
    // when the view exists, so a layout without one of the buttons does not fail.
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
    // Row changes never resize the RecyclerView itself, which lets it skip a relayout on adapter
    // updates.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (sharedAppId == -1) {
      sharedAppId = AppInfo.getAppNameResId(this);
    }

    // Set when a track info lookup was in flight before recreation; together with showingTrackInfo
    // it selects a max age of 0 for the reload below.
    boolean haveSavedTitleAndLists = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      haveSavedTitleAndLists = trackInfoItem != null;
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
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent callIntent = getIntent();
    // Extras are read only on a fresh start. After recreation savedInstanceState is non-null, so a
    // rotation cannot replay the auto-play request.
    if (callIntent != null && savedInstanceState == null) {
      autoPlayIndex = callIntent.getIntExtra("AutoPlayTrack", -1);
      callIntent.getBooleanExtra("fromNotification", false);
    }
    playFirstOnConnect = false;

    // If the playlist manager is already loading or expanding, no playlist is built here. The
    // result arrives later as a broadcast to PlaylistManagerReceiver.
    if (!Radio155831_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio155831_track_types, R.array.Radio155831_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The max age is 0 when restored track info state exists, and otherwise 24 * 60 * 60 *
        // 1000 = 86,400,000 ms.
        loadPlaylist(haveSavedTitleAndLists || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
      } else {
        // A non-expandable playlist is built immediately from the parallel files, titles,
        // descriptions and types arrays, with shuffle from preferences and repeat off.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio155831/radio_playlist_551366_260045_155831";
        Playlist.PlaylistExpander expander = builder.fromResources(this,
            R.array.Radio155831_track_files,
            R.array.Radio155831_track_titles,
            R.array.Radio155831_track_descriptions,
            R.array.Radio155831_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, the same id that expandPlaylist gives its template, so both
        // paths yield playlists with one identity.
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshPlaylistAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio155831_track_types, R.array.Radio155831_track_files);
        // The refresh action is offered only when the playlist is expandable; onCreateOptionsMenu
        // removes the item otherwise.
        needRefreshAction = playlistExpandable;
      }
      if (Radio155831_PlaylistManager.isExpanding(this)) {
        // An expansion already running when the screen is recreated gets its spinner back; if the
        // menu does not exist yet, the request is parked in startProgressWhenReady.
        startRefreshSpinner();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Runs after the controls have been inflated so the initial theme colors reach the buttons and
    // text views.
    applyToolbarColor(-1);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saved on every pause so that refreshPlaylistAdapter can scroll back to the same row after
    // the playlist is reloaded.
    savePlaybackState();

    retainingInstance = false;
  }

  /**
   * Stores the first fully visible row (0 when no row is fully visible) and, when a playlist
   * exists, the player state name and current index. commit writes synchronously, so the values
   * are on disk before onPause returns.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int visiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (visiblePos == RecyclerView.NO_POSITION) {
        visiblePos = 0;
      }
      SharedPreferences pref = getPreferences(MODE_PRIVATE);
      if (pref != null) {
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
          editor.putInt("listIndex", visiblePos);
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
   * Hands the playlist object to the manager through a static setter, not an intent extra, and
   * then starts the SAVE action with the file name; the manager reports back with PLAYLIST_SAVED
   * or ERROR.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155831.PlaylistManager.action.SAVE",
        null, this, Radio155831_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155831_playlist.json");
    Radio155831_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager to read the saved playlist file if it is no older than maxAge milliseconds.
   * The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist in
   * the receiver.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155831.PlaylistManager.action.LOAD",
        null, this, Radio155831_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155831_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Registers an empty template with the same path, shuffle mode, repeat mode and id as the direct
   * build in onCreate, then passes the four resource array ids for the manager to fill it.
   * SAVE_AFTER_EXPANDING has the result written to the same file that loadPlaylist reads. The
   * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155831.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio155831_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio155831/radio_playlist_551366_260045_155831";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlayOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio155831_PlaylistManager.setLoadedPlaylist(expander.build());

    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio155831_track_files);
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio155831_track_titles);
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio155831_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio155831_track_types);
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME",
        "Radio155831_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshSpinner();
  }

  /**
   * One listener serves both buttons, and callbacks tell them apart by the `which` argument;
   * back-press dismissal goes to cancelListener instead.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Records which sound type and track are pending before the dialog opens, because the answer
   * comes back later through onActivityResult with request code 50.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
    permissionRequestCode = requestCode;
    permissionItemId = itemId;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The negative button has no body of its own and falls through to default, so refusing
            // and any other button both clear the pending request.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package-scheme data URI opens the write-settings page for this app's
                // package.
                intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                startActivityForResult(intent,
                    Radio155831.WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
              }
              default: {
                permissionRequestCode = -1;
                permissionItemId = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            permissionRequestCode = -1;
            permissionItemId = -1;
          }
        });
  }

  /**
   * Called once system settings may be written. It still needs external storage write permission:
   * without it, it either shows a rationale dialog or asks at once, and the answer arrives in
   * onRequestPermissionsResult. With it, setRingtone runs immediately with the sound type that
   * matches requestCode.
   */
  private void setSoundWithPermission(final int requestCode, final int itemId) {
    permissionRequestCode = requestCode;
    permissionItemId = itemId;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                  // Uses the stored permissionRequestCode, which equals requestCode, so
                  // onRequestPermissionsResult can map the answer back to a sound type.
                  ActivityCompat.requestPermissions(Radio155831.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      Radio155831.this.permissionRequestCode);
                  break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                }
                default:
                  permissionRequestCode = -1;
                  permissionItemId = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              permissionRequestCode = -1;
              permissionItemId = -1;
            }
          });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // The request codes 1, 2 and 3 map to the ringtone, notification and alarm types; pending
      // fields are cleared afterwards because the request is complete.
      switch (requestCode) {
        case RINGTONE_PERMISSION_REQUEST_CODE: {
          setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case NOTIFICATION_PERMISSION_REQUEST_CODE: {
          setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case ALARM_PERMISSION_REQUEST_CODE: {
          setRingtone(itemId, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      permissionRequestCode = -1;
      permissionItemId = -1;
    }
  }

  /**
   * grantResults can be empty when the request is interrupted, so the length is checked before
   * reading element 0. The pending fields are reset after every code, including ones passed to
   * super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_PERMISSION_REQUEST_CODE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case NOTIFICATION_PERMISSION_REQUEST_CODE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case ALARM_PERMISSION_REQUEST_CODE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    permissionRequestCode = -1;
    permissionItemId = -1;
  }

  /**
   * Two managed dialogs: id 2 displays the collected track info and id 3 is the progress dialog
   * shown while it is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        return createTrackInfoDialog();
      }
      case 3: {
        return createGetInfoDialog();
      }
      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  /**
   * The framework calls this before each showing of a managed dialog. For id 2 it fills the reused
   * views from the trackInfo fields; for id 3 it starts the lookup task that eventually replaces
   * dialog 3 with dialog 2.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    String title;
    switch (id) {
      case 2: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null) {
            // An empty or null title falls back to the "no title" string, so the header is never
            // blank.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              title = trackInfoTitle;
            } else {
              title = getString(R.string.track_has_no_title);
            }
            titleTextView.setText(title);
          }

          // This block and the four after it follow one rule: heading, divider and text are shown
          // only for a non-empty value and hidden together otherwise, so missing metadata leaves
          // no empty rows.
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              // The saved scroll offset is applied through post, so it runs after the newly set
              // description text has been laid out; scrolling earlier would be clamped to the old
              // content height.
              final ScrollView scrollView2 = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView2 != null) {
                scrollView2.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView2.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case 3: {
        // Reads the pending item into a final local, because the listeners below run later, after
        // trackInfoItem has been cleared.
        final AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isStream()) {
            // A stream whose uri equals lastBadHtml skips the network task and shows empty
            // metadata at once.
            if (isNewHtml(item.uri)) {
              trackInfoItem = item;
              TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(TrackMetadata metadata) {
                  showTrackInfo(item, metadata);
                }
              };
              // The uri is the only parameter. The listener passes the result to showTrackInfo,
              // which posts back to the main thread.
              StreamInfoTask task = new StreamInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[] {item.uri});
            } else {
              showTrackInfo(item, TrackMetadata.empty());
            }
            break;
          }
          trackInfoItem = item;
          TrackInfoTask.Listener trackMetadataListener = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(TrackMetadata metadata) {
              showTrackInfo(item, metadata);
            }
          };
          // Bundled assets are opened through the asset manager. When the playlist has a non-empty
          // folder, it is prefixed to the uri: folder "f" and uri "a.mp3" give "f/a.mp3".
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(trackMetadataListener);
            trackInfoTask = assetTask;
            try {
              String path = item.uri;
              String storageFolder = playlist != null ? playlist.folder : null;
              if (storageFolder != null && !"".equals(storageFolder)) {
                path = storageFolder + "/" + path;
              }
              AssetFileDescriptor afd = getAssets().openFd(path);
              assetTask.execute(new AssetFileDescriptor[] {afd});
            } catch (IOException localIOException) {
              localIOException.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(item, TrackMetadata.empty());
                  }
                });
              }
            }
          } else {
            // Any other non-stream item is resolved from its uri by MetadataFetchTask.
            MetadataFetchTask fetchTask = new MetadataFetchTask(trackMetadataListener);
            trackInfoTask = fetchTask;
            fetchTask.execute(new String[]{item.uri});
          }
        } else {
          // Without an item there is nothing to look up. Removing dialog 3 is posted so it runs
          // after the current prepare call has returned.
          if (handler != null) {
            handler.post(new Runnable() {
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
  }

  /**
   * Keeps the inflated view in trackInfoView, because onPrepareDialog fills it on each showing and
   * onSaveInstanceState reads its scroll offset. OK and cancel both clear showingTrackInfo so a
   * restore does not reopen it.
   */
  private Dialog createTrackInfoDialog() {
    trackInfoView = LayoutInflater.from(this)
        .inflate(R.layout.audio_track_info, null);
    return new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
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
  }

  /**
   * Cancelling stops the background task and removes the dialog, so the next showDialog(3) creates
   * and prepares a fresh one; with no task running, the cancel leaves the state alone.
   */
  private Dialog createGetInfoDialog() {
    ProgressDialog dialog = new ProgressDialog(this);
    dialog.setMessage(getString(R.string.getting_track_info));
    dialog.setIndeterminate(true);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface d) {
        if (trackInfoTask != null) {
          trackInfoTask.cancel(true);
          trackInfoTask = null;
          trackInfoItem = null;
          removeDialog(3);
        }
      }
    });
    return dialog;
  }

  /** Ends the track info lookup; the helpers call it before filling the dialog. */
  void clearTrackInfoState() {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  /** New dialog content starts at the top. */
  void refreshTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /** onPrepareDialog fills the dialog when it is shown; nothing to do before. */
  void prepareTrackInfoDialog() {
  }

  /**
   * Clears the pending lookup immediately. The dialog swap is posted to the main thread: progress
   * dialog 3 is removed, the fields are filled, and dialog 2 is shown starting at scroll offset 0.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Builds the dialog text from the item and the stream metadata. The check against
   * TrackMetadata.empty() is a reference comparison, so only that exact instance counts as empty.
   * Artist, album and year are always blanked, which hides those three sections in
   * onPrepareDialog.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata info) {
    String details;
    if (info != null && info != TrackMetadata.empty()) {
      String nl = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        // For item title "Station" and song title "Song", the result is "Station", two line
        // separators, then "Song"; an empty song title leaves just "Station".
        trackInfoTitle = item.title + nl + nl + info.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // Five lines joined by the platform line separator: online or offline status from
      // streamStatus being non-zero, current and unique listeners, peak listeners, maximum
      // listeners, and bitrate.
      details = getString(info.streamStatus != 0 ?
              R.string.metadata_status_online : R.string.metadata_status_offline)
          + nl +
          getString(R.string.metadata_current_listeners,
              info.currentListeners, info.uniqueListeners)
          + nl +
          getString(R.string.metadata_peak_listeners, info.peakListeners)
          + nl +
          getString(R.string.metadata_max_listeners, info.maxListeners)
          + nl +
          getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      details = "";
    }
    trackInfoShoutcast = details;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    // The description comes from the playlist item, not the metadata, so it shows even when the
    // lookup returned nothing.
    trackInfoDescription = item.description;
  }

  /**
   * Returns false for a null uri or one equal to lastBadHtml, and true for any other uri.
   */
  private boolean isNewHtml(String html) {
    return (html != null) && (!html.equals(lastBadHtml));
  }

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise it tests
   * whether the file at the service's cache path exists.
   */
  private boolean cachedFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getCachedFilePath(fileName)).exists();
  }

  /**
   * Each handled case sets handled. Cases that leave it false, including both shuffle items, are
   * also passed to the superclass handler.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    int id;

    Intent intent;

    handled = false;
    id = item.getItemId();
    switch (id) {
      case R.id.share: {
        String shareText = "";
        String title2;
        AudioItem audioTrack;
        // Sharing prefers the live service. Its now-playing text is used unless it is empty or the
        // "no track" string, and the current item's uri is appended after a space when it has one.
        // Otherwise the playlist's current item is formatted, and as a last resort the app name
        // goes into the "listening to" string.
        if (audioService != null && audioService.isActive()) {
          title2 = audioService.getNowPlayingText();
          if (title2 != null && title2.length() > 0
              && !title2.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title2);
          }
          audioTrack = audioService.getCurrentItem();
          if (audioTrack != null && audioTrack.hasUrl()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += audioTrack.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = formatNowPlaying(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          title2 = AppInfo.getAppName(this, sharedAppId);
          shareText = getString(R.string.listening_to, title2);
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      // Repeat items are ignored without a playlist, so the service and preferences then keep
      // their old mode.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      // The shuffle choice applies and is stored even when there is no playlist, so it is used
      // when one is built.
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      // The list position is saved first so the rebuilt playlist scrolls back to the same row;
      // expandPlaylist then rebuilds from resources and shows the spinner.
      case R.id.refresh: {
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }

      // Stop goes to the service as an intent, using the action name that the bound service
      // reports.
      case R.id.stop: {
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
    }
    if (!handled && super.onOptionsItemSelected(item)) {
      handled = true;
    }
    return handled;
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      Intent intent;
      switch (view.getId()) {
        // Hands this playlist to the service before the play intent. The track index is the
        // playlist's current index, or 0 without a playlist.
        case R.id.play: {
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;
        }
        case R.id.pause: {
          if (audioService != null) {
            intent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case R.id.stop: {
          if (audioService != null) {
            intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        // When the service plays this playlist, it moves the track. Otherwise only the local
        // cursor moves and the list redraws to show the new current row.
        case R.id.prev: {
          RecyclerView.Adapter adapter;
          if (isPlayingThisPlaylist()) {
            Intent serviceIntent1 = new Intent(audioService.getPrevAction(),
                null, this, audioService.getClass());
            startService(serviceIntent1);
          } else if (playlist != null) {
            playlist.previous();
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        }
        case R.id.next: {
          RecyclerView.Adapter adapter;
          if (isPlayingThisPlaylist()) {
            Intent serviceIntent = new Intent(audioService.getNextAction(),
                null, this, audioService.getClass());
            startService(serviceIntent);
          } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        }
        // Toggles based on the stored play order, not the playlist field, so the toggle works
        // before a playlist exists.
        case R.id.indicator_shuffle: {
          if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
          }
          break;
        }
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or repeat mode
        // counts as OFF.
        case R.id.indicator_repeat: {
          switch (playlist != null && playlist.repeatMode != null
              ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
            case OFF: {
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
              break;
            }
            case ONE_TRACK: {
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            }
            case ALL_TRACKS: {
              setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
              break;
            }
          }
          break;
        }
      }
    }
  }

  /**
   * Uses the stored "PLAYLIST_MODE" name first. Without one, it falls back to the playlist's mode,
   * then the service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant
   * makes valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlayOrder() {
    Playlist.ShuffleMode playOrder;

    playOrder = null;
    SharedPreferences prefs = getAudioPreferences();
    String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (storedMode != null) {
      playOrder = Playlist.ShuffleMode.valueOf(storedMode);
    }

    if (playOrder == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      playOrder = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return playOrder;
  }

  /**
   * The playlist field and the service's playlist can be different objects, so both get the mode;
   * the preference write makes it the default for playlists built later.
   */
  private void setShuffleMode(Playlist.ShuffleMode playOrder, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = playOrder;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = playOrder;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playOrder.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Applied to the service first, then to the playlist, then stored under "REPEAT_MODE", which the
   * playlist receiver reads back when a loaded playlist replaces this one.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getAudioPreferences();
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

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the system settings page does not report a grant, so canWriteSettings is
    // checked again. Only when both pending fields are set does the flow continue to the storage
    // permission step.
    if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && permissionItemId != -1) {
          setSoundWithPermission(permissionRequestCode, permissionItemId);
        }
      } else {
        permissionRequestCode = -1;
        permissionItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Before API 23 there is no per-app write-settings grant, so this returns true.
   */
  private boolean canWriteSettings() {
    boolean canWrite;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // When sharing is enabled, the share item is always shown as an action with the share icon.
    if (!optionsShareEnabled) {
      menu.removeItem(R.id.share);
    } else {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    // Keeps a reference to the refresh item only when refresh is offered; the null reference
    // otherwise makes startRefreshSpinner park its request instead of touching a missing item.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Delegates to the superclass overload with the inflater and menu.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  // Defers the spinner until the refresh item exists.
  private void startRefreshSpinner() {
    if (refreshItem != null) {
      refreshItem.setActionView(new android.widget.ProgressBar(this));
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Also clears the parked request, so a spinner stopped before the menu exists does not start
   * later.
   */
  private void stopRefreshSpinner() {
    if (refreshItem != null) {
      refreshItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }

  /**
   * True only when a service is bound, a playlist exists, and the playlist matches the one the
   * service holds; most UI updates are gated on it.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Shows exactly one of play and pause: pause while this playlist is playing, play in every other
   * case.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean audioPlaying = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (audioPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (audioPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public final void onItemClick(int trackPos) {
    // A negative position comes from a row without a valid adapter position and is ignored.
    if (trackPos < 0) {
      return;
    }
    playTrack(trackPos);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Moves the playlist cursor, then sends a play intent for the adapter's item at that position.
   * The title view reference is dropped so updateControls fetches the new now-playing text. If the
   * service is not yet bound, the same intent is used to bind, and onServiceConnected refreshes
   * the controls instead.
   */
  private void playTrack(int trackPos) {
    PlaylistAdapter adapter;

    if (playlist != null) {
      playlist.setCurrentIndex(trackPos);
    }
    adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // Without an adapter or a service, only the playlist cursor moves and nothing plays.
    AudioItem item = adapter != null ? adapter.getItem(trackPos) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setCacheEnabled(false);

      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());

      intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", trackPos);
      startService(intent);

      trackTitleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
        return;
      }
      updateControls();
    }
  }

  /**
   * The item id of every entry is the track position and the group id selects the action, so
   * onContextItemSelected can recover both from the selected MenuItem.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int trackPosition) {
    if (playlist != null && playlist.isValidIndex(trackPosition)) {
      AudioItem item = playlist.getItem(trackPosition);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        int uniqueId;
        // Group 6 opens the track info lookup; it is added only when the playlist has an item at
        // that position.
        uniqueId = 6;
        menu.add(uniqueId, trackPosition, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Groups 1, 2 and 3 carry the same numbers as the ringtone, notification and alarm request
      // codes; the ringtone entry also requires telephony.
      if (ringtoneMenuEnabled && isPhone()) {
        menu.add(1, trackPosition, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, trackPosition, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (contextShareEnabled) {
        menu.add(4, trackPosition, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * A missing TelephonyManager is treated as a phone; only a reported phone type of none returns
   * false.
   */
  private boolean isPhone() {
    TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telMan == null) || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackPosition;
    AudioItem audioItem;
    Intent intent;
    int resId;

    // The item id is the track position set in onCreateItemContextMenu; -1 is passed to the
    // superclass.
    trackPosition = item.getItemId();
    if (trackPosition != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        // Stores the item before showDialog(3), because onPrepareDialog reads trackInfoItem to
        // choose and start the lookup task.
        case 6: {
          if (playlist != null) {
            audioItem = playlist.getItem(trackPosition);
            if (audioItem != null) {
              trackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;
        }
        // Groups 17 and 16 send stop and pause only when the chosen row is the current track of
        // the playlist the service plays. Otherwise they break and still return true below.
        case 17: {
          boolean isPlayingTrack =
              audioService != null &&
              playlist != null &&
              playlist.matches(audioService.getPlaylist());
          if (isPlayingTrack && playlist.isCurrentIndex(trackPosition)) {
            audioService.playerType = 3;
            audioService.setCacheEnabled(false);
            intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(intent);
            return true;
          }
          break;
        }
        case 16: {
          boolean isPlayingTrack =
              audioService != null &&
                  playlist != null &&
                  playlist.matches(audioService.getPlaylist());
          if (isPlayingTrack && playlist.isCurrentIndex(trackPosition)) {
            audioService.playerType = 3;
            audioService.setCacheEnabled(false);
            intent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(intent);
            return true;
          }
          break;
        }
        // Groups 15 and 14 both play the chosen track.
        case 15:
        case 14: {
          playTrack(trackPosition);
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
        // Resets the stored progress of the track to 0. If it is the track now playing, playback
        // is stopped first; the list redraws only when something changed and an adapter exists.
        case 18: {
          if (audioService != null && playlist != null) {
            boolean itemChanged = false;
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
              audioService.playerType = 3;
              audioService.setCacheEnabled(false);
              audioService.stopPlayback();
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(trackPosition), 0);
              }
              itemChanged = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(trackPosition), 0);
              itemChanged = true;
            }
            if (itemChanged) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        }
        // Deletes the cached copy, directly when the cache service is bound, otherwise by starting
        // the cache service with a DELETE intent.
        case 19: {
          if (playlist != null) {
            audioItem = playlist.getItem(trackPosition);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.delete(audioItem.uri);
              } else {
                intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
              return true;
            }
          }
          break;
        }
        // Queues a download of a downloadable non-stream track and attaches a pending PLAY intent
        // for it, so the service can start the track once it is cached. That intent also carries a
        // pending LOAD intent so the playlist can be reloaded first.
        case 11: {
          if (playlist != null) {
            audioItem = playlist.getItem(trackPosition);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
              // PendingIntent matching ignores extras, so each pending intent gets a fresh request
              // code from RequestCodes; otherwise a new request could reuse an earlier one.
              final int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;
              final Intent audioIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this,
                  AudioService.class);
              audioIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", trackPosition);
              audioIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
              if (currentPlaylist != null) {
                audioIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              audioIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio155831_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                audioIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", title);
              }
              Intent loadIntent = Radio155831_PlaylistManager.buildLoadIntent(
                  this, "Radio155831_playlist.json");
              audioIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent piService = PendingIntent.getService(this, requestCode,
                  audioIntent, 0);
              if (piService != null) {
                if (cacheService != null) {
                  cacheService.enqueueDownload(audioItem.uri, false, true, piService);
                } else {
                  intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                  intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", piService);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
          }
          break;
        }
        // Plain download without autoplay, under the same downloadable and non-stream conditions
        // as group 11.
        case 12: {
          if (playlist != null) {
            audioItem = playlist.getItem(trackPosition);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri);
              } else {
                intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                startService(intent);
              }
              return true;
            }
          }
          break;
        }
        // Cancelling needs the bound cache service; without it the case breaks and still returns
        // true.
        case 13: {
          if (playlist != null && cacheService != null) {
            audioItem = playlist.getItem(trackPosition);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
              return true;
            }
          }
          break;
        }
        // Groups 1 to 3 take the write-settings page first when that grant is missing, otherwise
        // go straight to the storage permission step; both paths record the track position as the
        // pending item.
        case 1: {
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, trackPosition);
            } else {
              requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, trackPosition);
            }
            return true;
          }
          break;
        }
        case 2: {
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, trackPosition);
            } else {
              requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, trackPosition);
            }
            return true;
          }
          break;
        }
        case 3: {
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(ALARM_PERMISSION_REQUEST_CODE, trackPosition);
            } else {
              requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, trackPosition);
            }
            return true;
          }
          break;
        }
        // Shares the formatted text of the chosen track. A missing playlist or item shows an error
        // toast instead.
        case 4: {
          if (contextShareEnabled) {
            intent = null;
            if (playlist != null) {
              audioItem = playlist.getItem(trackPosition);
              if (audioItem != null) {
                String body = formatNowPlaying(audioItem);
                if (body.length() == 0) {
                  String title = AppInfo.getAppName(this, sharedAppId);
                  body = getString(R.string.listening_to, title);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
              } else {
                resId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
              }
            } else {
              resId = R.string.error_no_playlist;
              Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          break;
        }
        default: {
          return super.onContextItemSelected(item);
        }
      }
      // Any listed group that breaks without acting still ends here and reports the selection as
      // handled.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Joins title, then album, artist and year in parentheses with commas, then the uri after a
   * space when the item has one. Title "T", album "A", no artist, year "Y" gives "T (A, Y)". With
   * no title, only the uri is used, and the result is always wrapped in the "listening to" string.
   */
  private String formatNowPlaying(AudioItem item) {
    String body = "";
    if (item != null && item.title != null && item.title.length() > 0) {
      String title = item.title;
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean haveAlbum = album != null && album.length() > 0;
      boolean haveArtist = artist != null && artist.length() > 0;
      boolean haveYear = year != null && year.length() > 0;
      body = title;
      if (haveAlbum || haveArtist || haveYear) {
        body += " (";
        if (haveAlbum) {
          body += album;
          if (haveArtist) {
            body += ", " + artist;
            if (haveYear) {
              body += ", " + year;
            }
          } else if (haveYear) {
            body += ", " + year;
          }
        } else {
          if (haveArtist) {
            body += artist;
            if (haveYear) {
              body += ", " + year;
            }
          } else if (haveYear) {
            body += year;
          }
        }
        body += ")";
      }
      if (item.hasUrl()) {
        if (body.length() > 0) {
          body += " ";
        }
        body += item.uri;
      }
    } else if (item != null && item.uri != null && item.uri.length() > 0) {
      body = item.uri;
    }
    body = getString(R.string.listening_to, body);
    return body;
  }

  /**
   * Shows the service position and reposts itself every 1000 ms while the service reports playing,
   * so the loop ends on its own after pause or stop. A position of -1 is shown as "0:00". The seek
   * bar hosts the loop when present; otherwise timeCurrentView does.
   */
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      int currentMillis;

      if (audioService != null) {
        if (seekBar != null) {
          currentMillis = audioService.getPosition();
          if (currentMillis != -1) {
            seekBar.setProgress(currentMillis);
            setTimeText(TimeFormat.format(currentMillis));
          } else {
            seekBar.setProgress(currentMillis);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          currentMillis = audioService.getPosition();
          if (currentMillis != -1) {
            setTimeText(TimeFormat.format(currentMillis));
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
   * Looks up the time view lazily, because onStop does not clear it and the controls come from an
   * inflated stub.
   */
  private void setTimeText(String timeString) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeString);
    }
  }

  @Override
  protected void onDestroy() {
    // A task still running is cancelled so its listener cannot show a dialog for a destroyed
    // activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The value is read from preferences on every start, although the intents built in this class
    // pass the fixed player type 3.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds with a START intent only when no bind is active or pending; onServiceConnected then
    // syncs the playlist and controls.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null, and onStop unregisters it and sets
    // the field back to null, so repeated starts never register twice.
    if (audioServiceReceiver == null) {
      IntentFilter audioBroadcastFilter;
      audioBroadcastFilter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
      audioBroadcastFilter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioBroadcastFilter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
      audioBroadcastFilter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
      audioBroadcastFilter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
      audioBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioBroadcastFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtongeBroadcastFilter;
      ringtongeBroadcastFilter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
      ringtongeBroadcastFilter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
      ringtongeBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtongeBroadcastFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter managerBroadcastFilter;
      managerBroadcastFilter = new IntentFilter(
          "net.mivorio.dev260045.app551366.Radio155831.PlaylistManager.broadcast.PLAYLIST_LOADED");
      managerBroadcastFilter.addAction(
          "net.mivorio.dev260045.app551366.Radio155831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      managerBroadcastFilter.addAction(
          "net.mivorio.dev260045.app551366.Radio155831.PlaylistManager.broadcast.PLAYLIST_SAVED");
      managerBroadcastFilter.addAction(
          "net.mivorio.dev260045.app551366.Radio155831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      managerBroadcastFilter.addAction(
          "net.mivorio.dev260045.app551366.Radio155831.PlaylistManager.broadcast.ERROR");
      managerBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, managerBroadcastFilter);
      }
    }

    // Brings the controls up to date if the service was already bound and this playlist is
    // playing; otherwise onServiceConnected does it.
    updateControls();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved on every stop unless the manager is already saving or
    // expanding, which would otherwise write the file twice.
    if (playlistExpandable && !Radio155831_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinding resets both bind flags so the next onStart binds again.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Stops the pause blink and the progress loop and leaves the time view visible, so a later
    // start does not find it hidden.
    if (blinkController != null && timeCurrentView != null) {
      blinkController.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    // Dropping these view references makes the next update look them up again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  /**
   * Stores the text in statusText before displaying it, so it can be saved with the instance state
   * and compared against the "no track" string later.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private String statusText;

  /**
   * Runs only when the service plays this playlist. The title is fetched only when the title view
   * reference was dropped. The progress loop is restarted with removeCallbacks before postDelayed,
   * so repeated calls never run two loops at once.
   */
  private void updateControls() {
    int millis;

    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.isActive()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        millis = audioService.getPosition();
        if (millis != -1) {
          setTimeText(TimeFormat.format(millis));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Every broadcast is ignored unless the service plays this playlist. Playback state changes
   * update buttons, time, seek bar, the blink and the list, while other actions update only the
   * position or title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String stateString;
      AudioService.PlaybackState playbackState;
      int millis;
      String title;
      String action;

      action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
        stateString = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
        // valueOf throws for an unknown name and for a missing (null) extra, so the broadcaster
        // must always send a PlaybackState name.
        playbackState = AudioService.PlaybackState.valueOf(stateString);
        switch (playbackState) {
          // While the service prepares, the new track's title is shown, the pause button appears,
          // and the time is reset to "0:00".
          case Preparing: {
            if (audioService != null) {
              String currentTrack = audioService.getNowPlayingText();
              setTrackTitle(currentTrack);
            }
            updatePlayPauseButtons(true);
            if (blinkController != null && timeCurrentView != null) {
              blinkController.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          case Playing: {
            updateControls();

            updatePlayPauseButtons(true);
            if (blinkController != null && timeCurrentView != null) {
              blinkController.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          }
          // The seek bar is looked up again on Stopped because onStop may have dropped it. The
          // title is blanked only when it is not already the "no track" text.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");

            updatePlayPauseButtons(false);
            if (blinkController != null && timeCurrentView != null) {
              blinkController.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          // Paused starts the blink instead of the progress loop; Preparing, Playing and Stopped
          // stop it and force the time view visible.
          case Paused: {
            updatePlayPauseButtons(false);
            if (blinkController != null) {
              blinkController.start();
            }
            break;
          }
          default: {
            break;
          }
        }
        // Every state change redraws the list so the row of the current track reflects the new
        // state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          millis = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
          seekBar.setProgress(millis);
          setTimeText(TimeFormat.format(millis));
        } else {
          millis = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormat.format(millis));
        }
      } else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        title = intent.getStringExtra(
            "net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
        // An empty title becomes the "no track" string. A title sent while the service is stopped
        // is blanked unless "no track" is already shown.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        }
        setTrackTitle(title);
      } else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      } else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
        title = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
        if (title != null) {
          setTrackTitle(title);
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
   * On connect, the service from the binder becomes audioService. A service with no or an empty
   * playlist gets this playlist; a service with a matching playlist replaces the local playlist
   * with its own instance, so cursor and state are shared. Pending auto-play runs last, the index
   * from the intent taking priority over playFirstOnConnect.
   */
  private ServiceConnection audioConnection =
      new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
          ServiceBinder binder = (ServiceBinder) service;
          audioService = (AudioService) binder.serviceReference.get();
          serviceBound = true;

          updateControls();
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkController != null) {
                blinkController.start();
              }
            }
          }

          if (playlist != null && audioService != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist == null || oldPlaylist.size() == 0) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
              audioService.setCacheEnabled(false);
            } else if (playlist.matches(oldPlaylist)) {
              playlist = oldPlaylist;
              audioService.playerType = 3;
              audioService.setCacheEnabled(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(oldPlaylist);
              }
            }
            if (autoPlayIndex >= 0) {
              playTrack(autoPlayIndex);
              autoPlayIndex = -1;
              playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
              playTrack(0);
              playFirstOnConnect = false;
            }
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
          serviceBound = false;
        }
      };

  private ServiceConnection cacheConnection =
      new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
          ServiceBinder binder = (ServiceBinder) service;
          cacheService = (AudioCacheService) binder.serviceReference.get();
          cacheBound = true;
          // Sets the cache service's current file to "audio_cache.dat", then asks it to load this
          // screen's cache file.
          cacheService.setCurrentFile("audio_cache.dat");
          cacheService.loadIfNotMissing("Radio155831_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          cacheBound = false;
          cacheInfo = null;
        }
      };

  // Toggles the elapsed time view while playback is paused.
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        // Flipping after every tick alternates visible and invisible; any stopping path sets the
        // view visible again.
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Request code for the write-settings page. It is distinct from 1 to 3, which serve as both
   * permission request codes and context menu group ids.
   */
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

  private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
  private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
  private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

  /**
   * The pending sound request across the permission round trips; -1 in either field means none,
   * and every finishing path resets both.
   */
  private int permissionRequestCode = -1;
  private int permissionItemId = -1;

  /**
   * Reconciles the cache records of each playlist item with the files on disk and the service's
   * playback. It returns whether any record changed, and onPostExecute then redraws the list.
   * owner is read without a null check and must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio155831 owner;

    @Override
    protected final void onCancelled() {
    }

    /**
     * Items the cache service does not know are skipped, except that the current track still gets
     * its playback state. With the cache setting off, every cached flag is cleared, because
     * reportCachedFile is false.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist ownerPlaylist = owner.playlist;
      boolean changed = false;
      if (ownerPlaylist != null && owner.cacheService != null) {
        boolean reportCachedFile = CacheSettings.isCacheEnabled();
        boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
        if (owner.audioService != null) {
          // The current item is taken from the service only when it plays this playlist; otherwise
          // AudioItem.empty() stands in, and no item counts as current.
          boolean currentTrackReady = owner.playlist.matches(owner.audioService.getPlaylist());
          AudioItem nowItem = currentTrackReady ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int size = owner.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = owner.playlist.getItem(i);
            if (audioItem == null) {
              continue;
            }
            String audioUri = audioItem.uri;
            boolean isCurrentItem = audioItem.matches(nowItem);
            if (owner.cacheService.contains(audioUri)) {
              CacheItem cacheItem = owner.cacheService.getItem(audioUri);
              if (cacheItem.cached) {
                // A record marked cached whose file is missing, or whose reporting is off, loses
                // its cached flag. A DOWNLOADED record without the flag gains it when the file
                // exists and drops back to NONE otherwise.
                if (!(reportCachedFile && owner.cachedFileExists(cacheItem.fileName))) {
                  owner.cacheService.setCached(audioUri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (reportCachedFile && owner.cachedFileExists(cacheItem.fileName)) {
                  owner.cacheService.setCached(audioUri, true);
                } else {
                  owner.cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              // Items left queued or playing by an earlier session are resumed or stopped here.
              if (autoDownloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                  owner.cacheService.download(audioItem.uri);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                  cacheState == CacheItem.CacheState.STREAMING)
                  && (!currentTrackReady || !isCurrentItem)) {
                owner.cacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current track's record mirrors the service: STREAMING or PLAYING while playing,
            // PAUSED while paused; in any other state the record is left unchanged.
            if (currentTrackReady && isCurrentItem) {
              if (owner.audioService.isPlaying()) {
                if (owner.audioService.isStreaming()) {
                  owner.cacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
                } else {
                  owner.cacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
                }
              } else {
                if (!owner.audioService.isPaused()) {
                  continue;
                }
                owner.cacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
              }
              changed = true;
            }
          }
        } else {
          // Without a service, only the file checks run, and records that are already consistent
          // are skipped through continue.
          int size = owner.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = owner.playlist.getItem(i);
            if (audioItem == null) {
              continue;
            }
            String audioUri = audioItem.uri;
            if (owner.cacheService.contains(audioUri)) {
              CacheItem cacheItem = owner.cacheService.getItem(audioUri);
              if (cacheItem.cached) {
                if (reportCachedFile && owner.cachedFileExists(cacheItem.fileName)) {
                  continue;
                }
                owner.cacheService.setCached(audioUri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (reportCachedFile && owner.cachedFileExists(cacheItem.fileName)) {
                  owner.cacheService.setCached(audioUri, true);
                } else {
                  owner.cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action;

      action = intent.getAction();
      if (!"net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Works only with external storage mounted and a valid playlist item. Streams and, on devices
   * without telephony, ringtones are refused with a toast; otherwise SetRingtoneService gets the
   * item, the playlist folder and the sound type.
   */
  private void setRingtone(int menuItemId, int soundType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(menuItemId)) {
          audioItem = playlist.getItem(menuItemId);
        }
        if (audioItem != null) {
          if (audioItem.type.isStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else {
            if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    int resId;

    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE: {
        resId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        resId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        resId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    return getString(resId);
  }

  /**
   * Reuses one Toast, so quick successive shuffle and repeat toggles replace the shown text
   * instead of queueing several toasts.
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

  private Toast toast = null;

  // Carries the service's current track position and state over to a newly loaded playlist.
  private void applyServiceState(Playlist newList) {
    // When the service's playlist is equal to the current one, index mapping is skipped and only
    // the playback state is copied. When it does not match the new list either, the method returns
    // without changing the service. Otherwise the service's current index is kept if it still
    // points at the playing item, and the playing item is searched in the new list by item and
    // then by uri.
    if (audioService != null && newList != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.prepare();
        if (!oldPlaylist.isEqualTo(playlist)) {
          if (!oldPlaylist.matches(newList)) {
            return;
          }
          int newPos = oldPlaylist.getCurrentIndex();
          // For example, if the service index is 4 but the playing item now sits at 2 in the new
          // list, indexOf finds 2. If the item is not found, newPos stays -1 and the cursor is
          // left unset.
          if (newPos == -1 || !AudioItem.areSame(oldPlaylist.getItem(newPos),
              audioService.getCurrentItem())) {
            AudioItem oldItem = audioService.getCurrentItem();
            if (oldItem != null) {
              newPos = newList.indexOf(oldItem);
              if (newPos == -1) {
                newPos = newList.indexOf(oldItem.uri);
              }
            } else {
              newPos = -1;
            }
          }
          if (newList.isValidIndex(newPos)) {
            newList.setCurrentIndex(newPos);
          }
        }
        newList.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newList);
      audioService.playerType = 3;
    }
  }

  /**
   * Handles the playlist manager's replies: loaded and expanded playlists replace the field, a
   * failed load starts an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action;

      action = intent.getAction();
      if ("net.mivorio.dev260045.app551366.Radio155831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // unassigned is true only with a bound service whose playlist is null or matches the old
        // playlist. That guarantees audioService is non-null where it is used below, and that the
        // new list is given to the service even if applyServiceState returned early.
        boolean unassigned = false;
        if (audioService != null) {
          Playlist servicePlaying = audioService.getPlaylist();
          if (servicePlaying == null || servicePlaying.matches(playlist)) {
            unassigned = true;
          }
        }
        // The repeat mode comes from preferences with OFF as the default. A stored name that is
        // not a RepeatMode constant makes valueOf throw.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
            getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode playOrder = getPlayOrder();
        Playlist newList = Radio155831_PlaylistManager.getLoadedPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          applyServiceState(playlist);
          refreshPlaylistAdapter();
          // A loaded playlist is written back at once, while an expanded one was already saved by
          // the manager under SAVE_AFTER_EXPANDING.
          savePlaylist();
          if (unassigned) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateControls();
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkController != null) {
                blinkController.start();
              }
            }
          }
        }
      } else if ("net.mivorio.dev260045.app551366.Radio155831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // A failed load falls back to rebuilding the playlist from resources.
        expandPlaylist();
      } else if ("net.mivorio.dev260045.app551366.Radio155831.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean unassigned = false;
        if (audioService != null) {
          Playlist servicePlaying = audioService.getPlaylist();
          if (servicePlaying == null || servicePlaying.matches(playlist)) {
            unassigned = true;
          }
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
            getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode playOrder = getPlayOrder();
        Playlist newList = Radio155831_PlaylistManager.getLoadedPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          applyServiceState(playlist);
          refreshPlaylistAdapter();
          if (unassigned) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        stopRefreshSpinner();
      } else if ("net.mivorio.dev260045.app551366.Radio155831.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        return;
      } else if ("net.mivorio.dev260045.app551366.Radio155831.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must be a PlaylistStatus name or valueOf throws; only ERROR_EXPANDING
        // has an effect.
        String message = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
        if (message != null) {
          PlaylistStatus status =
              PlaylistStatus.valueOf(message);
          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshSpinner();
              break;
            }
            case ERROR_SAVING:
            case ERROR_LOADING:
            default: {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * row stored by savePlaybackState. With a service and a playlist present, it then settles
   * pending auto-play: the index from the intent, or track 0 when playFirstOnConnect is set.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter
          (this, this, this, playlist, R.layout.audio_list_row_radio155831));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences pref = getPreferences(MODE_PRIVATE);
    if (pref != null) {
      int index = pref.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    if (playlist == null || audioService == null) {
      return;
    }
    if (autoPlayIndex >= 0) {
      boolean samePlaylist = playlist.matches(audioService.getPlaylist());
      // && binds tighter than ||, so play starts when the service is stopped, or when it is paused
      // on a different playlist; a pause on this playlist is left alone.
      if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
        playTrack(autoPlayIndex);
      }
      autoPlayIndex = -1;
    } else {
      if (!playFirstOnConnect) {
        return;
      }
      boolean samePlaylist = playlist.matches(audioService.getPlaylist());
      if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
        playTrack(0);
      }
    }
    playFirstOnConnect = false;
  }

  /**
   * A named preferences file shared by getPlayOrder, setShuffleMode, setRepeatMode and the
   * playlist receiver, unlike getPreferences, which savePlaybackState uses for the list position.
   */
  private SharedPreferences getAudioPreferences() {
    SharedPreferences prefs =
        getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity",
            MODE_PRIVATE);
    return prefs;
  }

}
