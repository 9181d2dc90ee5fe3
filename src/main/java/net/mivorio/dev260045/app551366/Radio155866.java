/*
 * Shows a radio playlist in a RecyclerView, drives playback through a bound AudioService, and
 * keeps a control strip (play, pause, stop, title and elapsed time) in step with the service's
 * local broadcasts. On create the playlist is either built straight from resource arrays or, when
 * those arrays mark it expandable, requested from Radio155866_PlaylistManager. That manager
 * answers through PlaylistManagerReceiver, which reads the manager's static current playlist.
 * onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so service and manager callbacks reach the UI only between those calls. The
 * track-info dialogs, the permission steps for setting ringtones and the shuffle and repeat
 * preferences share activity fields such as pendingItem, pendingTask, pendingRequestCode and
 * pendingType.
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

public class Radio155866 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    private static boolean initialized = true;
    /**
     * Resource id of the app name, filled from AppInfo in onCreate while still -1; the share
     * actions use it to build the fallback "listening to" text when no track text is available.
     */
    int hostId = -1;
    /**
     * True when the track-type and track-file arrays say the playlist must be expanded by the
     * manager service. It is kept across recreation, and it gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once the service connects or the list is refreshed.
     * onCreate resets it to false, and it is cleared again after it has been acted on.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared in
     * onPause, so it is true only between those two callbacks.
     */
    private boolean retainingInstance;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission step; -1
     * means nothing is pending. It is always set and cleared together with pendingType.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track the pending ringtone request applies to, or -1; it is read back
     * in onRequestPermissionsResult after the system dialog returns.
     */
    private int pendingType = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True when the refresh spinner should be started but the menu item does not exist yet;
     * onCreateOptionsMenu checks it and it is saved in instance state.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh menu item is kept; it is set for expandable playlists and
     * survives recreation through instance state.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and its value also shortens the playlist load age in onCreate.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingLoader pendingLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast is reused so that a new message replaces the text of the previous one instead of
     * stacking another toast.
     */
    private Toast toast = null;
    /**
     * Color applied to the control icons and texts; applyToolbarColors replaces this default with
     * the theme or swatch text color.
     */
    private int currentColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    private AudioService audioService;
    /**
     * True from onServiceConnected until the service disconnects or onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService call while a bind is already in flight; only onStop
     * clears it, after unbinding.
     */
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels it so it does not post results to a
     * stopped activity.
     */
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAction = true;
    /**
     * Next visibility the blink runnable will apply to the time view; it flips on every tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so its runnables run on the main thread; it is used to remove the
     * progress dialog and show results from fetch callbacks.
     */
    private final Handler handler = new Handler();
    private ImageButton stopButton;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once by
     * onServiceConnected or refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Handles the AudioService binding started in onStart or playTrack, and reconciles which
     * playlist object the service and the activity share.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through a reference whose get() can yield null, which
            // is why the following steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            // Runs after audioService is assigned because refreshPlaybackUi does nothing without a
            // service.
            refreshPlaybackUi();
            if (audioService != null) {
                // If the service is paused on this same playlist, the elapsed-time text resumes
                // blinking, just as it does on a Paused broadcast.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                // Three outcomes: a service with no playlist (null or empty) adopts this
                // activity's; a service holding an isSame playlist donates its instance so both
                // sides share one current index and state; a service playing a different playlist
                // is left untouched.
                if (svcList == null || svcList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setLoggingEnabled(false);
                } else {
                    if (playlist.isSame(svcList)) {
                        // Switching to the service's instance means index moves made by the
                        // service are seen directly by the adapter, which is given the same
                        // object.
                        playlist = svcList;
                        audioService.playerType = 3;
                        audioService.setLoggingEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                }
                // An explicit track from the intent takes precedence over the generic autoplay
                // flag; both are cleared afterwards so a later reconnect does not restart
                // playback.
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
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };
    /**
     * Connection to AudioCacheService; while connected, the context-menu download, cancel,
     * cache-size and delete actions call the service directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            // The current cache file name is set before loading so the load step works against the
            // intended file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio155866_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops the pending loader.
            pendingLoader = null;
        }
    };
    /**
     * Tick action for the paused state: it alternates the time view between visible and invisible.
     * Every place that stops the blinker sets the view back to VISIBLE so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    private String statusText;
    /**
     * Progress loop: reads the service position, updates the seek bar when one is present and the
     * time text, then reposts itself after 1000 ms only while the service is playing, so the loop
     * ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getPosition();
                    // A position of -1 means the service has none, so the text falls back to
                    // "0:00"; for example 65000 would be formatted by TimeFormat while -1 shows
                    // "0:00".
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setTimeText(TimeFormat.format(trackPosition));
                    } else {
                        seekBar.setProgress(trackPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        setTimeText(TimeFormat.format(trackPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    // Without a seek bar the loop is posted on the time view instead, so it needs
                    // timeCurrentView to be present.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog (id 2); showTrackInfo fills them, onPrepareDialog hides
     * each row whose value is empty, and all of them survive recreation through instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the progress dialog (id 3); it is saved as a
     * parcelable, and onCreate treats a restored one as the info dialog still being open.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because fetch callbacks may touch it off the main thread; it is restored from
     * instance state, and isNewHtml compares a stream uri against it.
     */
    volatile String lastHtml;
    private View trackInfoView;

    /**
     * Builds the share text for a playlist item. With a title it gives "title (album, artist,
     * year)", listing only the non-empty parts, then appends the uri when the item has a url; e.g.
     * title "Song", empty album, artist "Band", year "1999" gives "Song (Band, 1999)". Without a
     * title only the uri is used, and the result is always wrapped in the listening_to string.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of album, artist or year is
                // present, so a bare title such as "Song" stays "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
                text = title;
            } else {
                // Untitled items fall back to their uri alone, without checking hasUrl.
                String shoutcastUrl = item.uri;
                if (shoutcastUrl != null && shoutcastUrl.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Even for a null item the formatted listening_to string is returned, with an empty
        // argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Produces "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio155866_activity_title);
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
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentHelper.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The template
     * playlist is stored in the manager's static slot before the service starts, and the manager
     * saves to Radio155866_playlist.json after expanding. The answer arrives as PLAYLIST_EXPANDED
     * or ERROR, and both paths hide the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155866.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio155866_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio155866/radio_playlist_551366_260045_155866";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The shuffle order comes from the stored preference, falling back to the current playlist
        // or service order.
        expander.shuffleMode = getPlaylistModeOrDefault();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Must precede startService so the manager finds this template when it handles the EXPAND
        // action.
        Radio155866_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio155866_track_files);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio155866_track_titles);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio155866_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio155866_track_types);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155866_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // If the menu is not built yet this only records the request, and onCreateOptionsMenu
        // shows the spinner later.
        showRefreshProgress();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position and performs any
     * pending autoplay. Autoplay fires only when the service is stopped, or paused on a different
     * playlist, so an active session is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist so the RecyclerView
        // keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio155866));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own private file, separate from the shared file
        // returned by getPrefs; savePlaylistState writes listIndex there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // autoPlayTrack is cleared whether or not playback started, so an explicit track
            // request is tried only once.
            if (autoPlayTrack >= 0) {
                boolean samePlayList = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlayList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlayList = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlayList)) {
                    playTrack(0);
                }
            } else {
                // With nothing to autoplay the method returns early and leaves autoPlayPending
                // untouched.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shared preference file that holds PLAYLIST_MODE and REPEAT_MODE, read and written by the
     * mode helpers and the playlist receiver.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistModeOrDefault() {
        // The configured default order; the current playlist's order is only used when none is configured
        SharedPreferences prefs = getPrefs();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // Enum valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
        // constant name.
        Playlist.ShuffleMode pm = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        // Fallback chain: stored preference, then the activity's playlist, then the service order,
        // then SEQUENTIAL. For example, with nothing stored, no playlist and a bound service in
        // SHUFFLE, the result is SHUFFLE.
        if (pm == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            pm = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return pm;
    }

    /**
     * Applies a shuffle order to the activity's playlist and the service's playlist (possibly the
     * same object) and persists the constant name with a synchronous commit. A null or empty
     * message skips the toast, which is how the options menu applies modes silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playOrder, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playOrder;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playOrder;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter but is written straight into the
     * activity's playlist field, then persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

    /**
     * Records the first fully visible row plus the playlist's player state and current index.
     * refreshList reads listIndex back to restore the scroll position.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so
            // the saved index falls back to the top.
            if (listIndex == -1) {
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

    /**
     * Uses isSame rather than identity, so a reloaded copy of the same playlist still counts as
     * the one the service is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSame(audioService.getPlaylist());
    }

    /**
     * From API 23 the WRITE_SETTINGS grant is given by the user in system settings and must be
     * checked with Settings.System.canWrite; earlier versions need no check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a missing
     * manager is treated as having a phone. The result hides the ringtone menu entry and blocks
     * setting ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step when settings cannot be written: remember the request, then offer the system
     * write-settings screen. Its result returns through onActivityResult with request code 50,
     * which continues to the storage permission step; declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type1, int type2) {
        pendingRequestCode = type1;
        pendingType = type2;
        showPermissionDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the system settings screen open for this
                                // app's own entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingType = -1;
                    }
                }
        );
    }

    /**
     * Sets up views and playlist state. A restored Bundle brings back the dialog texts, status
     * text and refresh flags. Depending on the manager's state the playlist is then left to an
     * in-flight load, requested from the manager, or built directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio155866_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking a
            // new one.
            musicControls.setInflatedId(-1);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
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
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Local copy that also becomes true when a fetch was in progress, so a pending track-info
        // request counts as the dialog being open when the load age is chosen below.
        boolean showingTrackInfo = false;

        if (hostId == -1) {
            hostId = AppInfo.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is pushed back into the title view so the strip shows the
            // last title before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh launch, so recreation after rotation does not
        // replay the autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent and its broadcast
        // is awaited. On a fresh start only the expandable and refresh flags are computed; an
        // expansion in progress shows the spinner.
        if (Radio155866_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio155866_track_types,
                        R.array.Radio155866_track_files);

                needRefresh = playlistExpandable;
            }

            if (Radio155866_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio155866_track_types,
                    R.array.Radio155866_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // The load accepts a saved playlist up to one day old (24 * 60 * 60 * 1000 =
                // 86,400,000 ms); when the track-info dialog is open or being fetched the age
                // passed is 0 instead.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio155866/radio_playlist_551366_260045_155866";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Radio155866_track_files,
                        R.array.Radio155866_track_titles,
                        R.array.Radio155866_track_descriptions,
                        R.array.Radio155866_track_types);

                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistModeOrDefault();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();

                playlist = loaded.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the text color from the toolbar theme until a swatch
        // color arrives.
        applyToolbarColors(-1);
    }

    /**
     * Legacy managed dialogs: id 2 is the track-info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog to fill, and id 3 is the indeterminate fetch progress
     * dialog. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog(3) builds a fresh one and runs onPrepareDialog again.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each display of a managed dialog. For id 2 it fills the info rows from the
     * trackInfo fields; for id 3 it starts the fetch whose callback later replaces the progress
     * dialog with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title shows the track_has_no_title string instead of
                        // a blank row.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row (artist, album, year, stream metadata, description)
                    // follows the same rule: heading, divider and text become visible with a
                    // non-empty value and GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted because a ScrollView cannot scroll to an
                                // offset before its new content has been laid out; the saved
                                // trackInfoScrollY is applied afterwards.
                                sv.post(new Runnable() {
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the fetch for pendingItem and records the task in pendingTask so a cancel can
            // stop it. A live stream uses StreamInfoTask only when its uri differs from lastHtml,
            // an asset uses AssetInfoTask, and anything else uses MetadataFetchTask. With no item
            // the progress dialog is removed.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                public void onTrackInfo(TrackMetadata result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask dp = new StreamInfoTask(streamListener);
                            pendingTask = dp;
                            dp.execute(new String[]{item.uri});
                            break;
                        }
                        // A live stream whose uri matches lastHtml skips the network and shows the
                        // info dialog with empty metadata, which lists only the item title.
                        showTrackInfo(item, TrackMetadata.empty());
                        break;
                    }

                    pendingItem = item;
                    // The listener captures this item, so the result is always shown for the item
                    // that started the request.
                    TrackInfoTask.Listener detailTaskListener = new DetailTaskListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask at = new AssetInfoTask(detailTaskListener);
                        pendingTask = at;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder; for example,
                            // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            at.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    MetadataFetchTask rt = new MetadataFetchTask(detailTaskListener);
                    pendingTask = rt;
                    rt.execute(new String[]{item.uri});
                    break;
                }
                // No item to fetch, so the progress dialog is taken down on the next main-loop
                // pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastHtml; a null uri is never treated as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Binds the audio service unless already bound or binding, and registers the service, ringtone
     * and playlist-manager receivers on the local broadcast manager. Each receiver field is nulled
     * in onStop, so each start registers fresh receivers. The final refresh only has an effect
     * when the service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and the player type the service is told
            // this screen uses.
            startIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter stFilter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
            stFilter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
            stFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, stFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusFilter.addAction("net.mivorio.dev260045.app551366.Radio155866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusFilter.addAction("net.mivorio.dev260045.app551366.Radio155866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusFilter.addAction("net.mivorio.dev260045.app551366.Radio155866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusFilter.addAction("net.mivorio.dev260045.app551366.Radio155866.PlaylistManager.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, statusFilter);
            }
        }

        // On a first start the service is usually not connected yet, and onServiceConnected
        // performs the same refresh.
        refreshPlaybackUi();
    }

    /**
     * Brings the strip in line with the service, but only while it plays this screen's playlist.
     * The title is re-read only when trackTitleView is null, which is how onStop and playTrack
     * force a fresh title. The progress loop is removed before being reposted so only one loop
     * runs.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int trackPosition = audioService.getPosition();
                if (trackPosition != -1) {
                    setTimeText(TimeFormat.format(trackPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // Buttons follow isPlaying; updatePlayPauseButtons shows pause only for a playing,
            // matching playlist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on pause captures the scroll position and player state even if the activity is
        // later destroyed without stopping.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Hands the current playlist to the manager's static slot and asks it to write
     * Radio155866_playlist.json; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155866.PlaylistManager.action.SAVE", null, this, Radio155866_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155866_playlist.json");
        Radio155866_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Tears down everything onStart set up, in this order: save the playlist unless the manager is
     * already saving or expanding, cancel the cache task, unbind, unregister all three receivers
     * and stop the blink and progress loops. Title and seek bar references are dropped so they are
     * looked up again afterwards.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio155866_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The time view is forced visible because stopping the blinker may leave it in its hidden
        // phase.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Only expandable playlists are refreshed on return: a stored EXPANDED status triggers a new
     * expansion, a SAVED status a load of a file up to one day old; any other status does nothing
     * here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus plStatus = Radio155866_PlaylistManager.loadStoredStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist, rejecting it when older than the given
     * milliseconds. Success arrives as PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED makes the receiver
     * fall back to expansion.
     */
    private void loadPlaylist(long expirationMillisecs) {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155866.PlaylistManager.action.LOAD", null, this, Radio155866_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155866_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillisecs);
        this.startService(intent);
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll offset is read live from its
     * ScrollView only while the info dialog is showing; otherwise the stored offset is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause resets the
        // flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled before super.onDestroy so its callback does not show a dialog on
        // a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Overridden without calling super, so the base class's handling of this callback does not
     * run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A vibrant color of -1 means the swatch has none, so only the control-strip background change
     * is skipped; the text color is still applied to icons and labels.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Routes control-strip clicks. Play hands this playlist to the service and starts it at the
     * playlist's current index, or 0 without one. Prev and next go to the service only when it
     * plays this playlist; otherwise they move the local selection and redraw. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Before the service connects, play does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // The action string and target class come from the service itself, so the
                    // intent matches whatever that service handles.
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                    startService(startIntent);

                    String event = getEventName();
                    String category = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, stepping only moves this list's highlighted
                // row without touching the service.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                Playlist.ShuffleMode mode = getPlaylistModeOrDefault();
                // Only SEQUENTIAL switches shuffle on; any other configured order switches it back
                // to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // With no playlist or no repeat mode the cycle starts from OFF, so the first tap
                // selects ONE_TRACK.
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
     * Builds the options menu: share is pinned as an always-visible icon when shareAction is set,
     * and refresh is kept only when needRefresh is set. A spinner deferred by showRefreshProgress
     * is started here once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAction) {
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

        if (needRefresh) {
            // The item is cached so showRefreshProgress and hideRefreshProgress can swap its
            // action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Puts a ProgressBar in the refresh item; without the item yet it only sets refreshInProgress
     * for onCreateOptionsMenu, which saves it across recreation.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            refreshInProgress = false;
        } else {
            // The menu is not ready yet; start the progress once it is created
            refreshInProgress = true;
        }
    }

    /**
     * Clears refreshInProgress even when no item exists, so a deferred spinner request is dropped
     * as well.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Handles menu actions; the repeat items count as handled only when a playlist exists, while
     * the shuffle items apply the mode but still fall through to the base class. Handled items
     * return true; everything else returns the base result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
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
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            case R.id.share:
                handled = true;

                // Share text, first choice: the service's now-playing text, unless it equals
                // no_track, wrapped in listening_to, followed by the current item's url when it
                // has one.
                String trackTitle = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String assetTitle = audioService.getNowPlayingText();
                    if (assetTitle != null && assetTitle.length() > 0 && !assetTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, assetTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }

                        trackTitle += item2.uri;
                    }
                } else {
                    // Without a current service track, the local playlist's selected item is
                    // formatted with formatTrackText.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        String assetTitle = formatTrackText(item2);
                        if (assetTitle != null && assetTitle.length() > 0) {
                            trackTitle = assetTitle;
                        }
                    }
                }

                // If neither source produced text, the app name is shared as "listening to"
                // instead.
                if (trackTitle.length() == 0) {
                    String appTitle = AppInfo.getAppName(this, hostId);
                    trackTitle = getString(R.string.listening_to, appTitle);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String shareBody = trackTitle;
                intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // the new playlist arrives.
                savePlaylistState();

                handled = true;
                expandPlaylist();
                String event = getEventName();
                String category = getActivityTitleForAnalytics();

                break;
            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }

                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        boolean rc = super.onOptionsItemSelected(item);
        return !rc ? false : true;
    }

    /**
     * Negative positions are ignored; RecyclerView reports -1 (NO_POSITION) for rows that are not
     * bound.
     */
    @Override
    public void onItemClick(int adapterPosition) {
        if (adapterPosition < 0) {
            return;
        }

        playTrack(adapterPosition);

        String event = getEventName();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Plays a row: selects it locally, takes the item from the adapter and, if the service exists,
     * hands over the playlist and sends a play intent with the index. A missing adapter, missing
     * item or missing service means only the local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setLoggingEnabled(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
                startService(startIntent);

                // Clearing the cached title view makes refreshPlaybackUi look the title up again
                // and replace it with the new track's text.
                trackTitleView = null;

                // If the service was started but not bound, binding with the same intent lets
                // onServiceConnected finish the UI update.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Adds per-row actions. Each item's id is the adapter position and its group is the action (6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back.
     * The ringtone entry also requires telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context actions by group id, taking the track index from the item id. Groups 1 to
     * 3 go through the permission steps before setRingtone. Groups 11 to 19 drive downloads,
     * playback and cached files for that row; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        boolean trackEvent = false;
        switch (group) {
            case 1:
                if (ringtoneEnabled) {
                    // If settings can be written, only storage permission remains; otherwise the
                    // write-settings screen is requested first, and onActivityResult then
                    // continues here.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String title = formatTrackText(item2);
                            // formatTrackText always wraps its result in listening_to, so this
                            // app-name fallback is reached only when that formatted string is
                            // empty.
                            if (title.length() == 0) {
                                String appTitle = AppInfo.getAppName(this, hostId);
                                title = getString(R.string.listening_to, appTitle);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            String shareBody = title;
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.trackType.isLiveStream();
                        // showDialog(3) shows the progress dialog, and its onPrepareDialog starts
                        // the fetch for this stored item.
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;

            // Download-then-play: builds a PendingIntent that starts playback of this row, and
            // hands it to the cache service or to a DOWNLOAD intent so playback begins once the
            // file is cached. Live streams and non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream()) {
                        // A fresh request code per PendingIntent is needed because PendingIntents
                        // are matched without comparing extras; a reused code with flags 0 would
                        // return an earlier intent carrying its old track index.
                        int intentId = RequestCodes.next();

                        Playlist localPlaylist = playlist;
                        String assetTitle = item2.title;

                        Intent playIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                        if (localPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", localPlaylist.id);
                        }

                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX", Radio155866_PlaylistManager.getActionPrefix());
                        if (assetTitle != null && !assetTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", assetTitle);
                        }

                        Intent loadPlaylist = Radio155866_PlaylistManager.createLoadIntent(this, "Radio155866_playlist.json");
                        // The play intent also carries a PendingIntent that reloads the saved
                        // playlist file, with its own request code so it stays separate from the
                        // play intent.
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));

                        PendingIntent piPlay = PendingIntent.getService(this, intentId, playIntent, 0);

                        if (piPlay != null) {
                            trackEvent = true;
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item2.uri, false, true, piPlay);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", piPlay);

                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with autoplay false when sent as an intent; it also refuses live
            // streams and non-downloadable items.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it the action does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            case 14:
            case 15:
                trackEvent = true;
                playTrack(position);
                break;

            // Pause and stop (groups 16 and 17) act only when the row is the current track of the
            // playlist the service is playing, so a stale menu cannot affect another track.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setLoggingEnabled(false);
                    Intent intent3 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent3);
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setLoggingEnabled(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Playback of the current row is stopped first when needed, then the cache size is set
            // to 0 for the row's uri; the list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setLoggingEnabled(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheSize(playlist.getUri(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item2.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", item2.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            String event = getEventName();
            String category = getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Second permission step: records the request, then asks for WRITE_EXTERNAL_STORAGE, with a
     * rationale dialog when Android says one should be shown. If already granted it sets the sound
     * at once, mapping menu group 1 to type 1, 2 to 2 and 3 to 4; for example an alarm request on
     * row 5 calls setRingtone(5, 4).
     */
    private void requestStoragePermission(int type1, int type2) {
        pendingRequestCode = type1;
        pendingType = type2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The menu group serves as the permission request code so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Radio155866.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingType = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type1);
            }
        } else {
            switch (type1) {
                case 1:
                    setRingtone(type2, 1);
                    break;

                case 2:
                    setRingtone(type2, 2);
                    break;

                case 3:
                    setRingtone(type2, 4);
                    break;
            }

            // After a direct call the pending pair is cleared so a later permission result is not
            // applied twice.
            pendingRequestCode = -1;
            pendingType = -1;
        }
    }

    /**
     * Finishes a storage request using the stored track index: codes 1, 2 and 3 map to sound types
     * 1, 2 and 4 when the first result is granted. A denial or empty result does nothing, and the
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingType = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,

                                      DialogInterface.OnClickListener clickListener,

                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Code 50 is the return from the system write-settings screen. The grant is re-checked with
     * canWriteSettings instead of relying on the result code; if granted and a request is still
     * pending, the storage step continues.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingType);
                }
            } else {
                pendingRequestCode = -1;
                pendingType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validates and then delegates to SetRingtoneService: external storage must be mounted, the
     * index valid, the track not a live stream, and type 1 needs telephony. The item, playlist
     * folder and type (1 ringtone, 2 notification, 4 alarm) travel as extras.
     */
    private void setRingtone(int ai, final int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(ai) ? playlist.getItem(ai) : null;

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Looks the view up only once; onStop keeps this reference, unlike the title view and seek
     * bar.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view is found, so the text still survives
     * recreation through instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing this
     * screen's playlist, play in every other case, including a different playlist playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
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
     * Picks the control color and applies it to the play, pause and stop icons and the title and
     * time texts. With -1 the toolbar theme's text color is used when the toolbar_theme attribute
     * resolves, and otherwise the previous color is kept. accentColor is derived from the theme's
     * tint for that color.
     */
    private void applyToolbarColors(int accent) {
        int toolbarTheme = 0;

        if (accent == -1) {
            toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accent = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                currentColor = accent;
            }
        } else {
            currentColor = accent;
        }

        accentColor = currentColor;

        toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), currentColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(currentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(currentColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps setRingtone types to display names; only 1, 2 and 4 are valid, and any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                break;
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    void clearTrackInfoState() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Resets the dialog scroll so the next info dialog opens at the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * Receives a fetch result from a task listener. The pending state is cleared at once, and the
     * UI work is posted to the main-thread handler: remove the progress dialog, build the title
     * and metadata text, fill the dialog fields and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String text = "";
                    String title = "";
                    // TrackMetadata.empty() is compared by identity, so only that shared instance
                    // (or null) means no metadata, giving just the item title.
                    if (result != null && result != TrackMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song; e.g. "Jazz FM" and "Tune" give "Jazz FM", an empty line,
                        // "Tune".
                        title = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;
                        // Status reads online when streamStatus is non-zero, followed by lines for
                        // current and unique listeners, peak, maximum and bitrate.
                        text = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                    }

                    trackInfoTitle = title;
                    // Artist, album and year are set empty so onPrepareDialog hides those rows;
                    // the metadata goes into the stream metadata row.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = text;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist yet, the new one is handed over directly with no index
        // mapping.
        if (audioService != null && newPlaylist != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.prepare();
                // Index mapping is skipped when the service's playlist is equal to the activity's
                // current one. Otherwise a service playlist that is not the same as the new one
                // stops the handover entirely.
                if (!svcList.isEqualTo(playlist)) {
                    if (!svcList.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if its entry there matches the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // by item, then by uri. For example, index -1 with the current item found at 5
                    // gives 5.
                    int newPos = svcList.getCurrentIndex();
                    if (newPos == -1 || !AudioItem.areSame(svcList.getItem(newPos), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newPos = newPlaylist.indexOf(audioItem);
                            if (newPos == -1) {
                                newPos = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            newPos = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(newPos)) {
                        newPlaylist.setCurrentIndex(newPos);
                    }
                }
                // The new playlist takes the service's playback state so rows render as playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background reconciliation of cache records for every playlist row with the files on disk
     * and, when a service exists, with its playback state. It returns whether any record changed
     * so the list is redrawn only then. Everything is read through the activity field, which must
     * point at the activity before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Float, Boolean> {
        Radio155866 activity;

        @Override
        protected final Boolean doInBackground(Void[] vp) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // connected holds CacheSettings.isCacheEnabled() and wifi holds
                // CacheSettings.isAutoDownloadEnabled(); both are read once per run.
                boolean connected = CacheSettings.isCacheEnabled();
                boolean wifi = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlayList = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // For a different playlist, AudioItem.empty() serves as the comparison item.
                    AudioItem currentItem = samePlayList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also checks isCancelled so a cancel from onStop ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean same = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(key)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(key);
                                if (cached.available) {
                                    // An entry marked available loses that flag when caching is
                                    // off or its file name is empty or no longer exists on disk.
                                    if (!connected || !(activity.audioCacheService != null && cached.fileName != null && cached.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cached.fileName)).exists())) {
                                        activity.audioCacheService.setFlag(key, false);
                                        updated = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry that is not flagged available is either
                                    // reset to NONE (file missing or caching off) or flagged
                                    // available again when its file exists.
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!connected || !(activity.audioCacheService != null && cached.fileName != null && cached.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cached.fileName)).exists())) {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setFlag(key, true);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState status = cached.state;
                                // A queued entry starts downloading only when auto-download is on
                                // and the item is downloadable and not a live stream.
                                if (wifi && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item gets STOPPED.
                                    if (!samePlayList || !same) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current row receives STREAMING, PLAYING or PAUSED from
                            // the live service state; a stopped service leaves it unchanged.
                            if (samePlayList && same) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no playback statuses are
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isCached(key)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(key);
                                if (cached.available) {
                                    if (!connected || !(activity.audioCacheService != null && cached.fileName != null && cached.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cached.fileName)).exists())) {
                                        activity.audioCacheService.setFlag(key, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!connected || !(activity.audioCacheService != null && cached.fileName != null && cached.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cached.fileName)).exists())) {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setFlag(key, true);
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
        protected final void onPostExecute(Boolean updated) {
            // A cancelled task does not redraw, because the activity may already be stopped.
            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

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
     * Reacts to the playlist manager. LOADED and EXPANDED replace the activity's playlist with the
     * manager's static one, reapply the stored repeat and shuffle modes, and sync it to the
     * service. NOT_LOADED falls back to expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app551366.Radio155866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one that isSame as the old one; being true implies audioService was
                // non-null.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                // The repeat mode comes from preferences with OFF as default; an unknown stored
                // name makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playMode = getPlaylistModeOrDefault();

                Playlist loadedPlaylist = Radio155866_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    // A freshly loaded playlist is written back to file straight away; the
                    // expanded branch omits this because the expansion request asked the manager
                    // to save.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        // After a load, a paused session on this playlist resumes blinking the
                        // time text.
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app551366.Radio155866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app551366.Radio155866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playMode = getPlaylistModeOrDefault();

                Playlist newPlaylist = Radio155866_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app551366.Radio155866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app551366.Radio155866.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus constant name; only ERROR_EXPANDING
                // changes the UI, by hiding the spinner.
                String sStatus = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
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

    /**
     * Mirrors AudioService state in the strip, but only while the service plays this screen's
     * playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets progress to 0:00 before playback starts.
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
                    // Stopped resets progress and shows play; the title is cleared unless it
                    // currently reads no_track, so the last track's name does not linger.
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
                    // Playing re-syncs title, time and buttons, which also restarts the one-second
                    // progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blinking time text as the pause cue.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormat.format(progress));
                } else {
                    int progress = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(progress));
                }
            } else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String sText = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while stopped becomes ""
                // unless the status already reads no_track, so a stale title is not shown after a
                // stop.
                if (sText == null || sText.length() == 0) {
                    sText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    sText = "";
                }
                setTrackTitle(sText);
            } else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
                // Service errors replace the title with the message so the failure is visible in
                // the strip.
                String message = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Carries the item chosen when the request started and forwards the fetch result to
     * showTrackInfo for that same item.
     */
    private class DetailTaskListener implements TrackInfoTask.Listener {
        AudioItem item;
        private Radio155866 activity;

        public DetailTaskListener(Radio155866 rl, AudioItem item) {
            activity = rl;
            this.item = item;
        }

        public void onTrackInfo(TrackMetadata result) {
            activity.showTrackInfo(item, result);
        }
    }

}
