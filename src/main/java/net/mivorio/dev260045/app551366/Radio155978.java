/*
 * Runs a radio-style playlist screen. The track list is built straight from resource arrays, or,
 * when Playlist.isExpandable says those arrays need it, through the Radio155978_PlaylistManager
 * service, which loads, expands and saves a JSON copy and reports back by local broadcast to
 * PlaylistManagerReceiver. The list is shown in a RecyclerView through PlaylistAdapter, whose row
 * clicks and context menus call back into this activity. Playback goes through a bound
 * AudioService: onStart binds and registers the local receivers, onStop saves, unbinds and
 * unregisters them, and audioConnection reconciles the activity's playlist with the one the
 * service already holds. AudioServiceReceiver mirrors the service's state into the buttons, title
 * and elapsed time only while the service plays a playlist matching this one, and context-menu
 * actions open a track info dialog, set ringtones after permission requests, share text or drive
 * the audio cache.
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

/**
 * Acts as the click listener for the play, pause and stop buttons, and as the item click and
 * context menu listener that PlaylistAdapter calls for each row. The activity itself is passed to
 * the adapter in refreshPlaylistView.
 */
public class Radio155978
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Shared by every instance; isParentReachable asks it about the "material" key.
   */
  private static ParentChecker parentChecker = new ParentChecker();
  /**
   * Window color taken from onToolbarSwatchReady and painted behind the music controls; it stays
   * unset until a swatch with a color other than -1 arrives.
   */
  private int toolbarColor;
  /**
   * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
   * "StatusText", restored in onCreate, and compared with the no_track string before the title is
   * cleared on stop.
   */
  private String statusText;
  /**
   * Set when audioConnection connects and cleared only in onDestroy, so it can outlive the unbind
   * in onStop. Most actions check it for null and quietly do nothing without a service.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Set by cacheConnection. When it is null, download and delete actions send intents to
   * AudioCacheService instead of calling it directly.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background cache-state pass; onStop cancels it and drops the reference.
   */
  private Radio155978.CacheSyncTask cacheTask;
  /**
   * Content view of track info dialog 2, inflated in onCreateDialog and reused by onPrepareDialog
   * and onSaveInstanceState to find its child views.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog's scroll view, saved with the instance state and
   * reapplied when the description section is shown; new dialog content resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the dialog 2 content. fetchTrackInfo or the TrackInfoListener in
   * onPrepareDialog fills them, and they survive recreation through the saved instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being looked up; non-null while a lookup is pending. It is saved as
   * "GettingTrackInfo", and a restored value makes onCreate treat the dialog as still active.
   */
  AudioItem trackInfoItem;
  /**
   * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live stream's url by isNewHtml. When they are equal, the stream lookup is
   * skipped and the dialog shows empty metadata.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays need expansion through the playlist manager. Only then does
   * onRestart reload or re-expand and onStop save the playlist.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first track plays once both the service and the playlist are ready;
   * audioConnection and refreshPlaylistView clear it after acting.
   */
  private boolean playOnConnect;
  /**
   * Set while a configuration change retains this instance and reset in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item of the options menu, or null when the menu has none. Its action view
   * is swapped for a ProgressBar while the playlist expands.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start the
   * spinner once refreshMenuItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether onCreateOptionsMenu keeps the refresh item; it is true for expandable playlists.
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 should be visible. The OK button or a cancel clears it, and
   * onPrepareDialog fills the views only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * The activity's playlist. onServiceConnected may replace it with the service's own instance
   * when the two match, so activity, adapter and service then share one object and its current
   * index.
   */
  private Playlist playlist;
  private ArtworkLoader audioBinding;
  /**
   * The cached view references below are looked up on first use. onStop nulls trackTitleView and
   * seekBar so they are found again after a restart.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Resource id of the app name, resolved in onCreate; it feeds the fallback share text when
   * nothing better is known.
   */
  int appId = -1;
  /**
   * Request code waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm sound. It
   * is -1 when nothing is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * -1 when nothing is pending.
   */
  private int pendingItemIndex = -1;
  /**
   * Player type read from PodcastPreferences each time the activity starts.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused for every showToast message, so a new message replaces the text of the same
   * toast rather than creating another.
   */
  private Toast toast = null;
  /**
   * Color applied to the play, pause and stop icons and to the title and time texts by
   * applyToolbarColors.
   */
  private int toolbarThemeColor = -536870913;
  /**
   * Tint derived from toolbarThemeColor through the toolbar theme in applyToolbarColors.
   */
  private int resolvedColor = -536870913;
  /**
   * serviceBound becomes true in onServiceConnected; serviceStarted becomes true as soon as a bind
   * is requested. Together they stop onStart or playTrackAt from binding twice, and onStop resets
   * both.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  /**
   * These flags decide which context-menu entries onCreateItemContextMenu adds and which
   * onContextItemSelected acts on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  /**
   * Blink phase of the elapsed-time label; the blinker runnable flips it on each tick.
   */
  private boolean labelVisible = false;
  /**
   * Created with the activity, so its posted runnables run on the main thread; dialog changes from
   * lookup callbacks go through it.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate.
   */
  private int rotation = -1;
  /**
   * Index from the "AutoPlayTrack" intent extra on fresh creation, or -1. It is played once the
   * service and playlist are both available and then reset to -1.
   */
  private int autoPlayTrack = -1;
  
  /**
   * Builds the share text for an item: the title with album, artist and year in parentheses, then
   * the url, all wrapped in the listening_to string. For title "Song", album "A", no artist, year
   * "1999" and url "u", the text is "Song (A, 1999) u".
   */
  private String describeNowPlaying(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses are added only when at least one of album, artist or year is present; a bare
        // title stays as it is.
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          String name = title + " (";
          if (hasAlbum)
          {
            name = name + album;
            if (hasArtist) {
              name = name + ", " + artist;
            }
            if (hasYear) {
              name = name + ", " + year;
            }
          }
          else if (!hasArtist)
          {
            if (hasYear) {
              name = name + year;
            }
          }
          else
          {
            name = name + artist;
            if (hasYear) {
              name = name + ", " + year;
            }
          }
          title = name + ")";
        }
        // The title is non-empty on this path, so a single space separates it from the url.
        if (item.hasUrl()) {
          text = (title.length() > 0 ? title + " " : title) + item.url;
        } else {
          text = title;
        }
      }
      else
      {
        String url = item.url;
        if ((url != null) && (url.length() > 0)) {
          text = item.url;
        }
      }
    }
    // The result is always wrapped in listening_to, even when the text inside is empty.
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Sets the playlist item at position as ringtone, notification or alarm sound once
   * WRITE_EXTERNAL_STORAGE is granted. Otherwise it asks for that permission first, showing a
   * rationale dialog when the platform says one is due. Request codes 1, 2 and 3 map to
   * RingtoneManager types 1, 2 and 4.
   */
  private void setRingtoneWithPermission(int requestCode, int position)
  {
    // Both values are kept across the permission round trip and read back in
    // onRequestPermissionsResult and onActivityResult.
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = position;
    // A value other than 0 (PERMISSION_GRANTED) means storage access still has to be requested.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // -1 is DialogInterface.BUTTON_POSITIVE. The request reuses pendingRequestCode so
            // onRequestPermissionsResult receives the same code and index.
            case -1: 
              ActivityCompat.requestPermissions(Radio155978.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            // Any other button drops the pending pair, so a later result cannot act on a stale
            // index.
            default: 
              pendingRequestCode = -1;
              pendingItemIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
        return;
      }
      // No rationale is due, so the request goes straight out; onRequestPermissionsResult finishes
      // the job and clears the pending pair.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Permission is already granted, so the type is applied now. Code 3 maps to type 4, the alarm
    // type, matching ringtoneTypeName.
    switch (requestCode)
    {
    case 1: 
      setAsRingtone(position, 1);
      break;
    case 2: 
      setAsRingtone(position, 2);
      break;
    case 3: 
      setAsRingtone(position, 4);
      break;
    default: 
      break;
    }
    // Cleared after acting so onActivityResult cannot repeat the request.
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }
  
  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
   * through as the max age extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent callIntent = new Intent("net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.action.LOAD", null, this, Radio155978_PlaylistManager.class);
    callIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155978_playlist.json");
    callIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(callIntent);
  }
  
  /**
   * Both buttons share one click listener, which tells them apart by its which argument.
   * Dismissing with back or an outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }
  
  /**
   * Shows track info for item from stream metadata: it ends the lookup, then on the handler closes
   * progress dialog 3, fills the dialog fields and opens dialog 2. Null or empty metadata gives
   * just the item title. Otherwise the current song title follows the item title after two line
   * breaks, and the stream section lists status, listeners, peak, maximum and bitrate, one per
   * line.
   */
  void fetchTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    // Queuing on the handler keeps the dialog changes on the main thread, whatever thread delivers
    // the metadata.
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          String shoutcast = "";
          // The comparison with TrackMetadata.empty() is by reference, so only that exact instance
          // counts as empty.
          if ((metadata == null) || (metadata == TrackMetadata.empty()))
          {
            trackInfoTitle = item.title;
          }
          else
          {
            String eol = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = (item.title + eol + eol + metadata.getSongTitle());
            } else {
              trackInfoTitle = item.title;
            }
            // A streamStatus of 0 selects the offline text; any other value selects online.
            shoutcast = getString(metadata.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol + getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          trackInfoShoutcast = shoutcast;
          // Stream metadata has no artist, album or year, so these are blanked and onPrepareDialog
          // hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // Fresh content starts scrolled to the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          
          isNewHtml(item.url);
        }
      });
    }
  }
  
  // Ends the lookup, as fetchTrackInfo does first.
  void clearTrackInfoState()
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
  }
  
  // New dialog content starts at the top; onPrepareDialog fills the views.
  void refreshTrackInfoViews()
  {
    this.trackInfoScrollY = 0;
  }
  
  void prepareTrackInfoDialog()
  {
  }
  
  /**
   * Writes mode into the activity's playlist and into the service's playlist, which may be
   * different objects, then stores it under PLAYLIST_MODE so getPlaylistMode and later playlists
   * pick it up. A toast appears only for a non-empty message; the menu paths pass null.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the stored mode is in place before the next read.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * The service gets the mode through its setter rather than a field. The stored REPEAT_MODE is
   * applied again by PlaylistManagerReceiver whenever a new playlist arrives.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Shows exactly one of play and pause. Pause appears only when playing is true and the service
   * plays this activity's playlist, so playback of another list shows play here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause;
    if ((playing) && (isPlaylistPlaying())) {
      showPause = true;
    } else {
      showPause = false;
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (showPause)
      {
        this.playButton.setVisibility(View.GONE);
      }
      else
      {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * True for a non-null url that differs from lastBadHtml. A null url gives false; when
   * lastBadHtml is null, any non-null url gives true.
   */
  private boolean isNewHtml(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }
  
  /**
   * Needs a connected cache service to map the path to a local file; false when the service is
   * missing or the path is null or empty.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return (this.cacheService != null) && (path != null) && (path.length() > 0) && (new File(this.cacheService.getLocalPath(path)).exists());
  }
  
  /**
   * First step of the ringtone chain on API 23 and later: after OK it opens the system
   * write-settings screen for this package with request code 50. onActivityResult then checks
   * canWriteSettings and continues with setRingtoneWithPermission, which may ask for storage
   * access as a second step.
   */
  private void requestWriteSettingsPermission(int requestCode, int position)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        // -1 is the positive button; any other button or a cancel drops the pending pair.
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
          startActivityForResult(intent, 50);
          return;
        default: 
          pendingRequestCode = -1;
          pendingItemIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    });
  }
  
  /**
   * Null or empty messages are ignored; the single Toast is created lazily and then reused.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist previousPlaylist = this.audioService.getPlaylist();
      if (previousPlaylist != null)
      {
        // The remapping below works out which index the service is playing inside the new
        // playlist.
        Playlist.prepare();
        // When the service still holds the list this activity had, no remapping is needed and the
        // new list is handed over as it is.
        if (!previousPlaylist.isEqualTo(this.playlist))
        {
          // The service plays a list unrelated to the new one, so it is left untouched and keeps
          // playing its own list.
          if (!previousPlaylist.matches(newPlaylist)) {
            return;
          }
          // The stored index is trusted only when it still points at the service's current item.
          // Otherwise the new list is searched by item, then by url. If the track moved from index
          // 2 to 5, indexOf finds 5.
          int currentIndex = previousPlaylist.getCurrentIndex();
          if ((currentIndex == -1) || (!AudioItem.isSameTrack(previousPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }
          // An index that was not found (-1) is not applied, so the new list keeps its own current
          // index.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Copies the service's playback state so list rows read the right state from the new list.
        newPlaylist.playerState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }
  
  /**
   * Checks, in order, that external storage is mounted, a playlist exists, position holds an item,
   * the item is not a live stream, and a ringtone request runs on a device with telephony. It then
   * hands item, folder and type to SetRingtoneService. Each failed check shows a long toast and
   * stops.
   */
  private void setAsRingtone(int position, int ringtoneType)
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      Playlist localPlaylist = this.playlist;
      if (localPlaylist != null)
      {
        AudioItem item = null;
        Playlist currentPlaylist = this.playlist;
        if (currentPlaylist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        }
        if (item != null)
        {
          if (item.streamType.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only the ringtone type (1) needs a phone radio; notification and alarm sounds are
          // allowed without one.
          if ((!hasTelephony()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent callIntent = new Intent(this, SetRingtoneService.class);
          callIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", item);
          callIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          callIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(callIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }
  
  /**
   * Looks the label up once and caches it; layouts without it are skipped silently.
   */
  private void setTimeText(String text)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }
  
  /**
   * A color of -1 means use the toolbar theme's text color. If the theme attribute is missing,
   * toolbarThemeColor keeps its previous value. The resulting color tints the play, pause and stop
   * icons with SRC_IN and colors the title and time texts.
   */
  private void applyToolbarColors(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        this.toolbarThemeColor = color;
      }
    }
    else
    {
      this.toolbarThemeColor = color;
    }
    // resolvedColor starts from the chosen color and is replaced by the theme's tint for it when
    // the toolbar theme exists.
    this.resolvedColor = this.toolbarThemeColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.resolvedColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.toolbarThemeColor);
    }
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.toolbarThemeColor);
    }
    TextView timeLabel = (TextView)findViewById(R.id.time_current);
    if (timeLabel != null) {
      timeLabel.setTextColor(this.toolbarThemeColor);
    }
    ImageView stopIcon = (ImageView)findViewById(R.id.stop);
    if (stopIcon != null) {
      stopIcon.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Records the title in statusText even when the view is missing, so it can be saved and restored
   * later.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }
  
  /**
   * Moves the playlist cursor to position, hands the playlist to the service and sends a play
   * intent with TRACK_INDEX through startService. If the service is not yet bound, the same intent
   * is also used to bind.
   */
  private void playTrackAt(int position)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }
    // The item is read through the adapter; without an adapter or item nothing is sent.
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setPlayOnReady(false);
      
      Intent callIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      callIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", position);
      startService(callIntent);
      
      // Dropping the cached title view makes updateNowPlayingUi, which sets the title only when
      // this is null, write the new track's title.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceStarted = true;
        bindService(callIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateNowPlayingUi();
      }
    }
  }
  
  /**
   * On connect it fetches the service from the binder, refreshes the controls and starts blinking
   * when this list is paused. It then reconciles playlists: a non-empty matching service list
   * replaces the activity's own, so both share one object and the adapter shows it; a missing or
   * empty service list receives the activity's. A different non-empty list is left alone. Pending
   * autoplay runs last.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = ((AudioService)binder.service.get());
      serviceBound = true;
      updateNowPlayingUi();
      if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        if (blinker != null) {
          blinker.start();
        }
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.matches(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setPlayOnReady(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setPlayOnReady(false);
        }
        // autoPlayTrack takes priority over playOnConnect and is reset so a later reconnect does
        // not start it again.
        if (autoPlayTrack >= 0)
        {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          playOnConnect = false;
          return;
        }
        // playOnConnect starts the first track when nothing more specific is pending.
        if (playOnConnect)
        {
          playTrackAt(0);
          playOnConnect = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      // Once connected, the cache service is pointed at its data file names.
      cacheService = ((AudioCacheService)binder.service.get());
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadIfNotMissing("Radio155978_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Losing the cache connection also drops audioBinding.
      cacheBound = false;
      audioBinding = null;
    }
  };
  /**
   * Toggles the elapsed-time label between visible and invisible on each tick, so the time flashes
   * while playback is paused. It is started on the Paused state and stopped on other states and in
   * onStop, where the label is forced visible again.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (timeCurrentView != null)
      {
        if (labelVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        labelVisible = (!labelVisible);
      }
    }
  });
  /**
   * Refreshes the seek bar and elapsed time from the service's position and reschedules itself one
   * second later only while the service is playing, so the loop ends on its own after pause or
   * stop. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int i = audioService.getPosition();
          if (i != -1)
          {
            seekBar.setProgress(i);
            setTimeText(TimeFormat.format(i));
          }
          else
          {
            seekBar.setProgress(i);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Posting through a view runs the next tick on the main thread.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          int i = audioService.getPosition();
          if (i != -1) {
            setTimeText(TimeFormat.format(i));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Maps the RingtoneManager types 1, 2 and 4 to their display names. Any other value throws
   * IllegalArgumentException, so callers must pass one of these three.
   */
  private String ringtoneTypeName(int ringtoneType)
  {
    switch (ringtoneType)
    {
    case 1: 
      return getString(R.string.ringtone);
    case 2: 
      return getString(R.string.notification_sound);
    case 4: 
      return getString(R.string.alarm_sound);
    default: 
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }
  
  /**
   * Gives "radio_event": the lower-cased word "Radio" plus the suffix.
   */
  private static String radioEventName()
  {
    String lowerCase = "Radio".toLowerCase();
    return lowerCase + "_event";
  }
  
  /**
   * Builds a playlist descriptor with the resource path, automatic source, the stored shuffle
   * mode, repeat OFF and this class name as id. It publishes the descriptor through the manager's
   * static setter, then asks the manager to expand the four resource arrays and save the result as
   * JSON. The answer comes back as PLAYLIST_EXPANDED or ERROR, and the refresh spinner started
   * here is stopped there.
   */
  private void expandPlaylist()
  {
    Intent callIntent = new Intent("net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio155978_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio155978/radio_playlist_551366_260045_155978";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Playlist playlist = builder.build();
    
    // The descriptor is handed over before the intent starts, so it is in place when the manager
    // service runs.
    Radio155978_PlaylistManager.setCurrentPlaylist(playlist);
    callIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio155978_track_files);
    callIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio155978_track_titles);
    callIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio155978_track_descriptions);
    callIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio155978_track_types);
    callIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155978_playlist.json");
    callIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(callIntent);
    startRefreshAnimation();
  }
  
  /**
   * Creates the adapter the first time, with this activity as click and context menu listener;
   * later calls only swap in the current playlist. It then restores the list scroll saved by
   * savePlaybackPosition and runs any pending autoplay.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio155978));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // Uses the activity's own preferences, where "listIndex" is saved, defaulting to the top row.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      // A pending track plays only when the service is stopped, or paused on a different list, so
      // a track already playing or paused on this list is not restarted. The pending index is
      // consumed either way.
      if (this.autoPlayTrack >= 0)
      {
        boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameList))) {
          playTrackAt(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        // With no pending request, playOnConnect stays as it is for audioConnection to use.
        if (!this.playOnConnect) {
          return;
        }
        boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameList))) {
          playTrackAt(0);
        }
      }
      this.playOnConnect = false;
    }
  }
  
  private SharedPreferences getPrefs()
  {
    // A shared file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
    // getPreferences(Context.MODE_PRIVATE), which holds the scroll position.
    return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Prefers the stored PLAYLIST_MODE, then the activity's playlist, then the service, and finally
   * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
   * name.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode mode = null;
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    if (savedMode != null) {
      mode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  /**
   * Stores the first fully visible row under "listIndex", using 0 when no row is fully visible,
   * together with the playlist's player state name and current index, in the activity's own
   * preferences. refreshPlaylistView reads "listIndex" back.
   */
  private void savePlaybackPosition()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * True when the activity's playlist matches the one the service holds, whatever the actual
   * playback state is. Most UI updates and AudioServiceReceiver are gated on it.
   */
  private boolean isPlaylistPlaying()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }
  
  /**
   * Settings.System.canWrite exists from API 23; below that the permission is granted at install,
   * so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * "phone" is Context.TELEPHONY_SERVICE. A missing manager counts as telephony present;
   * PHONE_TYPE_NONE (0) means no radio.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  /**
   * With the menu item available, a ProgressBar replaces its icon now; otherwise the request is
   * remembered for onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    boolean startAnimationNow = true;
    if (this.refreshMenuItem != null)
    {
      this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
      startAnimationNow = false;
    }
    this.startProgressWhenReady = startAnimationNow;
  }
  
  /**
   * Restores the refresh icon and drops any remembered spinner request.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      this.refreshMenuItem.setActionView(null);
    }
    this.startProgressWhenReady = false;
  }
  
  /**
   * Acts only while the service plays this list. It sets the title when no title view is cached,
   * shows the position or "0:00" and syncs the buttons.
   */
  private void updateNowPlayingUi()
  {
    if ((this.audioService != null) && (isPlaylistPlaying()))
    {
      if (this.audioService.hasTrack())
      {
        if (this.trackTitleView == null) {
          setTrackTitle(this.audioService.getCurrentTitle());
        }
        int i = this.audioService.getPosition();
        if (i != -1) {
          setTimeText(TimeFormat.format(i));
        } else {
          setTimeText("0:00");
        }
        // Any queued tick is removed first so only one progressUpdater loop runs, then the next
        // one is queued one second ahead.
        if ((this.audioService.isPlaying()) && (this.timeCurrentView != null)) {
          this.timeCurrentView.removeCallbacks(this.progressUpdater);
          this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }
  
  /**
   * Publishes the current playlist through the manager's static setter, then asks the manager to
   * write it to the JSON file; completion arrives as PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    Intent callIntent = new Intent("net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.action.SAVE", null, this, Radio155978_PlaylistManager.class);
    callIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155978_playlist.json");
    Radio155978_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(callIntent);
  }
  
  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row starts
   * playing.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    radioEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * The group id encodes the action and the item id carries the playlist index, which
   * onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification sound, 3
   * alarm sound and 4 share. Invalid indices get no menu entries.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // Track info is offered only for a real item; without one just the generic header is
        // shown.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setAsRingtone.
      if ((this.ringtoneAllowed) && (hasTelephony())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio155978_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  /**
   * Delegates to the shared checker with the "material" key.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * 50 is the code requestWriteSettingsPermission uses. If writing settings is now allowed and
   * both pending values are set, the ringtone chain resumes; if it is still refused, the pending
   * pair is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingItemIndex != -1)) {
          setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Dispatches on the clicked view's id; views other than the ones listed are ignored.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int id = v.getId();
      if (id == R.id.play)
      {
        // Play hands the list to the service and sends a play action for the playlist's current
        // index, or 0 without a playlist. Nothing happens before the service connects.
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          
          Intent callIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
          callIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", trackIndex);
          callIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
          startService(callIntent);
          radioEventName();
          getActivityTitleForAnalytics();
        }
        return;
      }
      if (id == R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        return;
      }
      if (id == R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        return;
      }
      if (id == R.id.prev)
      {
        // When the service plays this list, it moves the track. Otherwise only the local cursor
        // moves and the rows redraw, so the highlighted track changes without any playback.
        if (isPlaylistPlaying())
        {
          startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return;
      }
      if (id == R.id.next)
      {
        if (isPlaylistPlaying())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return;
      }
      // Toggling reads getPlaylistMode, so the stored preference decides the current state.
      if (id == R.id.indicator_shuffle)
      {
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        return;
      }
      if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a playlist
        // it counts as OFF, so the first tap selects ONE_TRACK.
        switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF)
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          return;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          return;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          return;
        default: 
          return;
        }
      }
    }
  }
  
  /**
   * The item id is the playlist index set in onCreateItemContextMenu, and -1 is passed straight to
   * super. Groups that break out of the switch still return true at the end, so they consume the
   * selection even when nothing was done; only unknown groups reach super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index != -1)
    {
      int group = item.getGroupId();
      switch (group)
      {
      // The track info path stores the item and opens progress dialog 3; onPrepareDialog(3) starts
      // the lookup for trackInfoItem.
      case 6: 
      {
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(index);
          if (track != null)
          {
            track.streamType.isLive();
            this.trackInfoItem = track;
            showDialog(3);
          }
        }
        break;
      }
      // When system settings are already writable, the flow goes straight to the storage
      // permission step; otherwise it first asks for write-settings access.
      case 1: 
        if (this.ringtoneAllowed)
        {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
          return true;
        }
        break;
      case 2: 
        if (this.notificationAllowed)
        {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
          return true;
        }
        break;
      case 3: 
        if (this.alarmAllowed)
        {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
          return true;
        }
        break;
      // Share builds its text with describeNowPlaying, falling back to the app name, and hands it
      // to ACTION_SEND as plain text.
      case 4: 
      {
        if (this.shareAllowed)
        {
          Intent sendIntent = null;
          if (this.playlist != null)
          {
            AudioItem track = this.playlist.getItem(index);
            if (track != null)
            {
              String text = describeNowPlaying(track);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
              }
              sendIntent = new Intent("android.intent.action.SEND");
              sendIntent.setType("text/plain");
              sendIntent.putExtra("android.intent.extra.TEXT", text);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null)
          {
            startActivity(sendIntent);
            return true;
          }
        }
        break;
      }
      // Download and play: builds a PLAY intent for AudioService carrying index, player type,
      // playlist id, manager prefix, title and a PendingIntent that reloads the playlist JSON. It
      // wraps that intent in a PendingIntent and hands it to the cache download as the autoplay
      // intent. Live streams and items that are not downloadable are skipped.
      case 11: 
      {
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(index);
          if ((track != null) && (track.isDownloadable()) && (!track.streamType.isLive()))
          {
            // Each PendingIntent gets its own RequestCodes.next() value, so the playlist-load and
            // play PendingIntents are kept apart rather than matched as one.
            int requestCode = RequestCodes.next();
            Playlist localPlaylist = this.playlist;
            String title = track.title;
            Intent callIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this, AudioService.class);
            callIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
            callIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
            if (localPlaylist != null) {
              callIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", localPlaylist.playlistId);
            }
            callIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX", Radio155978_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty())) {
              callIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", title);
            }
            Intent loadIntent = Radio155978_PlaylistManager.createLoadIntent(this, "Radio155978_playlist.json");
            callIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent notificationIntent = PendingIntent.getService(this, requestCode, callIntent, 0);
            if (notificationIntent != null)
            {
              // With the cache service bound, it is called directly; otherwise a DOWNLOAD intent
              // with the same url and autoplay intent goes to AudioCacheService.
              if (this.cacheService != null)
              {
                this.cacheService.enqueueDownload(track.url, false, true, notificationIntent);
              }
              else
              {
                callIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                callIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", track.url);
                callIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                callIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", notificationIntent);
                startService(callIntent);
              }
              radioEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
        }
        break;
      }
      // Download only: the same rules as above, but with autoplay off and no play intent.
      case 12: 
      {
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(index);
          if ((track != null) && (track.isDownloadable()) && (!track.streamType.isLive()))
          {
            if (this.cacheService != null)
            {
              this.cacheService.download(track.url);
            }
            else
            {
              Intent callIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              callIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", track.url);
              callIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
              startService(callIntent);
            }
            return true;
          }
        }
        break;
      }
      // Cancelling a download needs a bound cache service; there is no intent fallback here.
      case 13: 
      {
        if ((this.playlist != null) && (this.cacheService != null))
        {
          AudioItem track = this.playlist.getItem(index);
          if (track != null)
          {
            this.cacheService.cancelDownload(track.url);
            return true;
          }
        }
        break;
      }
      // Groups 14 and 15 both play the selected index.
      case 14: 
      case 15: 
        playTrackAt(index);
        radioEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause and stop act only on the current track of the list the service is playing; any other
      // row falls through and is still consumed.
      case 16: 
        if ((this.audioService != null) && (this.playlist != null) && ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index))))
        {
          this.audioService.playerType = 3;
          this.audioService.setPlayOnReady(false);
          Intent callIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(callIntent);
          return true;
        }
        break;
      case 17: 
        if ((this.audioService != null) && (this.playlist != null) && ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index))))
        {
          this.audioService.playerType = 3;
          this.audioService.setPlayOnReady(false);
          Intent callIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(callIntent);
          return true;
        }
        break;
      // For the track being played, playback stops before its cache size is reset to 0; other
      // tracks only get the reset, and only with a bound cache service. The list redraws
      // afterwards.
      case 18: 
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean refresh = false;
          if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
          {
            this.audioService.playerType = 3;
            this.audioService.setPlayOnReady(false);
            
            this.audioService.stopPlayback();
            if (this.cacheService != null) {
              this.cacheService.setCacheSize(this.playlist.getUri(index), 0);
            }
            refresh = true;
          }
          else if (this.cacheService != null)
          {
            this.cacheService.setCacheSize(this.playlist.getUri(index), 0);
            refresh = true;
          }
          if (refresh)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      // Deletes the cached copy through the bound service, or through a DELETE intent when it is
      // not bound.
      case 19: 
      {
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(index);
          if (track != null)
          {
            if (this.cacheService != null)
            {
              this.cacheService.deleteCached(track.url);
            }
            else
            {
              Intent callIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              callIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", track.url);
              startService(callIntent);
            }
            return true;
          }
        }
        break;
      }
      default: 
        return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
  
  /**
   * Sets up the controls, list and playlist. Saved state restores the track info dialog and
   * refresh flags, and the launch intent may request a track to autoplay. The playlist is then
   * either requested from the manager, built directly from resources, or awaited from a manager
   * operation already running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Needed before onStart, which registers the receivers with this manager.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio155978_activity_title);
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null)
    {
      musicControls.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
      musicControls.setInflatedId(-1);
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    // The recycler view is expected in the layout; later code uses it without null checks.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appId == -1) {
      this.appId = AppInfo.getAppNameResId(this);
    }
    boolean restoreTrackInfo = false;
    if (savedInstanceState != null)
    {
      // A restored lookup item also counts as showing track info, so the playlist load below skips
      // the cached copy.
      restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoreTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (trackInfoItem != null) {
        restoreTrackInfo = true;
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
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // The autoplay extra is read only on fresh creation, so a rotation does not start the track
    // again.
    Intent intent = getIntent();
    if ((intent != null) && (savedInstanceState == null))
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.playOnConnect = false;
    // When the manager is not busy: expandable lists are loaded from JSON, while others are built
    // from the resource arrays and shown at once. When it is busy, the result arrives by
    // broadcast, and only a running expansion gets the spinner.
    if (!Radio155978_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio155978_track_types, R.array.Radio155978_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        // 86400000 ms is one day (24 × 60 × 60 × 1000), allowed when no track info dialog is
        // showing or being restored; in either of those cases the max age is 0.
        loadPlaylist(!this.showingTrackInfo ? !restoreTrackInfo ? 86400000L : 0L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio155978/radio_playlist_551366_260045_155978";
        Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Radio155978_track_files, R.array.Radio155978_track_titles, R.array.Radio155978_track_descriptions, R.array.Radio155978_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getPlaylistMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.id = getClass().getName();
        this.playlist = trackBuilder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio155978_track_types, R.array.Radio155978_track_files);
        this.refreshNeeded = this.playlistExpandable;
      }
      if (Radio155978_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
    // screen.
    setVolumeControlStream(3);
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    
    AdManager.loadAd(this, adLayout);
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    // -1 selects the toolbar theme's text color for the controls.
    applyToolbarColors(-1);
  }
  
  /**
   * Managed dialogs: 2 is the track info alert, whose inflated view is kept in trackInfoView for
   * onPrepareDialog, and 3 is the indeterminate progress shown during a lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // Both OK and cancel end the dialog's showing state, so it is not restored after
          // recreation.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress aborts the running lookup. removeDialog discards the cached
          // instance, so the next showDialog(3) creates and prepares a fresh one.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      return progress;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar; when sharing is disabled,
    // the item is removed.
    if (this.shareMenuEnabled)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(2);
        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(2);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept and remembered only for expandable playlists, and a spinner
    // requested earlier starts now.
    if (this.refreshNeeded)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    // Reloads the ad into the same content layout used in onCreate.
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    
    AdManager.loadAd(this, adLayout);
  }
  
  @Override
  protected void onDestroy()
  {
    // Cancels a pending lookup and drops the service reference; unbinding itself happens in
    // onStop.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  /**
   * Items that leave consume false are also passed to super; the shuffle choices do this even
   * after setting the mode.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean consume = true;
    switch (item.getItemId())
    {
    default: 
      consume = false;
      break;
    case R.id.refresh: 
      // Refresh stores the list position before asking the manager to expand again.
      savePlaybackPosition();
      expandPlaylist();
      radioEventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      consume = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      consume = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null) {
        // Repeat choices need a playlist; without one they are passed on unhandled.
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        consume = false;
      }
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        consume = false;
      }
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        consume = false;
      }
      break;
    case R.id.share: 
      String text = "";
      // The share text prefers the service's current title, skipping the no_track placeholder,
      // followed by the current item's url. For title "News" and url "u" it is
      // listening_to("News") plus " u". Without a playing service it describes the playlist's
      // current item, and as a last resort it names the app.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String title = this.audioService.getCurrentTitle();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, title);
        }
        AudioItem audioItem = this.audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.hasUrl()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + audioItem.url;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = describeNowPlaying(this.playlist.getCurrentItem());
      }
      if (text.length() == 0) {
        text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
      }
      Intent sendIntent = new Intent("android.intent.action.SEND");
      
      sendIntent.setType("text/plain");
      sendIntent.putExtra("android.intent.extra.TEXT", text);
      startActivity(sendIntent);
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    }
    if (!consume)
    {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the list position each time the screen leaves the foreground.
    savePlaybackPosition();
    this.retainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // For dialog 2 it fills the title, then shows or hides the artist, album, year, stream and
    // description sections from the saved strings. For dialog 3 it starts the lookup that will
    // eventually replace the progress with dialog 2.
    if (id == 2) {
      // Each section below is shown only when its text is non-empty. Empty sections are GONE, so
      // they take no space.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or missing title falls back to the track_has_no_title string.
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View headerLabel = this.trackInfoView.findViewById(R.id.artist_heading);
        View divider = this.trackInfoView.findViewById(R.id.artist_line);
        TextView infoText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (headerLabel != null) {
            headerLabel.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (infoText != null)
          {
            infoText.setText(this.trackInfoArtist);
            infoText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headerLabel != null) {
            headerLabel.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        }
        headerLabel = this.trackInfoView.findViewById(R.id.album_heading);
        divider = this.trackInfoView.findViewById(R.id.album_line);
        infoText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (headerLabel != null) {
            headerLabel.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (infoText != null)
          {
            infoText.setText(this.trackInfoAlbum);
            infoText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headerLabel != null) {
            headerLabel.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        }
        headerLabel = this.trackInfoView.findViewById(R.id.year_heading);
        divider = this.trackInfoView.findViewById(R.id.year_line);
        infoText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (headerLabel != null) {
            headerLabel.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (infoText != null)
          {
            infoText.setText(this.trackInfoYear);
            infoText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headerLabel != null) {
            headerLabel.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        }
        headerLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
        infoText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (headerLabel != null) {
            headerLabel.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (infoText != null)
          {
            infoText.setText(this.trackInfoShoutcast);
            infoText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headerLabel != null) {
            headerLabel.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        }
        headerLabel = this.trackInfoView.findViewById(R.id.description_heading);
        divider = this.trackInfoView.findViewById(R.id.description_line);
        infoText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (headerLabel != null) {
            headerLabel.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (infoText != null)
          {
            infoText.setText(this.trackInfoDescription);
            infoText.setVisibility(View.VISIBLE);
            // Only the description section restores the saved scroll offset. The scroll is posted
            // so it runs after the current pass, once the text is in place.
            final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              scroll.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (headerLabel != null) {
            headerLabel.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        if (item.streamType.isLive())
        {
          if (isNewHtml(item.url))
          {
            this.trackInfoItem = item;
            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
            {
              
              @Override
              public final void onTrackInfo(TrackMetadata metadata)
              {
                fetchTrackInfo(item, metadata);
              }
            };
            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.url });
            return;
          }
          // The url equals lastBadHtml, so no stream request is made and the dialog opens with
          // title only.
          fetchTrackInfo(item, TrackMetadata.empty());
          return;
        }
        this.trackInfoItem = item;
        // onTrackInfo fills artist, album and year from file tags, using blanks for missing tags
        // and the item title when the tag has none. onMetadataAvailable goes the stream-metadata
        // route instead.
        final TrackInfoListener listener = new TrackInfoListener()
        {
          @Override
          public final void onTrackInfo(TrackInfo metadata)
          {
            removeDialog(3);
            trackInfoTitle = (metadata.title != null ? metadata.title : item.title);
            trackInfoArtist = (metadata.artist != null ? metadata.artist : "");
            trackInfoAlbum = (metadata.album != null ? metadata.album : "");
            trackInfoYear = (metadata.year != null ? metadata.year : "");
            trackInfoDescription = item.description;
            trackInfoShoutcast = "";
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
          
          public final void onMetadataAvailable(AudioItem audioItem, TrackMetadata metadata)
          {
            fetchTrackInfo(audioItem, metadata);
          }
        };
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.trackInfoTask = assetTask;
          try
          {
            String fileName = item.url;
            // Assets are opened relative to the playlist folder when it is set. For example,
            // folder "audio" and url "a.mp3" give "audio/a.mp3".
            String prefix = this.playlist != null ? this.playlist.folder : null;
            if ((prefix != null) && (!"".equals(prefix))) {
              fileName = prefix + "/" + fileName;
            }
            // The file descriptor is opened here on the calling thread and handed to the task.
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
          }
          catch (IOException e)
          {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  showingTrackInfo = false;
                }
              });
            }
          }
          return;
        }
        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
        this.trackInfoTask = fetchTask;
        fetchTask.execute(new String[] { item.url });
        return;
      }
      // No item to look up, such as after a restore without one, so the progress dialog is simply
      // removed.
      if (this.handler != null)
      {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    boolean prepared = super.onPrepareOptionsMenu(menu);
    return prepared;
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 are the ones setRingtoneWithPermission issues. pendingItemIndex holds the
    // playlist index saved there.
    switch (requestCode)
    {
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    case 1: 
      // An empty results array counts as refused; 0 is PERMISSION_GRANTED. Code 3 maps to type 4,
      // the alarm type.
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsRingtone(this.pendingItemIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsRingtone(this.pendingItemIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsRingtone(this.pendingItemIndex, 4);
      }
      break;
    }
    // The pending pair is cleared for every request code, including ones handed to super.
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    // Only expandable playlists are refreshed here. EXPANDED status expands again, SAVED reloads
    // the JSON with a one-day max age, and other statuses leave the list as it is.
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Radio155978_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that this instance is retained across the configuration change; onPause resets the
    // flag.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves the lookup item, dialog content and refresh flags under the keys onCreate reads back, so
   * both spellings must stay identical.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while dialog 2 is showing; otherwise no
    // key is written and onCreate restores 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scroll = this.trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null)
      {
        this.trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds the audio service once per start, registers the three local receivers and refreshes the
   * controls. The refresh does nothing until the service connects.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // Skipped while a bind is active or already requested; onStop resets both flags so the next
    // start binds again.
    if ((!this.serviceBound) && (!this.serviceStarted))
    {
      this.serviceStarted = true;
      // The START action carries the player type extra for the service.
      Intent callIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this, AudioService.class);
      callIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
      // Binding creates the service when it is not running.
      bindService(callIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when absent; onStop unregisters it and nulls the field, so
    // repeated starts do not register twice. LocalBroadcastManager delivers only broadcasts sent
    // within this process.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    updateNowPlayingUi();
  }
  
  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache pass,
   * unbinds, unregisters every receiver, stops blinking and the progress loop, drops cached views
   * and stops the spinner. audioService keeps its reference until onDestroy.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Radio155978_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceStarted = false;
    }
    if (this.audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    if ((this.blinker != null) && (this.timeCurrentView != null))
    {
      this.blinker.stop();
      // The label is forced visible so it is not left hidden by a blink phase.
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.removeCallbacks(this.progressUpdater);
    }
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }
  
  /**
   * A windowColor of -1 leaves the controls' background alone. The toolbar color goes to
   * applyToolbarColors, where -1 again means the theme's color.
   */
  @Override
  protected void onToolbarSwatchReady(int windowColor, int toolbarColor)
  {
    if (windowColor != -1)
    {
      this.toolbarColor = windowColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(toolbarColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Receives SetRingtoneService results registered in onStart; neither RINGTONE_SET nor ERROR
   * changes anything on screen.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      if ("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action)) {}
    }
  }
  
  /**
   * Handles playlist manager broadcasts. LOADED and EXPANDED adopt the manager's playlist with the
   * stored modes and pass it to the service and the list; NOT_LOADED falls back to expanding from
   * resources; only ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist is replaced, against the old list. A service with no
        // playlist counts as using this one.
        boolean serviceUsesPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
        
        // REPEAT_MODE defaults to OFF; valueOf throws IllegalArgumentException on a stored name
        // that is not a RepeatMode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist result = Radio155978_PlaylistManager.getCurrentPlaylist();
        if (result != null)
        {
          // The new list gets the stored repeat mode and the shuffle mode from getPlaylistMode.
          playlist = result;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // The loaded list is written back at once; the expanded path relies on the save
          // requested with the expand intent.
          savePlaylist();
          if (serviceUsesPlaylist)
          {
            audioService.setPlaylist(playlist);
            
            audioService.playerType = 3;
          }
          updateNowPlayingUi();
          // A paused track of this list starts the time label blinking again.
          if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && 
            (blinker != null)) {
            blinker.start();
          }
        }
        return;
      }
      if ("net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean serviceUsesPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
        
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist result = Radio155978_PlaylistManager.getCurrentPlaylist();
        if (result != null)
        {
          playlist = result;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (serviceUsesPlaylist)
          {
            audioService.setPlaylist(playlist);
            
            audioService.playerType = 3;
          }
        }
        // The spinner stops even when the manager returned no playlist.
        stopRefreshAnimation();
        return;
      }
      if ("net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      }
      if ("net.mivorio.dev260045.app551366.Radio155978.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusData = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
        if (statusData != null)
        {
          // The STATUS extra must name a PlaylistStatus constant; valueOf throws otherwise.
          PlaylistStatus status = PlaylistStatus.valueOf(statusData);
          switch (status)
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            stopRefreshAnimation();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  /**
   * Mirrors AudioService broadcasts into the controls, and ignores every broadcast while the
   * service plays a different list, so playback elsewhere does not change this screen.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlaylistPlaying()) {
        return;
      }
      if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
        
        // The STATE extra must name a PlaybackState constant; valueOf throws otherwise. Preparing
        // and Playing show pause and stop blinking, Stopped resets the time and shows play, and
        // Paused shows play and blinks.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getCurrentTitle());
          }
          updatePlayPauseButtons(true);
          if ((blinker != null) && (timeCurrentView != null))
          {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          break;
        case Stopped: 
          if (seekBar == null) {
            // The seek bar is looked up only on the Stopped state; other paths work without it.
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          updatePlayPauseButtons(false);
          if ((blinker != null) && (timeCurrentView != null))
          {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          // The title is cleared on stop unless it already shows the no_track placeholder.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          updateNowPlayingUi();
          updatePlayPauseButtons(true);
          if ((blinker != null) && (timeCurrentView != null))
          {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          if (blinker != null) {
            blinker.start();
          }
          break;
        default: 
          break;
        }
        // Each state change redraws the rows so the current track's state icon follows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null)
        {
          // The position extra defaults to 0 when missing.
          int seek = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seek);
          setTimeText(TimeFormat.format(seek));
        }
        else
        {
          int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormat.format(position));
        }
      }
      else
      {
        String nowPlaying;
        if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
          // An empty text shows the no_track placeholder. A stopped service that still shows some
          // other title has it cleared to "" instead.
          if ((nowPlaying == null) || (nowPlaying.length() == 0))
          {
            nowPlaying = getString(R.string.no_track);
          }
          else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            nowPlaying = "";
          }
          setTrackTitle(nowPlaying);
        }
        else if ((!"net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)) && ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)))
        {
          // Error broadcasts show their message in the title line; TRACK_CHANGED changes nothing
          // here.
          String message = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }
  
  // Brings the cache states of the playlist items in line with the files on disk and the player.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * The activity whose playlist, services and list view are read; doInBackground reads these
     * fields off the main thread.
     */
    Radio155978 activity;
    
    CacheSyncTask() {}
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if ((playlist != null) && (activity.cacheService != null))
      {
        boolean cacheAvailable = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
          
          // When this list is not the one playing, the empty item stands in, and playingThis also
          // guards the playback update below.
          AudioItem audioItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // Cancellation is checked before each item, so the cancel in onStop ends the pass early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              
              boolean isCurrentItem = item.isSameAs(audioItem);
              if (activity.cacheService.isLoaded(url))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.keepCached)
                {
                  if (!((cacheAvailable) && (activity.isCachedFileAvailable(cacheItem.localPath))))
                  {
                    activity.cacheService.setFlag(url, false);
                    
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cacheAvailable) && (activity.isCachedFileAvailable(cacheItem.localPath))) {
                    activity.cacheService.setFlag(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Auto download starts only downloadable, non-live items.
                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.streamType.isLive())) {
                    activity.cacheService.download(item.url);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!playingThis) || (!isCurrentItem)))
                {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  
                  changed = true;
                }
              }
              // The item the service is on gets STREAMING or PLAYING while it plays, or PAUSED;
              // any other state leaves its cache state unchanged.
              if ((playingThis) && (isCurrentItem))
              {
                CacheItem.CacheState playState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    playState = CacheItem.CacheState.STREAMING;
                  } else {
                    playState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  playState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setStatus(url, playState);
                changed = true;
              }
            }
          }
        }
        else
        {
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              if (activity.cacheService.isLoaded(url))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.keepCached)
                {
                  if ((cacheAvailable) && (activity.isCachedFileAvailable(cacheItem.localPath))) {
                    continue;
                  }
                  activity.cacheService.setFlag(url, false);
                }
                else
                {
                  // Without the audio service, items that are neither flagged nor DOWNLOADED are
                  // skipped and do not count as changes.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheAvailable) && (activity.isCachedFileAvailable(cacheItem.localPath))) {
                    activity.cacheService.setFlag(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService cache = activity.cacheService;
      }
      // Reports whether any cache state was touched, so onPostExecute can skip a needless redraw.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      // The list redraws only for a finished, uncancelled pass that changed something.
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
