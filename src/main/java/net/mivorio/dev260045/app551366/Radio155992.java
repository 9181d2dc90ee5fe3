/*
 * Android activity for one radio playlist: it lists the tracks, drives a bound audio player
 * service from its buttons, row taps and long-press menus, and mirrors the player's state in a
 * small control bar. The playlist is built straight from resource arrays or, when expandable,
 * comes from a playlist manager service. That service reports load, expand and save results as
 * local broadcasts, and a successful result replaces the activity's playlist and is synced into
 * the player. onStart binds the player and registers three local receivers, and onStop undoes
 * both, so broadcast-driven UI updates and the one-second progress loop run only between those
 * calls. Long-press entries set ringtones after a storage or system-settings permission round
 * trip, share text, manage the download cache, or fetch track metadata in a background task behind
 * a progress dialog and then show it in an info dialog.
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
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu callback for the list adapter. As a result, onClick, onItemClick and
 * onCreateItemContextMenu below receive every button press, row tap and row long-press.
 */
@SuppressWarnings({"Convert2Diamond", "ConstantConditions", "EmptyMethod", "ConstantIfStatement"})
public class Radio155992 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Group ids for long-press menu entries. onCreateItemContextMenu adds each entry with one of
    // these as its group id and the row position as its item id. onContextItemSelected then
    // switches on the group and reads the track index back from getItemId. The track info,
    // ringtone, notification, alarm and share groups are the ones added there; the cache and play
    // groups are handled only when selected.
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_CACHE_ADD = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_CACHE_REMOVE = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;
    // Request code for the system write-settings screen. Its result comes back through
    // onActivityResult, so it is kept apart from the permission request codes 1 to 3 below.
    private static final int REQ_PERMISSION_WRITE_SETTINGS = 50;
    // Each of codes 1 to 3 serves three roles: as the value of pendingRequestType, as the request
    // code for the storage permission dialog, and as a case label in onRequestPermissionsResult.
    // That handler maps 1 and 2 to RingtoneManager types 1 and 2, and maps 3 to the alarm type 4.
    private static final int REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    // Ids for the managed dialogs: 2 is the finished track info dialog and 3 is the indeterminate
    // progress dialog shown while metadata is being fetched.
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Static, so one instance serves every activity instance; isParentReachable hands it this
    // activity to decide whether the parent screen can be reached.
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // In-process broadcast manager. The same instance registers the receivers in onStart and
    // unregisters them in onStop.
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    private View trackInfoView;
    // Texts shown in the track info dialog. applyTrackMetadata fills them, onSaveInstanceState and
    // onCreate carry them across recreation, and onPrepareDialog hides each dialog section whose
    // string is null or empty.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Track whose metadata is being fetched. When non-null, a lookup is running or about to start
    // from onPrepareDialog. It is saved as a parcelable so that a recreated activity can start the
    // lookup again.
    AudioItem pendingTrackItem;
    private CacheSyncTask syncTask;
    // Vertical scroll offset of the info dialog. It is saved only while the dialog shows and reset
    // to 0 for each new result, so fresh content starts at the top.
    int trackInfoScrollY;
    // Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
    // is destroyed, and each result callback clears it.
    TrackInfoTask pendingTask;
    // Player obtained from the binder in onServiceConnected. It is null until then and again after
    // onDestroy, which is why nearly every use checks it first.
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    // Whether the playlist comes from the playlist manager rather than fixed resources. It is
    // restored from saved state and gates both the reload in onRestart and the save in onStop.
    private boolean playlistExpandable;
    // When true, updateAdapter or onServiceConnected start track 0 once both the playlist and the
    // player exist. onCreate always resets it to false.
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // The refresh entry found in onCreateOptionsMenu, or null when the menu has no refresh action
    // or has not been built yet.
    private MenuItem refreshMenuItem;
    // Set when startRefreshAnimation runs before the menu exists, so that onCreateOptionsMenu can
    // start the spinner later. It is also saved across recreation under
    // StartProgressWhenActionReady.
    private boolean refreshAnimating;
    // Whether the options menu keeps its refresh entry; it is set true for expandable playlists.
    private boolean needRefreshAction;
    // True from the moment the info dialog is shown until its OK button or a cancel.
    // onPrepareDialog fills the dialog's views only while this is set.
    boolean showingTrackInfo;
    // The list on screen. Manager results replace it, and when the player holds the same track
    // list, onServiceConnected swaps it for the player's own object.
    private Playlist playlist;
    private ArtworkLoader trackInfoLoader;
    // Looked up lazily and may stay null when the layout has no seek bar, so every use checks it.
    // onStop clears it.
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Uri for which the live stream query is skipped; isNewHtml compares against it. It is saved
    // and restored under the key LastBad7Html, and both sides must use the same key.
    volatile String lastBadHtml;
    // Resource id of the app name used in fallback share text. It stays -1 until onCreate resolves
    // it.
    int shareIconResId = -1;
    // A ringtone request waiting on a permission: the request type 1 to 3 and the row position. A
    // value of -1 in either means nothing is pending, and each way out of the permission flows
    // resets both.
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    // One Toast reused by showToast, so a new message replaces the one on screen instead of
    // queuing behind it.
    private Toast toast = null;
    // Tint for the control icons and texts, set by applyToolbarTheme; accentColor holds the
    // theme's tint derived from it.
    private int colorFilter = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    // serviceBound is true from onServiceConnected until the unbind in onStop. serviceBinding
    // marks a bind request already sent, so onStart and playTrack do not bind twice.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Feature flags for the long-press menu; each entry is added and its action runs only when its
    // flag is true. With these values the ringtone, notification and alarm entries are off and
    // share is on.
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    // Next visibility of the blinking time label; it flips on each blink tick.
    private boolean blinkVisible = false;
    // A Handler made with no looper argument posts to the thread that created it, which for an
    // activity is the main thread. Task callbacks use it to reach the dialogs from there.
    private final Handler handler = new Handler();
    // Display rotation read in onCreate; it stays -1 when no display was returned.
    private int rotation = -1;
    // Track index to auto-play, taken from the launching intent's AutoPlayTrack extra, or -1.
    // Whichever of updateAdapter and onServiceConnected first sees both a playlist and a player
    // consumes it.
    private int autoPlayTrack = -1;
    // Connection to the player service. On connect it redraws the controls, adopts or hands over
    // the playlist, and runs any pending auto-play.
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the service object, so the activity can call the
            // player's methods directly. Commands that start playback still go through
            // startService intents.
            Radio155992.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio155992.this.serviceBound = true;
            Radio155992.this.refreshPlaybackUi();
            // Restarts the paused-state blink, which the audio receiver would otherwise start only
            // on a Paused broadcast.
            if (Radio155992.this.audioService != null && Radio155992.this.isPlayingThisPlaylist()
                    && Radio155992.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio155992.this.startBlinking();
            }
            // When both lists describe the same tracks, the activity switches to the player's own
            // Playlist object, so the rows and the player share one current index and one state.
            // If the player holds a different non-empty list, neither side changes here.
            final Playlist current = Radio155992.this.playlist;
            if (current != null && Radio155992.this.audioService != null) {
                final Playlist p = Radio155992.this.audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // same playlist, so take over the player's copy
                    if (current.isSameList(p)) {
                        Radio155992.this.playlist = p;
                        Radio155992.this.audioService.playerType = 3;
                        Radio155992.this.audioService.setRestoring(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Radio155992.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // no current queue
                    Radio155992.this.audioService.setPlaylist(Radio155992.this.playlist);
                    // An empty or absent player queue takes this activity's playlist instead.
                    Radio155992.this.audioService.playerType = 3;
                    Radio155992.this.audioService.setRestoring(false);
                }
                // Auto-play runs here only when the playlist existed before the bind completed;
                // otherwise updateAdapter runs it once the playlist arrives. An explicit track
                // takes precedence over the pending start at track 0.
                if (Radio155992.this.autoPlayTrack >= 0) {
                    Radio155992.this.playTrack(Radio155992.this.autoPlayTrack);
                    Radio155992.this.autoPlayTrack = -1;
                    Radio155992.this.autoPlayPending = false;
                } else if (Radio155992.this.autoPlayPending) {
                    Radio155992.this.playTrack(0);
                    Radio155992.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Radio155992.this.serviceBound = false;
        }

    };
    // Connection to the cache service. Once it is bound, the context-menu actions and
    // CacheSyncTask call the service directly instead of sending it intents.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            Radio155992.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio155992.this.cacheBound = true;
            Radio155992.this.cacheService.setCurrentFile("audio_cache.dat");
            Radio155992.this.cacheService.loadIfNotMissing("Radio155992_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Radio155992.this.cacheBound = false;
            Radio155992.this.trackInfoLoader = null;
        }

    };
    // Blink tick for the paused state: each run shows or hides the time label and flips
    // blinkVisible for the next run. stopBlinking always leaves the label visible.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (Radio155992.this.timeCurrentView != null) {
                // blinks when paused
                if (Radio155992.this.blinkVisible) {
                    Radio155992.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio155992.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio155992.this.blinkVisible = !Radio155992.this.blinkVisible;
            }
        }

    });
    // Progress loop. Each run reads the player position, updates the seek bar when present and the
    // time text, and reposts itself one second later only while the player is playing, so it ends
    // by itself on pause or stop.
    private Runnable progressTask = new Runnable() {

        @Override
        public final void run() {
            if (Radio155992.this.audioService != null) {
                final SeekBar seekBar = Radio155992.this.seekBar;
                if (seekBar != null) {
                    final int pos = Radio155992.this.audioService.getPosition();
                    // A position of -1 means the player has none, and the text falls back to 0:00.
                    if (pos != -1) {
                        Radio155992.this.seekBar.setProgress(pos);
                        Radio155992.this.setTimeText(TimeFormat.format(pos));
                    } else {
                        Radio155992.this.seekBar.setProgress(pos);
                        Radio155992.this.setTimeText("0:00");
                    }
                    if (Radio155992.this.audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000);
                    }
                } else {
                    // With no seek bar, only the time label is updated, and the next run is posted
                    // through that label.
                    final int pos = Radio155992.this.audioService.getPosition();
                    if (pos != -1) {
                        Radio155992.this.setTimeText(TimeFormat.format(pos));
                    } else {
                        Radio155992.this.setTimeText("0:00");
                    }
                    if (Radio155992.this.audioService.isPlaying()) {
                        Radio155992.this.timeCurrentView.postDelayed(progressTask, 1000);
                    }
                }
            }
        }

    };

    // Builds share text for one track. Example: title Song, artist A, no album, year 1999 gives
    // Song (A, 1999), and a URL item then gets a space and its uri appended. With no title the uri
    // alone is used. The result always goes through the listening_to string, even when the inner
    // text is empty.
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAny = false;
                final String artist = item.artist;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasAny = true;
                    hasArtist = true;
                }
                final String album = item.album;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAny = true;
                    hasAlbum = true;
                }
                final String year = item.year;
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasAny = true;
                    hasYear = true;
                }
                // A comma and a space go only between parts that are present, so artist plus album
                // gives (A, B) and album alone gives (B).
                if (hasAny) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                    }
                    if (hasAlbum) {
                        if (hasArtist) {
                            title += ", ";
                        }
                        title += album;
                    }
                    if (hasYear) {
                        if (hasArtist || hasAlbum) {
                            title += ", ";
                        }
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    // From Android 6.0 (API 23) WRITE_SETTINGS is a special permission the user grants in system
    // settings. Earlier versions grant it at install, so true is returned there.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Asks the playlist manager service to rebuild the list from the four resource arrays and then
    // save it as JSON. The expander goes through the manager's static setter before the intent
    // starts. The refresh spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
    // status stops it.
    private void expandPlaylist() {
        final Intent playlistIntent = new Intent("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio155992_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio155992/" + "radio_playlist_551366_260045_155992";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The stored shuffle mode carries over, but repeat starts OFF here;
        // PlaylistManagerReceiver applies the stored repeat mode when the result arrives.
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio155992_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio155992_track_files);
        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio155992_track_titles);
        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio155992_track_descriptions);
        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio155992_track_types);
        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155992_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistIntent);
        this.startRefreshAnimation();
    }

    // Fixed-name preferences holding PLAYLIST_MODE and REPEAT_MODE. The per-activity
    // getPreferences store holds the list scroll position and the playback state instead.
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", Context.MODE_PRIVATE);
    }

    // Shuffle mode in priority order: the stored preference, then this playlist's mode, then the
    // player's, then SEQUENTIAL. The stored value must be a ShuffleMode constant name, as
    // setPlaylistMode writes it, for valueOf to accept it.
    private Playlist.ShuffleMode getPlaylistMode() {
        final String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    // True only when the player is connected and its list holds the same tracks as this activity's
    // list. Most UI updates, and the whole audio receiver, depend on this check.
    private boolean isPlayingThisPlaylist() {
        if (this.audioService != null && this.playlist != null) {
            if (this.playlist.isSameList(this.audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    // True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
    // non-null uri counts as new.
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    // Asks the cache service for the file's path and checks the disk. It is false without a bound
    // cache service or with a null or empty file name.
    private boolean isCachedFilePresent(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    // One listener serves both buttons, so it must tell them apart by its which value. Dismissing
    // with back or an outside touch goes to cancelListener instead.
    private void showPermissionDialog(final String prompt, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Records the pending request and asks the user to open the system write-settings screen.
    // onActivityResult resumes the ringtone flow if permission is granted there.
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                // The -1 case opens the system screen for this package for a result; any other
                // button drops the pending request.
                switch (which) {
                    case -1: {
                        final Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        writeSettingsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                        Radio155992.this.startActivityForResult(writeSettingsIntent, REQ_PERMISSION_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        Radio155992.this.pendingRequestType = -1;
                        Radio155992.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(final DialogInterface dialog) {
                Radio155992.this.pendingRequestType = -1;
                Radio155992.this.pendingTrackIndex = -1;
            }

        });
    }

    // type is a RingtoneManager type: 1 for ringtone, 2 for notification, 4 for alarm. These are
    // the only values ringtoneTypeName accepts. The checks run in a fixed order so the user gets
    // one toast naming the first obstacle: no mounted external storage, no playlist, a bad index,
    // a live stream, then a ringtone on a device with no phone radio.
    private void setAsRingtone(final int trackIndex, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // An out-of-range index gives null here, which leads to the could-not-get-item
                // toast rather than an exception.
                final AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.get(trackIndex) : null;
                if (item != null) {
                    // Stream audio
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneRadio() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the RingtoneManager type. onStart registers
                        // SetRingtoneReceiver for that service's RINGTONE_SET and ERROR
                        // broadcasts.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Takes a request type 1 to 3, not a RingtoneManager type. With storage permission it sets the
    // tone now and clears the pending values. Without it, the values stay recorded and a
    // permission request goes out, and onRequestPermissionsResult finishes the job.
    private void setRingtoneWithPermission(final int type, final int trackIndex) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = trackIndex;
        final int writeExternalStoragePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        boolean haveWriteExtStorage = false;
        // A checkSelfPermission result of 0 is treated as granted.
        if (writeExternalStoragePermission == 0) {
            haveWriteExtStorage = true;
        }
        if (!haveWriteExtStorage) {
            // When Android reports that an explanation should be shown, usually after an earlier
            // refusal, the app's own dialog comes before the system request; otherwise the system
            // dialog appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case -1: {
                                // pendingRequestType doubles as the request code, so the result
                                // handler knows which tone type to set.
                                ActivityCompat.requestPermissions(Radio155992.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio155992.this.pendingRequestType);
                                break;
                            }
                            default: {
                                Radio155992.this.pendingRequestType = -1;
                                Radio155992.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Radio155992.this.pendingRequestType = -1;
                        Radio155992.this.pendingTrackIndex = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Request types map to RingtoneManager types: 1 to 1, 2 to 2, and 3 to 4 for the
            // alarm.
            switch (type) {
                case 1: {
                    this.setAsRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(trackIndex, 4);
                    break;
                }
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    // Localized name of a RingtoneManager type for error toasts. Only 1, 2 and 4 are accepted, so
    // request type 3 must be mapped to 4 before it reaches here.
    private String ringtoneTypeName(final int type) {
        int resId = 0;
        switch (type) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(resId);
    }

    // The work is posted to handler so the dialog calls run on the activity's thread. The posted
    // code closes the progress dialog, stores the texts, resets the scroll and opens the info
    // dialog, and onPrepareDialog then fills its views.
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    Radio155992.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Radio155992.this.applyTrackMetadata(item, metadata);
                    Radio155992.this.trackInfoScrollY = 0;
                    Radio155992.this.showingTrackInfo = true;
                    Radio155992.this.showDialog(DIALOG_TRACK_INFO);
                    Radio155992.this.isNewHtml(item.uri);
                }

            });
        }
    }

    // With real metadata the title gets the stream's song title after a blank line, for example
    // Station, two line separators, then Song. The stream section lists online or offline status,
    // listeners, peak, maximum and bitrate on five lines. Null or empty metadata gives the plain
    // title and no stream section. Artist, album and year are always cleared, so the dialog hides
    // those sections; the description comes from the item.
    private void applyTrackMetadata(final AudioItem item, final TrackMetadata metadata) {
        String shoutcast;
        // Compared by reference with TrackMetadata.empty(), so only that object counts as empty
        // here.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    // Ends the lookup, as showTrackInfo does first
    void resetTrackInfo() {
        this.pendingTask = null;
        this.pendingTrackItem = null;
    }

    // New dialog content starts at the top; onPrepareDialog fills the views
    void refreshTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    // Hands the loaded playlist to the player, keeping the player's current track selected
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the player's list is not equal to the activity's current one and does not
                // hold the same tracks as the new one, the method returns without touching the
                // player.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // Picks the track to keep selected: the player's own index when it still
                    // points at its current item, otherwise the current item's position in the new
                    // list, found first by object and then by uri. Example: player index -1 while
                    // playing X, with X at position 2 in the new list, makes the new list current
                    // at 2.
                    int which = servicePlaylist.getCurrentIndex();
                    if (which == -1 || !AudioItem.areSame(servicePlaylist.get(which), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            which = newPlaylist.indexOf(item);
                            if (which == -1) {
                                which = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            which = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(which)) {
                        newPlaylist.setCurrentIndex(which);
                    }
                }
                // The new list takes on the player's state, so the rows can show playing or
                // paused.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the player had no list, which hands the new one over directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    // The manager reads the playlist through a static slot, so the slot is set before the SAVE
    // intent starts.
    private void savePlaylist() {
        final Intent playlistIntent = new Intent("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.action.SAVE", null, this, Radio155992_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155992_playlist.json");
        Radio155992_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(playlistIntent);
    }

    // Saves the first fully visible row (0 when none is) as listIndex, which updateAdapter scrolls
    // back to, plus the player state and current track when a playlist exists. commit writes
    // synchronously, so the values are stored before the caller goes on.
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // Applies the shuffle mode to both this playlist and the player's list, then stores its name
    // under PLAYLIST_MODE, which getPlaylistMode reads first. A null or empty message shows no
    // toast.
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        Playlist serviceList = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    // Same pattern for repeat: the player, this playlist, then REPEAT_MODE, which
    // PlaylistManagerReceiver applies to each list it adopts.
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    // Finds the label lazily and caches it. onStop clears the seek bar and title references but
    // not this one.
    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    // Also keeps the text in statusText, which is saved and restored and which the audio receiver
    // compares against the no_track placeholder.
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    // Null or empty text shows nothing.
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

    // Starts a LOAD in the playlist manager with a maximum age in milliseconds. The result comes
    // back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED triggers
    // expandPlaylist.
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent playlistIntent = new Intent("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.action.LOAD", null, this, Radio155992_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155992_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(playlistIntent);
    }

    // Puts a spinner in place of the refresh entry when the menu exists. Before that, it only sets
    // refreshAnimating so that onCreateOptionsMenu starts the spinner later.
    private void startRefreshAnimation() {
        boolean needAnimation = true;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            needAnimation = false;
        }
        this.refreshAnimating = needAnimation;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.refreshAnimating = false;
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    // Acts only when the label exists, and leaves the label visible so a blink never ends on a
    // hidden label.
    private void stopBlinking() {
        if (this.blinkTask != null && this.timeCurrentView != null) {
            this.blinkTask.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Resets the bar and label to zero, finding the seek bar lazily like the other views.
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    // Creates the list adapter once and afterwards only swaps its playlist, scrolls back to the
    // saved listIndex, then handles auto-play. Auto-play starts only when the player is stopped,
    // or paused on a different list, so it never interrupts this list's own playback.
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio155992));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        // Without a playlist or a player, the auto-play values stay set for onServiceConnected to
        // use.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The requested track is used up even when playback was not started.
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                final boolean samePlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            } else {
                return;
            }
            this.autoPlayPending = false;
        }
    }

    // Selects the row, hands this playlist to the player and starts playback at that index through
    // a play intent. Clearing trackTitleView makes refreshPlaybackUi look the label up again and
    // write the new now-playing text, because it sets the title only when that reference is null.
    // If the player is not bound yet, onServiceConnected does the refresh.
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        // When the adapter cannot resolve the position, or there is no player, nothing happens
        // beyond moving the current index.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setRestoring(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    // Redraws the control bar from the player, but only while it plays this playlist. While the
    // player is active it writes the time and the title, and it restarts the progress loop when
    // audio is playing.
    private void refreshPlaybackUi() {
        if (this.audioService != null) {
            if (this.isPlayingThisPlaylist()) {
                if (this.audioService.isActive()) {
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.setTimeText(TimeFormat.format(pos));
                    } else {
                        this.setTimeText("0:00");
                    }
                    final boolean playing = this.audioService.isPlaying();
                    // Callbacks are removed before posting, so repeated refreshes keep a single
                    // one-second loop instead of stacking several.
                    if (playing && this.timeCurrentView != null) {
                        this.timeCurrentView.removeCallbacks(this.progressTask);
                        this.timeCurrentView.postDelayed(this.progressTask, 1000L);
                    }
                } else {
                    this.setTimeText("0:00");
                }
                this.updatePlayControls(this.audioService.isPlaying());
            }
        }
    }

    // Shows pause and hides play only when force is true and the player is on this playlist. Every
    // other case shows play.
    private void updatePlayControls(final boolean force) {
        boolean isPlaying = false;
        if (force && this.isPlayingThisPlaylist()) {
            isPlaying = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // A missing telephony service counts as having a radio; only PHONE_TYPE_NONE means none.
    // Having no radio hides the ringtone entry and makes setAsRingtone refuse ringtones.
    private boolean hasPhoneRadio() {
        final TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio155992_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Only the write-settings screen is handled here. If permission was granted and a request is
    // pending, the ringtone flow resumes; otherwise the pending values are dropped. The superclass
    // always sees the result as well.
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQ_PERMISSION_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Dispatches control bar clicks by view id. Play, pause and stop talk to the player through
    // intents and do nothing while it is unbound. Previous and next drive the player when it is on
    // this list; otherwise they only move this list's cursor and redraw the rows.
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play starts this list from its current index, or 0 without a playlist, and
                    // takes the player over even if it was playing another list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    final int n = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", n);
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // With no player or another list playing, the previous and next buttons only move
                // the highlighted row.
                if (this.isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL turns it on, and any other mode turns it off.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, storing and announcing
                // each step. A playlist with no mode counts as OFF.
                final Playlist.RepeatMode current = (this.playlist != null && this.playlist.repeatMode != null)
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (current) {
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
                    default: {
                        break;
                    }
                }
            }
        }
    }

    // The item id is the row position and the group id is the action, as onCreateItemContextMenu
    // adds them. An id of -1 and unknown groups go to the superclass. Every handled group returns
    // true, even when its guard skipped the action.
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int order = menuItem.getItemId();
        if (order == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_RINGTONE: {
                // Ringtone-type actions first need the write-settings permission on Android 6.0
                // and later, then storage permission, and then setAsRingtone runs its own checks.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, order);
                    } else {
                        this.requestWriteSettingsPermission(REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, order);
                    }
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, order);
                    } else {
                        this.requestWriteSettingsPermission(REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, order);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ALARM: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, order);
                    } else {
                        this.requestWriteSettingsPermission(REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, order);
                    }
                }
                break;
            }
            // Share sends plain text through the system send action; a missing playlist or item
            // shows a toast instead.
            case CONTEXT_MENU_SHARE: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.get(order);
                        if (item != null) {
                            String text = this.buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.shareIconResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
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
                break;
            }
            case CONTEXT_MENU_TRACK_INFO: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.get(order);
                    if (item != null) {
                        item.type.isLiveStream();
                        // pendingTrackItem must be set before showDialog, because the progress
                        // dialog's onPrepareDialog reads it to start the lookup.
                        this.pendingTrackItem = item;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_MENU_CACHE_DOWNLOAD: {
                // Download now and play when done
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.get(order);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes, so an earlier
                        // one with an equal intent and the same code is not returned in its place
                        // with stale extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        // The play intent carries the track index, player type 3, the playlist id,
                        // the manager's action prefix and, when present, the title. It also
                        // carries a second PendingIntent that loads the saved playlist JSON. The
                        // whole intent is wrapped in a PendingIntent that goes to the cache
                        // service with autoplay on.
                        final Intent intent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", order);
                        intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX", Radio155992_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio155992_PlaylistManager.createLoadIntent(this, "Radio155992_playlist.json");
                        intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the request directly; otherwise the DOWNLOAD
                        // action starts the service with the uri and the autoplay intent.
                        if (this.cacheService != null) {
                            this.cacheService.enqueueDownload(item.uri, false, true, playIntent);
                        } else {
                            final Intent downloadIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case CONTEXT_MENU_CACHE_ADD: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.get(order);
                    // Queuing skips live streams and items that are not downloadable. AUTOPLAY
                    // false means the file is only fetched, not played.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.addToQueue(item.uri);
                        } else {
                            final Intent intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", item.uri);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CACHE_CANCEL: {
                // Cancelling needs the bound cache service; without one nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.get(order);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both play entries start the row the same way, through playTrack.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_STREAM: {
                this.playTrack(order);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PAUSE: {
                // Pause and stop act only on the row the player is currently on within this list;
                // other rows are ignored.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrent(order)) {
                    this.audioService.playerType = 3;
                    this.audioService.setRestoring(false);
                    final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrent(order)) {
                    this.audioService.playerType = 3;
                    this.audioService.setRestoring(false);
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_CACHE_REMOVE: {
                if (this.audioService != null && this.playlist != null) {
                    boolean updated = false;
                    // For the playing row the player is stopped first and then its cache entry is
                    // reset with 0; any other row is reset directly. Without a bound cache
                    // service, only the playing row is stopped.
                    if (this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrent(order)) {
                        // Stop the current track before clearing its cache entry
                        this.audioService.playerType = 3;
                        this.audioService.setRestoring(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.updateEntry(this.playlist.getEntry(order), 0);
                        }
                        updated = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.updateEntry(this.playlist.getEntry(order), 0);
                        updated = true;
                    }
                    if (updated) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CACHE_DELETE: {
                // Delete goes straight to the bound cache service, or through the DELETE action
                // when none is bound.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.get(order);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(item.uri);
                        } else {
                            final Intent intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    // Inflates the radio control bar, wires the buttons, sets up the list and restores saved
    // state. It then reads the auto-play extra on a first start and obtains the playlist in one of
    // three ways.
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio155992_activity_title);
        // The control bar is inflated into its stub at runtime, so the button lookups below must
        // come after it; a failed inflate hides the stub.
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        // The layout manager is kept so that savePlaybackState and updateAdapter can read and
        // restore the scroll position.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; the -1 check leaves a value that is already set untouched.
        if (this.shareIconResId == -1) {
            this.shareIconResId = AppInfo.getAppNameResId(this);
        }
        /*
         * Restore state
         */
        boolean retrievedTracks = false;
        // Restoring mirrors onSaveInstanceState key by key. A saved pendingTrackItem means a
        // lookup was interrupted, and the progress dialog's onPrepareDialog starts it again when
        // that dialog is shown.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                retrievedTracks = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        /*
         * Check intent extras
         */
        final Intent intent = this.getIntent();
        // Only a fresh start reads AutoPlayTrack, so a rotation does not restart a track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        /*
         * Retrieve playlist
         */
        if (Radio155992_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio155992_track_types, R.array.Radio155992_track_files);
            }
            if (Radio155992_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else if (this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio155992_track_types, R.array.Radio155992_track_files)) {
            this.needRefreshAction = true;
            // The maximum age is one day, 86,400,000 ms = 24 × 60 × 60 × 1000, unless track info
            // is being shown or fetched, in which case 0 is passed.
            long ms = 0L;
            if (!this.showingTrackInfo && !retrievedTracks) {
                // Load only once a day if not getting or showing track info
                ms = 86400000L;
            }
            this.startPlaylistLoad(ms);
        } else {
            final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.path = "Radio155992/" + "radio_playlist_551366_260045_155992";
            final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Radio155992_track_files, R.array.Radio155992_track_titles, R.array.Radio155992_track_descriptions, R.array.Radio155992_track_types);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = this.getPlaylistMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.id = this.getClass().getName();
            // A list built from resources is ready at once, so updateAdapter shows it and may
            // auto-play.
            this.playlist = resourceExpander.build();
            this.updateAdapter();
        }
        this.setVolumeControlStream(3);
        final LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        final WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take its colors from the toolbar theme until a swatch arrives
        // through onToolbarSwatchReady.
        this.applyToolbarTheme(-1);
    }

    // Builds each managed dialog when first needed. The info dialog keeps its inflated view in
    // trackInfoView for onPrepareDialog, and both OK and cancel clear showingTrackInfo.
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case Radio155992.DIALOG_TRACK_INFO: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Radio155992.this.showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Radio155992.this.showingTrackInfo = false;
                    }

                }).create();
                break;
            }
            case Radio155992.DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so it is built fresh next time. With no task running, the cancel only
                // hides it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Radio155992.this.pendingTask != null) {
                            Radio155992.this.pendingTask.cancel(true);
                            Radio155992.this.pendingTask = null;
                            Radio155992.this.pendingTrackItem = null;
                            Radio155992.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    // Shows share as an action item when shareVisible is set, and keeps refresh only for
    // expandable lists. A refresh started before the menu existed gets its spinner now, from
    // refreshAnimating.
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    // Cancels any lookup and drops the player reference, so callbacks that arrive later find no
    // player.
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    // Items left unhandled fall through to the superclass.
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position first, then asks the manager to rebuild the
                // list.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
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
                // Share prefers the player's now-playing text, skipping the no_track placeholder,
                // plus the uri for URL items. With the player absent or inactive it uses this
                // list's current track.
                String text = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrent());
                }
                // Empty text falls back to listening_to with the app name resolved from
                // shareIconResId.
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.shareIconResId)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so after the change the superclass also
            // receives the item.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Saves the scroll position and playback state each time the activity leaves the foreground.
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    // Runs each time a managed dialog is shown. For the info dialog it fills the views from the
    // trackInfo strings; for the progress dialog it starts the metadata lookup for
    // pendingTrackItem.
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // A show after the user has closed the dialog, or before its view exists, leaves the
            // views as they are.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                String text = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                title.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text only when its string is non-empty, and hides all three otherwise.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(this.trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView album = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(this.trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(this.trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(this.trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(this.trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        // The scroll is posted so it runs after the text is laid out, restoring
                        // the saved offset or the top.
                        scrollview.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollview.scrollTo(0, Radio155992.this.trackInfoScrollY);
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
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams are queried directly unless their uri matches lastBadHtml; in that
                // case the dialog opens at once with empty metadata. Files go to a tag reader:
                // AssetInfoTask for bundled assets and MetadataFetchTask for other uris.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                            @Override
                            public final void onTrackInfo(final TrackMetadata info) {
                                Radio155992.this.pendingTask = null;
                                // A failed lookup (null) drops the item and closes the
                                // progress dialog.
                                if (info != null) {
                                    Radio155992.this.showTrackInfo(item, info);
                                } else {
                                    Radio155992.this.pendingTrackItem = null;
                                    if (Radio155992.this.handler != null) {
                                        Radio155992.this.handler.post(new Runnable() {

                                            @Override
                                            public final void run() {
                                                Radio155992.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }

                                        });
                                    }
                                }
                            }

                        };
                        final StreamInfoTask task = new StreamInfoTask(callback);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    final TrackInfoTask.Listener tagCallback = new TrackInfoTask.Listener() {

                        @Override
                        public final void onTrackInfo(final TrackMetadata info) {
                            Radio155992.this.pendingTask = null;
                            if (info != null) {
                                Radio155992.this.showTrackInfo(item, info);
                            }
                        }

                    };
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(tagCallback);
                        this.pendingTask = task;
                        try {
                            final String uri = item.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset path is folder/uri when the playlist has a non-empty folder,
                            // otherwise the uri alone. Example: folder radio and uri a.mp3 give
                            // radio/a.mp3.
                            final String file = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(file)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        Radio155992.this.showTrackInfo(item, TrackMetadata.empty());
                                    }

                                });
                            }
                        }
                    } else {
                        final MetadataFetchTask task = new MetadataFetchTask(tagCallback);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        Radio155992.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }

                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Codes 1 to 3 finish the ringtone flow with the matching RingtoneManager type when the first
    // result is granted. The pending values are cleared on every path, including codes passed to
    // the superclass.
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    // When the activity comes back from the stopped state, an expandable list is refreshed
    // according to the manager's last status: EXPANDED expands again, SAVED loads with a one-day
    // maximum age, and any other status does nothing.
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio155992_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Writes the keys that onCreate reads back. The dialog scroll offset is captured only while
    // the info dialog shows, and pendingTrackItem is written only when a lookup is pending.
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    // Binds the player and registers the three local receivers. Each null check prevents a second
    // registration, and onStop unregisters and clears them so the next start registers again. The
    // final refresh draws from any player reference kept since the last session.
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bind while one is pending. PLAYER_TYPE 3 is the same
        // value set on audioService.playerType whenever this activity hands over a playlist.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent uiIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this, AudioService.class);
            uiIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
            this.bindService(uiIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Player broadcasts about state, now-playing text, position, track change and errors
            // go to AudioServiceReceiver.
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    // Undoes onStart and stops the timers. It saves an expandable list unless the manager is
    // already saving or expanding, cancels the cache pass, unbinds, unregisters, and stops both
    // the blink and the progress loop.
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio155992_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.stopBlinking();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressTask);
        }
        // Cached view references are dropped so the next start finds them again, and
        // refreshPlaybackUi, seeing a null trackTitleView, rewrites the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    // An accent of -1 leaves the control bar background unchanged; the title color is always
    // passed on to retint the controls.
    @Override
    protected void onToolbarSwatchReady(final int accentColor, final int titleColor) {
        if (accentColor != -1) {
            this.toolbarColor = accentColor;
            final LinearLayout view = (LinearLayout) this.findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(titleColor);
    }

    // Chooses one tint for the control icons and texts: -1 takes the text color of the toolbar
    // theme, and any other value is used as given. accentColor is then the theme's tint for that
    // color when a toolbar theme is set.
    private void applyToolbarTheme(final int accentColor) {
        if (accentColor == -1) {
            // derive the color from the toolbar theme
            final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.colorFilter = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            this.colorFilter = accentColor;
        }
        this.accentColor = this.colorFilter;
        final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.accentColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, theme), this.colorFilter);
        }
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.colorFilter, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.colorFilter, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.colorFilter);
        }
        final TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.colorFilter);
        }
        final ImageView stop = (ImageView) this.findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Builds the long-press menu for one row, with each entry's group id as its action and the row
    // position as its item id. Track info is added only for a real item, and the ringtone entry
    // also needs a phone radio, which setAsRingtone requires as well.
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.get(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneAllowed) {
            if (this.hasPhoneRadio()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (this.notificationAllowed) {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Negative positions are ignored; any other position is played through playTrack.
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    // Yields radio_event.
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Background pass that reconciles this playlist's cache entries with the files on disk and
    // with the player. It returns true when any entry changed, and onPostExecute then redraws the
    // list unless the task was cancelled.
    final class CacheSyncTask extends AsyncTask {

        Radio155992 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object object) {
            final Boolean update = (Boolean) object;
            if (!this.isCancelled() && update && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean update = false;
            // Runs only with a playlist and a bound cache service. isCancelled is checked for
            // every row, so the cancel in onStop ends the loop early.
            if (playlist != null && this.activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean backgroundEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSameList(this.activity.audioService.getPlaylist());
                    final AudioItem current = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.get(i);
                        if (item != null) {
                            final String uri = item.uri;
                            // isPlaying here means the row is the player's current track, not that
                            // audio is running; when the player is on another list, the row is
                            // compared with an empty item.
                            final boolean isPlaying = item.isSameTrack(current);
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A cached flag whose file is gone, or with caching turned off, is
                                // cleared. A DOWNLOADED entry is marked cached if its file exists
                                // and reset to NONE otherwise. Example: cached true with the file
                                // deleted gives setCached false and a redraw.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setCached(uri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Download if needed
                                if (backgroundEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.addToQueue(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isPlaying)) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                            // The player's current row is marked STREAMING or PLAYING while audio
                            // runs, and PAUSED while paused.
                            if (isCurrentPlaylist && isPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the cached-flag reconciliation runs; rows that need no
                    // change skip the update flag by continuing.
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.get(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(update);
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }

    }

    // Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    // Applies player broadcasts to the control bar. Every broadcast is ignored while the player is
    // on another list, so another screen's playback never shows here.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio155992.this.isPlayingThisPlaylist()) {
                // Ignore if not playing this playlist
                return;
            }
            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
                final String sState = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name for valueOf to accept it. After the
                // switch, every state change redraws the rows.
                switch (AudioService.PlaybackState.valueOf(sState)) {
                    // Preparing shows the new title and the pause button and zeroes the progress.
                    case Preparing: {
                        if (Radio155992.this.audioService != null) {
                            Radio155992.this.setTrackTitle(Radio155992.this.audioService.getNowPlayingText());
                        }
                        Radio155992.this.updatePlayControls(true);
                        Radio155992.this.stopBlinking();
                        if (Radio155992.this.seekBar != null) {
                            Radio155992.this.seekBar.setProgress(0);
                        }
                        Radio155992.this.setTimeText("0:00");
                        break;
                    }
                    // Stopped clears the title unless it already shows the no_track placeholder.
                    case Stopped: {
                        Radio155992.this.resetProgress();
                        Radio155992.this.updatePlayControls(false);
                        Radio155992.this.stopBlinking();
                        if (Radio155992.this.statusText != null
                                && !Radio155992.this.statusText.equals(Radio155992.this.getString(R.string.no_track))) {
                            Radio155992.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio155992.this.refreshPlaybackUi();
                        Radio155992.this.updatePlayControls(true);
                        Radio155992.this.stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the blink, which stopBlinking ends
                    // on Playing, Preparing or Stopped.
                    case Paused: {
                        Radio155992.this.updatePlayControls(false);
                        Radio155992.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio155992.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The SEEK_POSITION extra, 0 by default, updates the bar when one exists and always
            // updates the time text.
            if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio155992.this.seekBar != null) {
                    final int pos = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    Radio155992.this.seekBar.setProgress(pos);
                    Radio155992.this.setTimeText(TimeFormat.format(pos));
                    return;
                }
                final int pos = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                Radio155992.this.setTimeText(TimeFormat.format(pos));
                return;
            }
            if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. New text that arrives while the
                // player is stopped is blanked, unless the title already shows the placeholder.
                String text = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Radio155992.this.getString(R.string.no_track);
                } else if (Radio155992.this.audioService != null && Radio155992.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Radio155992.this.statusText != null
                        && !Radio155992.this.statusText.equals(Radio155992.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio155992.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED fails this test and has no effect; only ERROR puts its message in the
            // title.
            if (!"net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
                final String errorText = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    Radio155992.this.setTrackTitle(errorText);
                }
            }
        }

    }

    // Handles playlist manager results. LOADED and EXPANDED both adopt the manager's list with the
    // stored repeat mode and the current shuffle mode, sync it into the player and redraw; LOADED
    // also saves the list again and refreshes the controls. NOT_LOADED falls back to an expand,
    // and an expand error stops the spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean manualPlaylistChange = false;
            if ("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The player gets the new list outright when it has none or holds the same tracks;
                // otherwise only syncServicePlaylist decides what the player receives.
                if (Radio155992.this.audioService != null
                        && (Radio155992.this.audioService.getPlaylist() == null
                        || Radio155992.this.audioService.getPlaylist().isSameList(Radio155992.this.playlist))) {
                    manualPlaylistChange = true;
                }
                // A loaded playlist takes the stored repeat mode and the current shuffle mode.
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(
                        Radio155992.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = Radio155992.this.getPlaylistMode();
                final Playlist savedPlaylist = Radio155992_PlaylistManager.getCurrentPlaylist();
                // An empty manager slot leaves the activity's list and the player unchanged.
                if (savedPlaylist != null) {
                    Radio155992.this.playlist = savedPlaylist;
                    Radio155992.this.playlist.repeatMode = repeat;
                    Radio155992.this.playlist.shuffleMode = shuffleMode;
                    Radio155992.this.syncServicePlaylist(Radio155992.this.playlist);
                    Radio155992.this.updateAdapter();
                    Radio155992.this.savePlaylist();
                    if (manualPlaylistChange) {
                        Radio155992.this.audioService.setPlaylist(Radio155992.this.playlist);
                        Radio155992.this.audioService.playerType = 3;
                    }
                    Radio155992.this.refreshPlaybackUi();
                    // Resumes the blink for a paused player, as onServiceConnected does.
                    if (Radio155992.this.audioService != null && Radio155992.this.isPlayingThisPlaylist()
                            && Radio155992.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio155992.this.startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio155992.this.expandPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio155992.this.audioService != null
                        && (Radio155992.this.audioService.getPlaylist() == null
                        || Radio155992.this.audioService.getPlaylist().isSameList(Radio155992.this.playlist))) {
                    manualPlaylistChange = true;
                }
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(
                        Radio155992.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = Radio155992.this.getPlaylistMode();
                final Playlist savedPlaylist = Radio155992_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    Radio155992.this.playlist = savedPlaylist;
                    Radio155992.this.playlist.repeatMode = repeat;
                    Radio155992.this.playlist.shuffleMode = shuffleMode;
                    Radio155992.this.syncServicePlaylist(Radio155992.this.playlist);
                    Radio155992.this.updateAdapter();
                    if (manualPlaylistChange) {
                        Radio155992.this.audioService.setPlaylist(Radio155992.this.playlist);
                        Radio155992.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no list came back.
                Radio155992.this.stopRefreshAnimation();
                return;
            }
            if (!"net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING has an effect,
                // stopping the spinner that expandPlaylist started.
                final String sStatus = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    final PlaylistStatus ps = PlaylistStatus.valueOf(sStatus);
                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio155992.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

    }

}
