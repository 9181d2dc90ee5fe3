/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives a
 * bound AudioService by sending it start-service intents that carry actions and track indexes. The
 * playlist comes either straight from resource arrays or from the Radio155852_PlaylistManager
 * service. That service loads, expands and saves it in the background and reports back by local
 * broadcast. onStart binds the audio service and registers three broadcast receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so most UI updates run between those two
 * calls. The playlist field, the audioService reference, cached views and the track-info strings
 * are shared across callbacks, and the track-info and refresh state is carried through instance
 * state. Row context menus encode the action as the group id and the track index as the item id;
 * onContextItemSelected turns them into track-info dialogs, sharing, set-as-sound flows with
 * permission checks, or cache downloads and deletions.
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
 * Implements the click listener for the control buttons and the adapter's row click and
 * context-menu callbacks, so taps and long-presses on rows come back here and act on the same
 * playlist object that the adapter and the service hold.
 */
public class Radio155852 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    /**
     * MEDIA PLAYBACK
     */
    private static final String PLAYLIST_FILE = "Radio155852_playlist.json";
    /**
     * Key for the track index on play intents sent to the audio service; the play button,
     * playTrack and the play-from-cache context action all set it.
     */
    private static final String TRACK_INDEX_EXTRA =
            "net.mivorio.dev260045.app551366.extra.TRACK_INDEX";
    /**
     * Assigned to audioService.playerType and sent as the PLAYER_TYPE extra each time this
     * activity hands its playlist to the service.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * DIALOGS AND REQUEST CODES
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Id of the managed progress dialog; showing it makes onPrepareDialog start the metadata
     * lookup for pendingTrackItem, and the result later replaces it with the track info dialog (id
     * 2).
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * set-as-sound request that was waiting for that permission.
     */
    private static final int SYSTEM_SETTINGS_REQUEST_CODE = 50;
    /**
     * These three codes serve both as the ringtoneType stored while a request is pending and as
     * runtime permission request codes, and setAsSound and onRequestPermissionsResult map each one
     * to a RingtoneManager type (1 ringtone, 2 notification, 3 alarm).
     */
    private static final int SET_RINGTONE_PERMISSIONS_CODE = 1;
    private static final int SET_NOTIFICATION_PERMISSIONS_CODE = 2;
    private static final int SET_ALARM_PERMISSIONS_CODE = 3;

    private static boolean defaultFlag = true;

    /**
     * CHECK FOR PARENT ACTIVITY
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * OPTIONS MENU AND RELATED
     */
    private boolean refreshSpinnerOn;
    /**
     * refreshSpinnerOn means a spinner was requested before the refresh menu item existed;
     * refreshMenuItem is non-null only while the built menu still holds the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only for expandable playlists; onCreateOptionsMenu drops the refresh item when it is
     * false, and its value is kept across recreation.
     */
    private boolean refreshNeeded;

    /**
     * PERMISSION REQUEST TYPE AND TRACK INDEX USED WHEN CHECKING PERMISSIONS FOR
     * CONTEXT MENU SET RINGTONE, NOTIFICATION AND ALARM COMMANDS
     */
    private int ringtoneType = -1;
    /**
     * Both fields hold -1 when nothing is pending; they are set before a permission step and put
     * back to -1 after every outcome of that step.
     */
    private int pendingRingtoneTrackIndex = -1;

    /**
     * PLAYLIST SUPPORT
     */
    private boolean playlistExpandable;
    /**
     * The activity's playlist; it can be replaced by the service's own instance when the ids match
     * on connect, or by the instance the playlist manager delivers after a load or expansion.
     */
    private Playlist playlist;
    /**
     * When true, track 0 starts once both the playlist and the service are available; onCreate
     * sets it false, so it only changes through other code.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * UI SUPPORT
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background colour for the music controls, taken from onToolbarSwatchReady whenever the
     * swatch colour is not -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; it is saved and restored with instance state, and the
     * receiver compares it with R.string.no_track to decide whether to blank the title when
     * playback stops.
     */
    private String statusText;
    /**
     * Rotation of the default display, read once in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * PLAYBACK SERVICE CONNECTION
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBinding is set before
     * bindService so that onStart does not bind a second time while the first bind is still
     * pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * TRACK INFO
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view; saved while the dialog shows, put back
     * after layout in onPrepareDialog, and reset to 0 each time new info is displayed.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by setTrackInfo, read by onPrepareDialog to fill the dialog, and
     * saved in instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set from the context menu, cleared when a task reports
     * or is cancelled, and saved as a parcelable so onCreate knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Kept so the progress dialog's cancel listener and onDestroy can cancel the running lookup.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned TrackMetadata.empty(); isNewHtml compares
     * against it so that stream is shown with empty metadata instead of being looked up again.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onCreate uses the saved value to pick the playlist's maximum age.
     */
    boolean showingTrackInfo;

    /**
     * THEME SUPPORT
     */
    private int themeColor = -536870913;
    /**
     * themeColor and toolbarTextColor start at the same fixed value until applyToolbarColor sets
     * them from the toolbar theme or from a swatch.
     */
    private int toolbarTextColor = -536870913;

    /**
     * SHARE SUPPORT
     */
    int appLogoIndex = -1;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it and the share
     * actions pass it to AppInfo.getAppName for their fallback text.
     */
    private boolean shareMenuVisible = true;

    /**
     * CONTEXT MENU CONFIGURATION
     */
    private boolean ringtoneMenuEnabled = false;
    /**
     * With these starting values the context menu offers only track info and share;
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so each new message replaces the previous text.
     */
    private Toast toast = null;

    /**
     * CACHE SUPPORT
     */
    private AudioCacheService cacheService;
    /**
     * cacheTask is cancelled in onStop; pendingLoader is dropped when the cache service
     * disconnects.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private ArtworkLoader pendingLoader;

    /**
     * RECEIVE BROADCASTS FROM AUDIO SERVICE
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, from onStart
     * until onStop, which is how onStart avoids registering one twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the visibility that the next blink tick applies to the current time text.
     */
    private boolean blinkVisible = false;

    /**
     * THE HANDLER ASSOCIATED WITH THE MAIN THREAD
     */
    private final Handler handler = new Handler();

    /**
     * AUTOPLAY
     */
    private int autoPlayTrack = -1;

    /**
     * PLAYBACK SERVICE CONNECTION
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Unwraps the service from the binder's weak-style serviceRef, refreshes the controls,
        // then reconciles playlists: a service with no tracks receives ours, and a service holding
        // a playlist with the same id has its instance adopted, so both sides share one object. A
        // service playing another playlist is left alone. Any pending autoplay runs last, once a
        // service is available.
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder ib) {
            // get() can yield null, which is why every later use in this method is guarded by a
            // null check.
            audioService = (AudioService) ((ServiceBinder) ib).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused session of this playlist blinks the time display immediately, without
                // waiting for a state broadcast.
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // Both a null and a zero-length service playlist count as empty.
                if (audioPlaylist == null
                        || audioPlaylist.size() == 0) {
                    /**
                     * Service doesn't yet have a playlist. Give it ours.
                     */
                    audioService.setPlaylist(playlist);
                    // Autostart is turned off on hand-over so the service waits for an explicit
                    // play intent.
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                } else {
                    // When the ids differ nothing is handed over, and the service keeps playing
                    // its other playlist.
                    if (playlist.hasSameId(audioPlaylist)) {
                        /**
                         * Service already has our playlist.
                         */
                        playlist = audioPlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // An explicit AutoPlayTrack extra wins over autoPlayPending, and both are cleared
                // so playback starts only once; for example, launching with AutoPlayTrack 2 plays
                // track 2 on connect and puts the field back to -1.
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
        public final void onServiceDisconnected(ComponentName cn) {
            // Only the flag is cleared; audioService keeps its last reference, so code that checks
            // it for null still reaches the old service object.
            serviceBound = false;
        }
    };

    /**
     * CACHE SERVICE CONNECTION
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Right after connecting, the service is given the shared cache file name and this
            // activity's own cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Radio155852_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // A pending artwork loader is dropped along with the connection.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * BLINK THE CURRENT TIME WHEN PAUSED
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current time text between visible and invisible, which makes a
        // paused position blink; nothing happens before the time view has been looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * UPDATE THE PROGRESS BAR AND CURRENT TIME WHILE PLAYING
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, shows it, and reposts itself after 1000 ms while the service
        // is still playing; once playback stops the chain ends until updatePlaybackUi posts it
        // again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the text then shows 0:00
                    // while the bar receives the raw value.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Returning here keeps the runnable from being posted twice in one tick.
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // currentTimeView.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(formatTime(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receiver for broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service holds this playlist, so a session of
         * another playlist cannot change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String position = null;
            // The STATE extra must hold the name of a PlaybackState constant, because valueOf maps
            // the string straight to the enum.
            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
                position = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(position)) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops any blink and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it currently shows the no_track
                        // message, so that message stays visible.
                        if (statusText != null
                                && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time display until another state
                    // arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                /**
                 * Update the recycler view adapter.
                 */
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is absent, and both branches
                // format it through TimeFormat.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "net.mivorio.dev260045.app551366.extra.SEEK_POSITION",
                            0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "net.mivorio.dev260045.app551366.extra.SEEK_POSITION",
                            0);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or absent text becomes no_track; non-empty text arriving while the
                // service is stopped is blanked unless no_track is showing. For example, with
                // statusText "" and a stopped service, "Song" is shown as "".
                position = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
                if (position == null
                        || position.length() == 0) {
                    position = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(
                            getString(R.string.no_track))) {
                        position = "";
                    }
                }
                setTrackTitle(position);
            } else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update when the track changes.
            } else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String message = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // broadcasts for setting ringtones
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
     * RECEIVE BROADCASTS FROM PLAYLIST MANAGER
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both take the manager's static current playlist, put the user's
         * repeat and shuffle modes back on it, pass it to the service when the service had none or
         * held the same id, and rebind the list. NOT_LOADED falls back to an expansion, and
         * ERROR_EXPANDING only stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = null;
            if ("net.mivorio.dev260045.app551366.Radio155852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so the id check compares the
                // service's list with the previous local list.
                boolean playServicePlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || (audioService.getPlaylist().hasSameId(
                                playlist)));
                // Captured before the swap, because getRepeatMode reads the current playlist field
                // and getPlaylistMode can fall back to it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio155852_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist keeps the service's current track on the matching entry of the
                    // new list before the service receives it.
                    applyPlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is written back through the manager right away, so the
                    // file matches what is shown.
                    savePlaylist();
                    if (playServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updatePlaybackUi();
                    // Same blink rule as on connect: a paused session of this playlist blinks at
                    // once.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app551366.Radio155852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or outdated load triggers a fresh expansion from the resource arrays,
                // which also starts the refresh spinner.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app551366.Radio155852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playServicePlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || (audioService.getPlaylist().hasSameId(
                                playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio155852_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    if (playServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The spinner stops whether or not an expanded playlist came back.
                stopRefreshSpinner();
            } else if ("net.mivorio.dev260045.app551366.Radio155852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist has been saved to file
            } else if ("net.mivorio.dev260045.app551366.Radio155852.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; of the three statuses handled,
                // only ERROR_EXPANDING changes anything on screen.
                status = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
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
     * TRACK COMMANDS
     */
    @Override
    public final void onItemClick(int index) {
        // A negative index means no row position, so the tap is ignored; other taps play that row.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id for the track index, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        // An index outside the playlist produces an empty menu.
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getTrack(index);
        // The track info entry is only offered when the track exists, with its title as the menu
        // header.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            // The ringtone entry also needs telephony, since a ringtone is useless on a device
            // without a phone.
            if (hasTelephony()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio155852_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The base class reads these names from R.array.activity_000_classes to find possible parent
     * activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called while the activity is torn down for a configuration change; the flag set here is
        // cleared again in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the track info dialog state, the pending lookup, the refresh flags and the status
        // text, so that onCreate can restore each one under the same key.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The key "LastBad7Html" must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog shows; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY(); // Put the scroll position into trackInfoScrollY
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saving refreshSpinnerOn lets the next onCreateOptionsMenu restart a spinner that was
        // requested before the menu existed.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerOn);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * LIFECYCLE METHODS
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the control stub is inflated before the buttons are looked up, the
        // recycler is set up before any playlist reaches refreshAdapter, and saved state is read
        // before the playlist max age is chosen.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio155852_activity_title);
        // The stub is swapped for radio_controls; with View.NO_ID the inflated layout keeps its
        // own id, so later lookups by R.id.music_controls and the button ids resolve inside it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            // Hide the stub if nothing was inflated
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are found lazily and null-checked, so layouts without some of them still work.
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
        // The recycler view must exist in the layout; it is dereferenced without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLogoIndex == -1) { // if invalid index, get it now
            appLogoIndex = AppInfo.getAppNameResId(this);
        }

        // Becomes true when the info dialog was showing or a lookup was pending, which changes the
        // max age passed to loadPlaylist below.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            wasShowingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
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
                // A restored status text is shown right away, before any service broadcast
                // arrives.
                setTrackTitle(statusText);
            }
            refreshSpinnerOn =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay extras are read only on a fresh start, so a recreation after rotation does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        /**
         * PLAYLIST SUPPORT
         */
        if (!Radio155852_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio155852_track_types,
                            R.array.Radio155852_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is 24*60*60*1000 = 86,400,000 ms normally, and 0 when the track info
                // dialog was showing or being fetched.
                long maxAlbumAgeInMillis = (!showingTrackInfo
                        && !wasShowingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
                loadPlaylist(maxAlbumAgeInMillis);
            } else {
                // Built synchronously from the file, title, description and type arrays; the id is
                // the class name, the same id expandPlaylist uses, which is what hasSameId
                // compares against the service's playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio155852/radio_playlist_551366_260045_155852";
                expander = expander.addTracks(this,
                        R.array.Radio155852_track_files,
                        R.array.Radio155852_track_titles,
                        R.array.Radio155852_track_descriptions,
                        R.array.Radio155852_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // When the manager is busy and there is no saved state, the expandable flag is
            // recomputed; the spinner is turned on only while an expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio155852_track_types,
                                R.array.Radio155852_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio155852_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is reloaded into the same container that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled with interruption allowed, and the pending item is cleared so
        // nothing resumes it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the info view is inflated once and kept in trackInfoView so
        // onPrepareDialog can fill it; both OK and cancel clear showingTrackInfo, which
        // onSaveInstanceState then stores.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;
            // Cancelling the progress dialog cancels the running lookup and removes the managed
            // dialog, but only when a task is still running.
            case DIALOG_TRACK_INFO_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item stays in the toolbar as an action with a share icon; when sharing is
        // hidden it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        /**
         * Set up the "refresh" menu item.
         */
        if (refreshNeeded) {
            // The refresh item is kept only for expandable playlists; a spinner requested earlier,
            // while this item did not exist, is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerOn) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class overload receives the inflater and menu to add its own items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Actions that leave finished false are offered to the base class, whose answer is
        // returned.
        boolean finished = true;

        switch (item.getItemId()) {
            case R.id.share:
                // Share text comes from the service's now-playing text, followed by a space and
                // the stream uri for URL items; without a service track it comes from the
                // playlist's current item; if still empty it becomes listening_to with the app
                // name.
                String nowPlayingText = "";
                if (audioService != null
                        && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText =
                                getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null
                            && item1.isUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem item1 = playlist.getCurrentItem();
                            nowPlayingText = describeNowPlaying(item1);
                        }
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this,
                                    appLogoIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;

            // Repeat choices need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                finished = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                finished = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                finished = false;
                break;

            // Shuffle choices are applied and still passed on to the base class, because finished
            // stays false.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                finished = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                finished = false;
                break;

            case R.id.goto_current_track:
                // This action shows no_current_track every time it is chosen.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshAdapter can scroll back to it
                // after the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                // Stop goes through a start-service intent with the service's own stop action and
                // class.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                finished = false;
        }

        if (!finished) {
            // An action handled by the base class counts as handled here too.
            if (super.onOptionsItemSelected(item)) {
                finished = true;
            }
        }
        return finished;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are stored each time the activity leaves the
        // foreground.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or absent title shows track_has_no_title instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // setTrackInfo always sets artist, album and year to empty strings, so these three
                // sections stay hidden for info it produced.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year Tag
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast Information
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // The description comes straight from the playlist item, so it can show even when
                // no metadata was found.
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descSeparator = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descSeparator != null) {
                        descSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The text isn't laid out yet, so restore the scroll position
                        // after the next layout pass.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descSeparator != null) {
                        descSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS_ID) {
            // Live streams are looked up with StreamInfoTask unless their uri matches lastBadHtml,
            // in which case empty metadata is shown at once. Assets are read with AssetInfoTask
            // from an asset file descriptor, and all other items use MetadataFetchTask on their
            // uri.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) { // live stream
                    if (isNewHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                // Comparing by identity with TrackMetadata.empty() detects a
                                // failed lookup, and the uri is remembered so later requests for
                                // it skip the lookup.
                                if (metadata == TrackMetadata.empty()) {
                                    lastBadHtml = trackItem.uri;
                                }
                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        // Stored before execute so a cancel from the progress dialog or onDestroy
                        // reaches this task.
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, TrackMetadata.empty());
                    return;
                }
                // on-demand stream
                this.pendingTrackItem = trackItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        showTrackInfo(trackItem, metadata);
                    }
                };
                if (trackItem.isAsset()) {
                    AssetInfoTask mp3Task =
                            new AssetInfoTask(listener);
                    trackInfoTask = mp3Task;
                    try {
                        // With playlist folder "radio" and uri "a.mp3" the asset path becomes
                        // "radio/a.mp3"; a null or empty folder leaves the uri alone.
                        String audioPath = trackItem.uri;
                        String assetsFolder = playlist != null ? playlist.folder : null;
                        if (assetsFolder != null
                                && !"".equals(assetsFolder)) {
                            audioPath = assetsFolder + "/" + audioPath;
                        }
                        mp3Task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                                    setTrackInfo(trackItem, TrackMetadata.empty());
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO_ID);
                                }
                            });
                        }
                    }
                    return;
                }
                MetadataFetchTask metadataTask =
                        new MetadataFetchTask(listener);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{trackItem.uri});
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed on the next handler turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists resync on restart: an EXPANDED status triggers a new expansion
        // and a SAVED status reloads the file with a 24 hour max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio155852_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Playlist is expanded. Refresh the list.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again here, so a change made elsewhere applies when
        // the screen returns.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binding happens at most once per start; the serviceBinding flag stops a second bind
        // while the first is pending.
        if (!serviceBound
                && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and this player type, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("net.mivorio.dev260045.app551366.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering, so each start/stop pair has one registration.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        broadcastFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter("net.mivorio.dev260045.app551366.Radio155852.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("net.mivorio.dev260045.app551366.Radio155852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("net.mivorio.dev260045.app551366.Radio155852.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("net.mivorio.dev260045.app551366.Radio155852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("net.mivorio.dev260045.app551366.Radio155852.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        broadcastFilter);
            }
        }
        // Refreshes the controls in case the service is already connected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which keeps this save from overlapping with that work.
        if (playlistExpandable) {
            if (!Radio155852_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The blink and the progress updater are stopped so neither keeps posting while the
        // activity is not visible.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Dropping these references makes setTrackTitle and the progress code look the views up
        // again, and a null title view is also what lets updatePlaybackUi rewrite the title.
        trackTitleView = null;
        progressBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A swatch colour of -1 leaves the controls' background as it was, while the text colour
        // is always passed on.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm; a grant starts the change for
        // pendingRingtoneTrackIndex. The pending state is cleared after every result, including
        // codes passed to the base class.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSIONS_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAsSound(pendingRingtoneTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_PERMISSIONS_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAsSound(pendingRingtoneTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_PERMISSIONS_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAsSound(pendingRingtoneTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        ringtoneType = -1;
        pendingRingtoneTrackIndex = -1;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen: if writing is now allowed, the stored
        // request continues through setAsSound, which may still ask for storage permission;
        // otherwise the pending request is dropped.
        if (requestCode == SYSTEM_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (ringtoneType != -1
                        && pendingRingtoneTrackIndex != -1) {
                    setAsSound(ringtoneType, pendingRingtoneTrackIndex);
                }
            } else {
                ringtoneType = -1;
                pendingRingtoneTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; other clicks are dispatched by view id.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Play hands this playlist to the service before sending the play intent, using
                // the current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra(TRACK_INDEX_EXTRA, playlist != null ?
                                    playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio155852.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service holds this playlist the service moves to the previous track;
                // otherwise only the local cursor moves and the rows are rebound.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio155852.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                // Same rule as previous: the service advances when it holds this playlist,
                // otherwise only the local cursor moves, as a MANUAL advance.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Radio155852.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio155852.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set in onCreateItemContextMenu; -1 marks entries that do
        // not come from that menu.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6: // track info
                // Track info only records the item and shows the progress dialog; onPrepareDialog
                // then starts the lookup.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getTrack(index);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                    }
                }
                break;

            case 4: // share
                // Sharing a row uses the same text builder as the toolbar share, including the
                // app-name fallback.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getTrack(index);
                        if (item != null) {
                            String nowPlayingText = describeNowPlaying(item);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this,
                                                appLogoIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 1: // set as ringtone
                // The set-as-sound entries first need permission to write system settings; when
                // that is denied the user is sent to the system screen, and setAsSound runs later
                // from onActivityResult.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(SET_RINGTONE_PERMISSIONS_CODE, index);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSIONS_CODE, index);
                    }
                }
                break;

            case 2: // set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(SET_NOTIFICATION_PERMISSIONS_CODE, index);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSIONS_CODE, index);
                    }
                }
                break;

            case 3: // set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(SET_ALARM_PERMISSIONS_CODE, index);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_PERMISSIONS_CODE, index);
                    }
                }
                break;

            /**
             * Play from the cache, downloading first if needed
             */
            case 11:
                // Play-from-cache applies only to downloadable, non-live tracks: it builds a PLAY
                // intent for this track and wraps it in a PendingIntent for the cache service to
                // fire once the download finishes.
                if (playlist != null) {
                    AudioItem item = playlist.getTrack(index);
                    if (item != null
                            && item.isDownloadable()
                            && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from RequestCodes.next(), so
                        // it is not merged with an earlier one whose extras differ.
                        int actionId = RequestCodes.next();
                        Playlist p = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent(
                                "net.mivorio.dev260045.app551366.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(TRACK_INDEX_EXTRA, index);
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (p != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio155852_PlaylistManager.getPrefix());
                        if (title != null
                                && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that asks the playlist
                        // manager to load PLAYLIST_FILE.
                        Intent playlistIntent =
                                Radio155852_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_FILE);
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        playlistIntent,
                                        0));
                        PendingIntent pendingPlay =
                                PendingIntent.getService(this, actionId, playIntent, 0);
                        if (pendingPlay == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the autoplay extras starts the service.
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true, pendingPlay);
                        } else {
                            Intent intent =
                                    new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT",
                                    pendingPlay);
                            startService(intent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            /**
             * Download to the cache
             */
            case 12:
                if (playlist != null) {
                    // Queues the download without autoplay, through the bound service or a
                    // DOWNLOAD intent.
                    AudioItem item = playlist.getTrack(index);
                    if (item != null
                            && item.isDownloadable()
                            && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                        } else {
                            Intent intent =
                                    new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            /**
             * Cancel a download
             */
            case 13:
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getTrack(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            /**
             * Start playing in stream mode
             */
            case 14:
            case 15:
                // Both stream-mode entries simply play the row.
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.hasSameId(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playerType = PLAYER_TYPE_RADIO;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 17: // stop
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.hasSameId(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playerType = PLAYER_TYPE_RADIO;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            /**
             * Delete the audio file
             */
            case 18:
                // If the row is the service's current track, playback stops first and the file is
                // removed when a cache service is bound; any other row is only removed through a
                // bound cache service. The list is rebound whenever either branch ran.
                if (audioService != null && playlist != null) {
                    boolean listChanged = false;
                    if (playlist.hasSameId(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.removeFile(playlist.getTrackUri(index), 0);
                        }
                        listChanged = true;
                    } else if (cacheService != null) {
                        cacheService.removeFile(playlist.getTrackUri(index), 0);
                        listChanged = true;
                    }
                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            /**
             * Delete from the cache
             */
            case 19:
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when no service is bound.
                if (playlist != null) {
                    AudioItem item = playlist.getTrack(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.uri);
                        } else {
                            Intent intent =
                                    new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // Unknown group ids go to the base class and their result is returned.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }


    /**
     * SUPPORT METHODS
     */
    private static String getAnalyticsEvent() {
        // Always evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    /**
     * Returns the playlist's repeat mode, or the one stored under REPEAT_MODE when there is no
     * playlist, and OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Stored names come from setRepeatMode, which writes RepeatMode.name(), so valueOf maps
        // them back.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.valueOf(
                getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the shared static ParentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    private String describeNowPlaying(AudioItem item) {
        // Example: title "Song" with artist "A" and year "2001" gives "Song (A, 2001)"; album "B"
        // and year without an artist gives "Song (B, 2001)"; only a year gives "Song (2001)". URL
        // items add a space and the uri, an item without a title uses its uri, and the text is
        // always wrapped in listening_to.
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

    private void setAsSound(int requestCode, int index) {
        // The request code doubles as the pending ringtoneType, so the permission result can tell
        // which sound type to set.
        ringtoneType = requestCode;
        pendingRingtoneTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a dialog explains the request first; OK then
            // requests permission with the stored ringtoneType, while cancel or the negative
            // button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio155852.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                ringtoneType);
                                        return;
                                    default:
                                        ringtoneType = -1;
                                        pendingRingtoneTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                ringtoneType = -1;
                                pendingRingtoneTrackIndex = -1;
                            }
                        });
                return;
            }
            // The early returns keep the pending type and index, because
            // onRequestPermissionsResult still needs them.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // With storage permission already granted the change starts now, and the pending state is
        // cleared right after.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSIONS_CODE:
                startSetAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_PERMISSIONS_CODE:
                startSetAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_PERMISSIONS_CODE:
                startSetAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        ringtoneType = -1;
        pendingRingtoneTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Stores the pending request, then explains why the settings permission is needed; OK
        // opens the system write-settings screen for this package, and any other choice or a
        // cancel clears the pending state.
        ringtoneType = requestCode;
        pendingRingtoneTrackIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                                // The result comes back to onActivityResult under
                                // SYSTEM_SETTINGS_REQUEST_CODE.
                                startActivityForResult(intent, SYSTEM_SETTINGS_REQUEST_CODE);
                                return;
                            default:
                                ringtoneType = -1;
                                pendingRingtoneTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        ringtoneType = -1;
                        pendingRingtoneTrackIndex = -1;
                    }
                });
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener that switches on which button was pressed, so the
        // negative button reaches the clearing branch.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asynchronous: the manager reports back with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and PlaylistManagerReceiver applies the result.
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155852.PlaylistManager.action.LOAD",
                null, this, Radio155852_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Task references are cleared at once; the dialog swap is posted to the handler created
        // with the activity, so it runs on the main thread whatever thread the listener ran on.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                    setTrackInfo(item, metadata);
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    void dismissTrackInfoProgress() {
        // Clears the lookup references without touching any dialog.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void refreshTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        // With real metadata the title becomes the item title, two line separators, then the song
        // title, and the status text lists online or offline, listeners, peak, maximum and
        // bitrate, one per line; with no metadata or empty metadata only the item title is used
        // and the status text is empty.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is set on both the local playlist and the service's playlist, then stored under
        // PLAYLIST_MODE; since getPlaylistMode reads that preference first, the stored value wins
        // from then on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service receives the mode through its own setter and the local playlist directly;
        // the stored REPEAT_MODE is read back only when there is no playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean isNewHtml(String html) {
        // Null is never new; a uri equal to lastBadHtml is not new either.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFile(String path) {
        // Maps the path through the cache service and checks the resulting file on disk; this
        // needs a bound cache service, and a null or empty path gives false.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Hand the playlist to the audio service, keeping the current track in sync.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        // When the service's list differs from the field playlist (which the receivers have
        // already set to newPlaylist), it proceeds only with the same id. It keeps the service's
        // index if that entry is still the service's current item, or else searches newPlaylist by
        // item and then by uri. Example: the service is at index 4 but that track sits at index 6
        // in the new list, so indexOf finds 6.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        // A different id means the service is playing another playlist, so the new
                        // list is not handed to it.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getTrack(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list reports the same state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing; otherwise the one reused Toast gets the new text.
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

    private void applyToolbarColor(int color) {
        // -1 asks for the text colour of the toolbar theme; if the theme attribute does not
        // resolve, themeColor keeps its previous value.
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        toolbarTextColor = themeColor;
        // The tint is derived from themeColor and the toolbar theme; it stays equal to themeColor
        // when no theme resolves.
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, theme),
                    themeColor);
        }
        // Each control is looked up and null-checked separately, because the layout may lack some
        // of them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startSetAsSound(int index, int soundType) {
        // Each failed condition shows its own toast and stops: storage not mounted, no playlist,
        // no valid item, a live stream, or a ringtone on a device without telephony.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getTrack(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type are all passed to
                    // SetRingtoneService.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int soundType) {
        int nameId;
        // Callers pass only the three RingtoneManager constants; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when no title view is found, so the text is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlaybackUi() {
        // Nothing changes unless the service holds this playlist.
        if (audioService == null
                || !isPlayingThisPlaylist()) {
            return;
        }
        boolean hasTrack = audioService.hasCurrentTrack();
        if (hasTrack) {
            // The title is written only when the view reference was dropped, as onStop and
            // playTrack do; otherwise broadcasts keep it current.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentTime = audioService.getPosition();
            setCurrentTimeText(currentTime != -1 ? TimeFormat.format(currentTime) : "0:00");
            if (audioService.isPlaying() &&
                    currentTimeView != null) {
                // Removing callbacks before posting keeps exactly one updater chain running.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this playlist; in every other case the play
        // button shows.
        boolean hide = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hide) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hide) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping needs the time view, and the view is left visible so it does not stay hidden
        // after a blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again when onStop has dropped it.
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void playTrack(int index) {
        // The cursor moves even if playback does not start; the item is read from the adapter, so
        // without an adapter or a service nothing is played.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null ? null : (AudioItem) adapter.getItem(index));
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(TRACK_INDEX_EXTRA, index);
                startService(intent);
                // Dropping the title view lets updatePlaybackUi write the new track's title.
                trackTitleView = null;
                // If the service reference exists but is no longer bound, the same intent is used
                // to bind again, and the UI updates on connect.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Seeds the manager's static current playlist with one built here with the same path,
        // modes and id but no tracks added, then asks the manager to expand it from the four
        // resource arrays and save it; PLAYLIST_EXPANDED brings the result back.
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155852.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio155852_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio155852/radio_playlist_551366_260045_155852";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio155852_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio155852_track_files);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio155852_track_titles);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio155852_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio155852_track_types);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner shows in the menu item, or is deferred until the menu exists.
        startRefreshSpinner();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and later only receives the new playlist, which
        // keeps its listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio155852));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the index stored by saveListPosition, or to 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameId = playlist.hasSameId(audioService.getPlaylist());
                // Since && binds tighter than ||, autoplay runs when the service is stopped, or is
                // paused on another playlist; a service paused on this same playlist is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameId) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay, nothing further is done.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameId = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameId) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A shared preferences file for audio settings holds REPEAT_MODE and PLAYLIST_MODE, unlike
        // getPreferences, which this activity uses for its own list position.
        return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the mode stored under PLAYLIST_MODE, else the playlist's mode, else the service's
     * mode, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Once setPlaylistMode has run, the stored value is always returned.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no item is completely visible, and it is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The player state name and current index are stored next to the list
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Only a same-id playlist in the service counts as this playlist playing.
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needs no runtime grant, so this is always
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as having telephony; otherwise only
        // PHONE_TYPE_NONE means no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshSpinner() {
        boolean startWhenReady;
        // With the menu item present the spinner shows and the flag is cleared; without it the
        // flag stays set, so onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshSpinnerOn = startWhenReady;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Clears the action view and the deferred flag together.
            refreshMenuItem.setActionView(null);
        }
        refreshSpinnerOn = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155852.PlaylistManager.action.SAVE", null,
                this, Radio155852_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The playlist reaches the manager through its static current playlist, so it must be set
        // before the SAVE intent starts; PLAYLIST_SAVED reports completion.
        Radio155852_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles the cache service's records with the playlist and the playback state in the
     * background, returning whether any record changed; the activity field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio155852 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the activity's playlist, audio service and cache service directly from the
            // worker thread.
            boolean listUpdated = false;
            Playlist playlist = activity.playlist;
            if (playlist != null
                    && activity.cacheService != null) {
                // Ensure that the cache is in sync with the playlist.
                boolean usePublicDir = CacheSettings.isCacheEnabled();
                // usePublicDir comes from isCacheEnabled and downloadQueued from
                // isAutoDownloadEnabled.
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {

                    // Only update the currently playing song, if it's in this playlist.
                    boolean isCurrentPlaylist = activity.playlist.hasSameId(
                            activity.audioService.getPlaylist());
                    // When another playlist is playing, every track is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem =
                            (isCurrentPlaylist ? activity.audioService.getCurrentItem() :
                                    AudioItem.empty());
                    int listLength = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancel in onStop ends it
                    // early.
                    for (int i = 0; i < listLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getTrack(i);
                        if (item == null) {
                            continue;
                        }
                        String downloadUri = item.uri;
                        boolean isPlayingItem = item.isSameAs(currentItem);
                        if (activity.cacheService.hasCacheItem(downloadUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(downloadUri);
                            // A record marked as public keeps that flag only when the public
                            // directory is in use and the file exists at publicPath.
                            if (cacheItem.inPublicDir) {

                                // The file is no longer in the public directory.
                                boolean updateCacheService =
                                        !(usePublicDir && activity.isCachedFile(cacheItem.publicPath));
                                if (updateCacheService) {
                                    activity.cacheService.setInPublicDirectory(downloadUri, false);
                                    listUpdated = true;
                                }
                            } else {
                                // A downloaded record that is not public becomes public if its
                                // file exists at publicPath, and is reset to NONE otherwise;
                                // either way the list counts as updated.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // The file may have been moved to the public directory.
                                    boolean updateCacheService = false;
                                    if (usePublicDir) {

                                        if (activity.isCachedFile(cacheItem.publicPath)) {
                                            updateCacheService = true;
                                        }
                                    }
                                    if (updateCacheService) {
                                        activity.cacheService.setInPublicDirectory(downloadUri, true);
                                    } else {
                                        activity.cacheService.setState(downloadUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    listUpdated = true;
                                }
                            }
                            // Queued records are queued again when auto download is on; PLAYING or
                            // STREAMING records that are not the current playlist's playing item
                            // become STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isPlayingItem)) {
                                activity.cacheService.setState(downloadUri,
                                        CacheItem.CacheState.STOPPED);
                                listUpdated = true;
                            }
                        }
                        // The playing item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and left unchanged otherwise.
                        if (isCurrentPlaylist) {
                            if (isPlayingItem) {
                                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                if (cacheState != CacheItem.CacheState.NONE) {
                                    activity.cacheService.setState(downloadUri, cacheState);
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the public-directory reconciliation runs.
                    int listLength = activity.playlist.size();
                    for (int i = 0; i < listLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getTrack(i);
                        if (item == null) {
                            continue;
                        }
                        String downloadUri = item.uri;
                        if (activity.cacheService.hasCacheItem(downloadUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(downloadUri);
                            if (cacheItem.inPublicDir) {

                                // The file is no longer in the public directory.
                                boolean updateCacheService =
                                        !(usePublicDir && activity.isCachedFile(cacheItem.publicPath));
                                if (updateCacheService) {
                                    activity.cacheService.setInPublicDirectory(downloadUri, false);
                                    listUpdated = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // The file may have been moved to the public directory.
                                    boolean updateCacheService = false;
                                    if (usePublicDir) {

                                        if (activity.isCachedFile(cacheItem.publicPath)) {
                                            updateCacheService = true;
                                        }
                                    }
                                    if (updateCacheService) {
                                        activity.cacheService.setInPublicDirectory(downloadUri, true);
                                    } else {
                                        activity.cacheService.setState(downloadUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The flag is boxed because the task's result type is Object.
            return new Boolean(listUpdated);
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean listUpdated = (Boolean) param;
            // The rows are rebound only when the task was not cancelled and something changed.
            if (!isCancelled()
                    && listUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
