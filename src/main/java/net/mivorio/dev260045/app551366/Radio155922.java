/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * playback, shuffle, repeat, share and per-track context menu actions. The playlist is either
 * built directly from resource arrays or loaded, expanded and saved by the
 * Radio155922_PlaylistManager service, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into updates of the
 * status text, time, seek bar and play/pause buttons, while positionRunnable polls the position
 * each second during playback. The playlist, audioService and audioCacheService fields are shared
 * by every handler, and most UI updates first check isPlaylistActive. onStart binds the service
 * and registers the receivers, and onStop saves the playlist, unbinds and unregisters, so that
 * pair must stay balanced.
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

public class Radio155922 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set in onCreate from AppInfo.getAppNameResId while it still holds -1, and later passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Given to the cache service as its current file when the cache connection comes up.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Loaded by the cache service on connect through loadIfNotMissing, so its absence is not
     * treated as an error.
     */
    private static final String METADATA_FILENAME = "Radio155922_cache.dat";
    /**
     * The one file name used for every load, expand and save request sent to the playlist manager,
     * so all three refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio155922_playlist.json";
    /**
     * Holds the ringtone request code (1 ringtone, 2 notification, 3 alarm) while a permission
     * dialog or the system settings screen is open; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * The track index paired with pendingRequestCode; it survives the round trip through the
     * permission result or the settings screen and is reset to -1 together with it.
     */
    private int pendingPermissionCode = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starts with a fixed ARGB value and is replaced by applyTextColor, which runs at the end of
     * onCreate and whenever a toolbar swatch arrives.
     */
    private int textColor = -536870913; private int toolbarColor;
    private int defaultTextColor = -536870913;
    /**
     * Nothing in this class reads or writes this flag.
     */
    private static boolean initialized = true;
    /**
     * Becomes true only in onServiceConnected; together with serviceStarted it keeps onStart and
     * playTrack from binding a second time.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a second bind is not made while the first connection is
     * still on its way; onStop resets it after unbinding.
     */
    private boolean serviceStarted = false;
    /**
     * With these initial values the ringtone, notification and alarm entries are left out of the
     * track context menu, and the matching selections in onContextItemSelected do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled adds the share entry to the context menu, shareButtonVisible keeps the toolbar
     * share action, and titleVisible is the blink phase toggled by the blinker.
     */
    private boolean shareEnabled = true; private boolean shareButtonVisible = true; private boolean titleVisible = false;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private String statusText;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a running reconciliation does not outlive the visible
     * activity.
     */
    private CacheUpdateTask metadataTask;

    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; saved in onSaveInstanceState and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text (online state, listeners, bitrate) built in showTrackInfo;
     * empty for tracks read from tags.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; saved as a Parcelable so a rotation while the loading
     * dialog is up restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task; cancelling the loading dialog or destroying the activity cancels it.
     */
    TrackInfoTask pendingTask;

    /**
     * A live stream URL equal to this value is not queried again; isNewTrackUrl compares against
     * it and it is kept across restarts through the bundle.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready; onCreate
     * clears it, so only code that sets it again triggers that path.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the ringtone flow.
     */
    private static final int REQ_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Null until the options menu has been built, or when the refresh action was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * then shows the spinner.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is up; onPrepareDialog fills the dialog only when it is
     * set.
     */
    boolean showingTrackInfo;
    /**
     * Managed dialog id for the finished track info view.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Managed dialog id for the indeterminate loading dialog shown while track info is fetched.
     */
    private static final int TRACK_INFO_LOADING_DIALOG_ID = 3;

    private Playlist playlist;
    private ArtworkLoader artworkLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Builds the share text for one track, "title (artist, album, year)" with only the parts that
     * are present, and then appends the URL when the item has one. For example title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)", followed by a space and the URL.
     * With no title the URL alone is used, and a null item gives an empty prefix; the result is
     * always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String prefix = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist; String album = item.album; String year = item.year;
                boolean noArtist = artist == null || artist.length() == 0;
                boolean noAlbum = album == null || album.length() == 0;
                boolean noYear = year == null || year.length() == 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present; otherwise the title stands alone.
                if (! noArtist || ! noAlbum || ! noYear) {
                    prefix = title + " (";
                    if (! noArtist) {
                        prefix += artist;
                        if (! noAlbum) {
                            prefix += ", " + album;
                            if (! noYear) prefix += ", " + year;
                        }
                        else if (! noYear) prefix += ", " + year;
                    }
                    else if (! noAlbum) {
                        prefix += album;
                        if (! noYear) prefix += ", " + year;
                    }
                    else if (! noYear) prefix += year;
                    prefix += ")";
                }
                else prefix = title;
                // The URL follows the title part after a space; if the title part were empty the
                // URL would be used on its own.
                if (item.hasUrl()) prefix = (prefix.length() > 0) ? prefix + " " + item.url : item.url;
            }
            else if (item.url != null && item.url.length() > 0) {
                prefix = item.url;
            }
        }
        return getString(R.string.listening_to, prefix);
    }

    /**
     * Second step of setting a ringtone, reached once writing system settings is allowed. It
     * remembers the request and the track, asks for external storage write permission, and shows a
     * rationale first when the platform suggests one. When the permission is already held it calls
     * setRingtoneOfType straight away and clears the pending values; otherwise the work continues
     * in onRequestPermissionsResult or ends in the dialog.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionCode = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog, int choice) {
                        // -1 and -2 are the DialogInterface codes for the positive and negative
                        // buttons; only the positive button goes on to request the permission, and
                        // every other outcome clears the pending request.
                        switch (choice) {
                            case -1:
                                // Uses the stored request code so onRequestPermissionsResult can
                                // tell which ringtone type was asked for.
                                ActivityCompat.requestPermissions(Radio155922.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio155922.this.pendingRequestCode);
                                return;
                            case -2:
                                Radio155922.this.pendingRequestCode = -1;
                                Radio155922.this.pendingPermissionCode = -1;
                                return;
                            default:
                                Radio155922.this.pendingRequestCode = -1;
                                Radio155922.this.pendingPermissionCode = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override // android.content.DialogInterface.OnCancelListener
                    public void onCancel(DialogInterface dialog) {
                        Radio155922.this.pendingRequestCode = -1;
                        Radio155922.this.pendingPermissionCode = -1;
                    }
                });
                return;
            }
            // No rationale needed: asks directly and keeps the pending values, which
            // onRequestPermissionsResult reads back.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Maps the request codes to RingtoneManager types; code 3 becomes TYPE_ALARM, the value
        // getRingtoneTypeName knows as 4.
        switch (requestCode) {
            case 1:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionCode = -1;
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing the maximum age the
     * caller accepts. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.action.LOAD", null, this, Radio155922_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the AudioService instance from the binder's serviceRef once binding completes. It
     * refreshes the controls, restarts the pause blink, and reconciles playlists: a service
     * without a playlist gets ours, and a service already holding the same list has its instance
     * adopted here so both sides share one object. A pending autoplay request is honoured only
     * after this sync, because playTrack needs the bound service.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override // android.content.ServiceConnection
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio155922.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio155922.this.serviceBound = true;
            Radio155922.this.updatePlaybackViews();
            // Blink the elapsed time while our playlist is paused
            if (Radio155922.this.audioService != null && Radio155922.this.isPlaylistActive() && Radio155922.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio155922.this.blinker != null) {
                    Radio155922.this.blinker.start();
                }
            }
            // Sync the playlist with the service
            if (Radio155922.this.playlist != null && Radio155922.this.audioService != null) {
                Playlist playlist = Radio155922.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Radio155922.this.audioService.setPlaylist(Radio155922.this.playlist);
                    // The player type 3 is the same value every play, pause and stop path in this
                    // class assigns before talking to the service.
                    Radio155922.this.audioService.playerType = 3;
                    Radio155922.this.audioService.setAutoStart(false);
                }
                else if (Radio155922.this.playlist.isSameAs(playlist)) {
                    // Replacing our copy with the service's instance keeps the adapter's display
                    // in step with the current index and player state the service changes.
                    Radio155922.this.playlist = playlist;
                    Radio155922.this.audioService.playerType = 3;
                    Radio155922.this.audioService.setAutoStart(false);
                    PlaylistAdapter pa = (PlaylistAdapter) Radio155922.this.recyclerView.getAdapter();
                    if (pa != null) pa.setPlaylist(playlist);
                }
                // Play requested track
                if (Radio155922.this.autoPlayTrack >= 0) {
                    Radio155922.this.playTrack(Radio155922.this.autoPlayTrack);
                    Radio155922.this.autoPlayTrack = -1;
                    Radio155922.this.autoPlayPending = false;
                }
                // Or play first track if playlist requires
                else if (Radio155922.this.autoPlayPending) {
                    Radio155922.this.playTrack(0);
                    Radio155922.this.autoPlayPending = false;
                }
            }
        }

        @Override // android.content.ServiceConnection
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio155922.this.serviceBound = false;
        }
    };

    /**
     * Keeps a reference to AudioCacheService once connected and points it at this screen's cache
     * files. audioCacheService is what isCachedFile, CacheUpdateTask and the download menu actions
     * consult; while it is null those actions fall back to sending intents.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override // android.content.ServiceConnection
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio155922.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio155922.this.cacheBound = true;
            Radio155922.this.audioCacheService.setCurrentFile(Radio155922.CACHE_FILENAME);
            Radio155922.this.audioCacheService.loadIfNotMissing(Radio155922.METADATA_FILENAME);
        }

        @Override // android.content.ServiceConnection
        public void onServiceDisconnected(ComponentName name) {
            // artworkLoader is dropped together with the connection.
            Radio155922.this.cacheBound = false;
            Radio155922.this.artworkLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed time view between visible and invisible, so the time blinks
     * while playback is paused; stopBlinking forces it back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            if (Radio155922.this.timeCurrentView != null) {
                Radio155922.this.timeCurrentView.setVisibility(Radio155922.this.titleVisible ? View.VISIBLE : View.INVISIBLE);
                Radio155922.this.titleVisible = ! Radio155922.this.titleVisible;
            }
        }
    });

    private final Handler handler = new Handler();
    /**
     * Polls the service once per second: it writes the position to the seek bar when present and
     * always to the time text, showing "0:00" when the service reports -1. It reposts itself only
     * while the service is playing, so the loop ends by itself after a pause or stop and is
     * restarted by updatePlaybackViews.
     */
    private Runnable positionRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            if (Radio155922.this.audioService != null) {
                if (Radio155922.this.seekBar != null) {
                    int position = Radio155922.this.audioService.getPosition();
                    if (position != -1) {
                        Radio155922.this.seekBar.setProgress(position);
                        Radio155922.this.setTimeText(TimeFormat.format(position));
                    }
                    else {
                        // The -1 marker is written to the seek bar unchanged here, while the text
                        // shows "0:00".
                        Radio155922.this.seekBar.setProgress(position);
                        Radio155922.this.setTimeText("0:00");
                    }
                    if (Radio155922.this.audioService.isPlaying()) {
                        Radio155922.this.seekBar.postDelayed(Radio155922.this.positionRunnable, 1000L);
                    }
                }
                else {
                    int position = Radio155922.this.audioService.getPosition();
                    if (position != -1) {
                        Radio155922.this.setTimeText(TimeFormat.format(position));
                    }
                    else {
                        Radio155922.this.setTimeText("0:00");
                    }
                    if (Radio155922.this.audioService.isPlaying()) {
                        Radio155922.this.timeCurrentView.postDelayed(Radio155922.this.positionRunnable, 1000L);
                    }
                }
            }
        }
    };

    private int lastRotation = -1;

    private int autoPlayTrack = -1;

    /**
     * Both buttons share one listener, which tells them apart by the button code; dismissing the
     * dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called from fetch task callbacks with the item and its stream metadata, which may be null or
     * TrackMetadata.empty(). The work is posted to the main handler because dialogs and views may
     * only be touched on the UI thread. It fills the track info fields and shows dialog 2, whose
     * contents onPrepareDialog then copies into the views.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    Radio155922.this.removeDialog(TRACK_INFO_LOADING_DIALOG_ID);
                    String shoutcastInfo = "";
                    // The comparison with TrackMetadata.empty() is by reference, so only that
                    // exact instance or null skips the stream status section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String delimiter = System.getProperty("line.separator");
                        // When the stream reports a song, it follows the station title after two
                        // line separators, e.g. "Station", blank line, "Artist - Song".
                        Radio155922.this.trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + delimiter + delimiter + metadata.getSongTitle() : item.title;
                        shoutcastInfo = Radio155922.this.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter + Radio155922.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delimiter + Radio155922.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delimiter + Radio155922.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + delimiter + Radio155922.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Radio155922.this.trackInfoTitle = item.title;
                    }
                    Radio155922.this.trackInfoShoutcast = shoutcastInfo;

                    Radio155922.this.trackInfoArtist = "";
                    Radio155922.this.trackInfoAlbum = "";
                    Radio155922.this.trackInfoYear = "";
                    Radio155922.this.trackInfoDescription = item.description;

                    // New content always opens scrolled to the top; onPrepareDialog applies this
                    // offset after layout.
                    Radio155922.this.trackInfoScrollY = 0;
                    Radio155922.this.showingTrackInfo = true;

                    Radio155922.this.showDialog(TRACK_INFO_DIALOG_ID);
                    Radio155922.this.isNewTrackUrl(item.url);
                }
            });
        }
    }

    /** Ends the track info lookup (helpers call it before showing dialog 2). */
    void clearTrackInfoState() {
        this.pendingTask = null;
        this.pendingTrackItem = null;
    }

    /** New track info content starts at the top of the scroll view. */
    void refreshTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** Dialog 2 is filled by onPrepareDialog; nothing to do before it is shown. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Shows the pause button instead of play only when the caller asks for it and this activity's
     * playlist is the one loaded in the service; otherwise play is shown. The buttons are looked
     * up lazily because they live in the layout inflated from the ViewStub.
     */
    private void updatePlayPauseButtons(boolean usePause) {
        boolean showPause = usePause && isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. onPrepareDialog queries a stream
     * only in that case; a null URL or the remembered one shows the dialog with empty metadata
     * instead.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && ! url.equals(this.lastBadHtml);
    }

    /**
     * First step for ringtone changes on systems where writing settings is not yet allowed: it
     * remembers the request and track and explains the need in a dialog. The positive button opens
     * the system write-settings screen for this package with REQ_MANAGE_WRITE_SETTINGS, and
     * onActivityResult continues from there; any other outcome clears the pending values.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionCode = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case -2:
                        Radio155922.this.pendingRequestCode = -1;
                        Radio155922.this.pendingPermissionCode = -1;
                        return;
                    case -1:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                        Radio155922.this.startActivityForResult(intent, Radio155922.REQ_MANAGE_WRITE_SETTINGS);
                        return;
                    default:
                        Radio155922.this.pendingRequestCode = -1;
                        Radio155922.this.pendingPermissionCode = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override // android.content.DialogInterface.OnCancelListener
            public void onCancel(DialogInterface dialog) {
                Radio155922.this.pendingRequestCode = -1;
                Radio155922.this.pendingPermissionCode = -1;
            }
        });
    }

    /**
     * Reuses a single Toast so a new message replaces the one on screen instead of queueing behind
     * it; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the shuffle mode to this activity's playlist and to the service's playlist, which
     * may be the same object, then stores it under PLAYLIST_MODE so getShuffleMode and later
     * playlist loads pick it up. commit writes synchronously before the toast appears.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (this.audioService != null) {
            p = this.audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service is told through setRepeatMode, the
     * local playlist gets the field, and the value is stored under REPEAT_MODE, which
     * PlaylistManagerReceiver reads when a playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * True only when the cache service is connected, the cached file name is non-empty and the
     * local path the service maps it to exists on disk. CacheUpdateTask uses it to decide whether
     * a cache entry is backed by a real file.
     */
    private static boolean isCachedFile(Radio155922 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getLocalPath(path)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The position is remapped only when the service holds a list that is not our
                // current one but is the same list as the freshly loaded copy; a service playing
                // an unrelated list is left untouched by the early return.
                if (!current.isEqualTo((Object) this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The saved index is trusted only when it still points at the item the service
                    // is playing; otherwise the item is looked up in the new list by identity and
                    // then by URL, giving -1 when nothing matches.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state so the adapter shows the
                // right play/pause marker.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Sets the colour of the playback controls and texts. A value of -1 means take the text colour
     * of the toolbar theme; if that theme attribute is missing, the previous textColor is kept.
     * defaultTextColor is then derived from textColor through the theme's tint. Play, pause and
     * stop icons get a SRC_IN filter, which recolours the icon shape while keeping its alpha.
     */
    private void applyTextColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        this.defaultTextColor = this.textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.defaultTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeResId), this.textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and for the ringtone type that the device has telephony.
     * Each failed check shows a toast and stops. On success SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type, and does the work in the background.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm sounds do
                    // not need a phone radio.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use and caches it; onStop does not clear this reference.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Plays the track at index: the playlist's current index is set first so the service starts at
     * it, and the adapter must have an item there and the service must be bound. The playlist is
     * handed to the service and a play intent carries TRACK_INDEX. Clearing trackTitleView makes
     * the next updatePlaybackViews write the new now-playing text, because that method sets the
     * status only while the view reference is null.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind it, and
            // onServiceConnected refreshes the views once the connection is made.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackViews();
        }
    }

    /**
     * The text is also kept in statusText so onSaveInstanceState can restore it and the Stopped
     * and NOW_PLAYING handlers can compare against it.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts: 1 ringtone, 2 notification, 4
     * alarm. Any other value throws IllegalArgumentException, so callers must convert request code
     * 3 to type 4 first, as requestRingtonePermission and onRequestPermissionsResult do.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * descriptor with path, mode and id is published as the manager's current playlist first, and
     * the intent then carries the ids of the files, titles, descriptions and types arrays.
     * SAVE_AFTER_EXPANDING makes the manager store the result under PLAYLIST_FILENAME. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio155922_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio155922/radio_playlist_551366_260045_155922";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio155922_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio155922_track_files);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio155922_track_titles);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio155922_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio155922_track_types);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, then scrolls to the
     * position saved by saveListState. It then serves a pending autoplay: an explicit track from
     * the launching intent wins over autoPlayPending. Because && binds tighter than ||, playback
     * starts when the service is stopped, or when it is paused on a different playlist; a service
     * paused on this same list is left alone.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio155922));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                // The explicit track request is consumed even when playback was not started, so it
                // cannot fire again later.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Playback modes are kept in this named file. The list position and player state go to
     * getPreferences(MODE_PRIVATE) instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: a stored PLAYLIST_MODE wins, then this activity's playlist, then
     * the service, and SEQUENTIAL when none exists. Enum.valueOf throws on a stored name that is
     * not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) for updatePlaylistView to
     * restore, plus the player state and current track of the playlist. It runs from onPause and
     * before a refresh so the list returns to the same place.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same list;
     * playback UI updates and service commands depend on this check.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The time view is forced visible because the blinker may have stopped in its hidden phase.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Clears the seek bar and the time text, looking the seek bar up on first use.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * From API 23 the app needs the special write-settings grant; earlier versions allow it
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager is treated as having
     * telephony, so the ringtone entry stays available.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Replaces the refresh action with a spinner when the menu item exists. Before the menu is
     * built it only sets progressRunning, and onCreateOptionsMenu calls this method again once the
     * item is there; after the spinner is shown the flag is false again.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            pending = false;
        } else {
            pending = true;
        }
        this.progressRunning = pending;
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressRunning = false;
    }

    /**
     * Refreshes the controls only while this activity's playlist is the one in the service. If the
     * player is active it writes the now-playing text when the title view has not been looked up,
     * shows the position, and restarts the one-second polling; removing callbacks first keeps only
     * one poll queued. The play/pause pair always follows isPlaying.
     */
    private void updatePlaybackViews() {
        if (this.audioService != null && isPlaylistActive()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    setStatusText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.positionRunnable);
                    this.timeCurrentView.postDelayed(this.positionRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist as the manager's current one and asks it to write
     * PLAYLIST_FILENAME; PLAYLIST_SAVED comes back to PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.action.SAVE", null, this, Radio155922_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio155922_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Adapter row tap; negative positions, which a recycled row may report, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The group id encodes the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back as the track index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio155922_activity_title);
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

    /**
     * Asks the shared ParentChecker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen: if writing is now allowed and a
     * request is pending, the flow goes on to the storage permission step in
     * requestRingtonePermission; otherwise the pending values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPermissionCode != -1) {
                    requestRingtonePermission(this.pendingRequestCode, this.pendingPermissionCode);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands the playlist to the service and starts at the
     * current index, or 0 with no playlist. Pause and stop only send the matching service action.
     * Prev and next go through the service while our list is the active one; otherwise they only
     * move the local index and redraw the list, so nothing plays.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // A playlist with no current track passes -1 as TRACK_INDEX.
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlaylistActive()) {
                        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlaylistActive()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE based on the stored or effective
                    // mode, and confirms with a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                    // playlist or mode counts as OFF, so the first tap then selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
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
    }

    /**
     * Handles the track context menu. The item id is the track index and the group id selects the
     * action; an id of -1 goes to the superclass. Track info only stores the item and shows the
     * loading dialog, because onPrepareDialog starts the actual fetch. Ringtone, notification and
     * alarm go through the write-settings step when needed and then the storage permission. Groups
     * 11 to 19 drive the cache and the player for one track. Cases that do nothing still report
     * the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(itemId);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    // onPrepareDialog for the loading dialog reads this field to decide which
                    // fetch task to start.
                    this.pendingTrackItem = trackItem;
                    showDialog(TRACK_INFO_LOADING_DIALOG_ID);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    // Writing settings already allowed: skip to the storage permission step;
                    // otherwise the settings screen comes first.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                        return true;
                    }
                    requestSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                        return true;
                    }
                    requestSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                        return true;
                    }
                    requestSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(itemId);
                        if (trackItem != null) {
                            String text = buildNowPlayingText(trackItem);
                            // The fallback names the app when the built text is empty.
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Download with autoplay: the play intent names the track, player type,
                        // playlist id and manager prefix, and carries a PendingIntent that reloads
                        // the playlist file. Each PendingIntent gets its own code from
                        // RequestCodes.next so the two do not replace each other. The play intent
                        // is fired when the download completes, either through the bound cache
                        // service or through a DOWNLOAD intent to the service.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX", Radio155922_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio155922_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent the download would have nothing to start
                        // afterwards, so the user is told and nothing is downloaded.
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(trackItem.url, false, true, pendingPlay);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", trackItem.url);
                            downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    // Queues a download without autoplay, only for downloadable tracks that are
                    // not live streams.
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(trackItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", trackItem.url);
                        downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.url);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only on the track that is current in the active playlist, so
                // selecting them on another row does nothing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Resets the saved playback position to 0: the current track of the active list is
                // stopped first, and other tracks only have their cached position cleared. The
                // list is redrawn when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy through the cache service, or through a DELETE intent
                // when it is not connected.
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(trackItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", trackItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen and chooses where the playlist comes from. The controls are inflated into
     * the ViewStub and wired before the list is set up, saved state is restored, and an
     * AutoPlayTrack index is read only on a fresh start. If the playlist manager is already busy,
     * the screen waits for its broadcast; an expandable playlist is loaded from file, and any
     * other is built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio155922_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own layout file.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // appNameResId stays -1 until it is set here from AppInfo.getAppNameResId. It is later
        // passed to AppInfo.getAppName for the fallback share text.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info dialog state, status text and refresh flags saved by
        // onSaveInstanceState; a pending track item alone also counts as restoring track info.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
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
                setStatusText(this.statusText);
            }
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not play the requested
        // track a second time.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Radio155922_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio155922_track_types, R.array.Radio155922_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Accepts a stored playlist up to 86400000 ms (one day) old; while track info is
                // shown or being restored, 0 is passed instead.
                startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio155922/radio_playlist_551366_260045_155922";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio155922_track_files, R.array.Radio155922_track_titles, R.array.Radio155922_track_descriptions, R.array.Radio155922_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed from the resources while a manager job is
            // still running; after a restart they come from the bundle.
            if (bundle == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio155922_track_types, R.array.Radio155922_track_files);
            }
            if (Radio155922_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control music volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            // The starting rotation is stored in lastRotation.
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyTextColor take its colour from the toolbar theme.
        applyTextColor(-1);
    }

    /**
     * Creates the two managed dialogs. Dialog 2 keeps its inflated view in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position; closing it
     * either way clears showingTrackInfo. Dialog 3 is the loading spinner, and cancelling it
     * cancels the running fetch and removes the dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio155922.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio155922.this.showingTrackInfo = false;
                    }
                }).create();
            case TRACK_INFO_LOADING_DIALOG_ID:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Radio155922.this.pendingTask != null) {
                                Radio155922.this.pendingTask.cancel(true);
                                Radio155922.this.pendingTask = null;
                                Radio155922.this.pendingTrackItem = null;
                                Radio155922.this.removeDialog(TRACK_INFO_LOADING_DIALOG_ID);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. The share action is kept and shown as an action (2 is
     * SHOW_AS_ACTION_ALWAYS) with its icon, or removed. The refresh action is kept only for
     * expandable playlists, and a spinner requested earlier through progressRunning is started
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareButtonVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch so its callback cannot try to show a dialog after the activity is
     * gone.
     */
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

    /**
     * Handles the options menu; items that leave handled false are passed to the superclass.
     * Refresh saves the list position and rebuilds the playlist. The repeat items require a
     * playlist and set the mode without a toast. Share takes the now-playing text and current URL
     * from an active service, or builds the text from the playlist's current item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    saveListState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    if (this.audioService != null && this.audioService.isActive()) {
                        String nowPlaying = this.audioService.getNowPlayingText();
                        // A now-playing text equal to the no_track placeholder adds nothing, but
                        // the URL may still be appended.
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.url;
                        }
                    } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        this.configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it copies the title and each optional
     * section into the view, hiding heading, divider and text when a value is empty, and restores
     * the scroll offset after layout. For dialog 3 it starts a fetch based on the pending item:
     * live streams are queried for stream status, assets are read through a file descriptor, other
     * tracks through their URL. All of them end in a listener that replaces the loading dialog
     * with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio155922.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == TRACK_INFO_LOADING_DIALOG_ID) {
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewTrackUrl(trackItem.url)) {
                        this.pendingTrackItem = trackItem;
                        TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                Radio155922.this.showTrackInfo(trackItem, metadata);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.url});
                        return;
                    }
                    // A stream that should not be queried still opens the info dialog, with the
                    // station details only.
                    showTrackInfo(trackItem, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackItem = trackItem;
                TrackInfoListener tagsListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) { String title = info.title, artist = info.artist, album = info.album, year = info.year;
                        Radio155922.this.pendingTask = null;
                        Radio155922.this.pendingTrackItem = null;
                        Radio155922.this.removeDialog(TRACK_INFO_LOADING_DIALOG_ID);
                        Radio155922.this.trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                        Radio155922.this.trackInfoArtist = artist;
                        Radio155922.this.trackInfoAlbum = album;
                        Radio155922.this.trackInfoYear = year;
                        Radio155922.this.trackInfoShoutcast = "";
                        Radio155922.this.trackInfoDescription = trackItem.description;
                        Radio155922.this.trackInfoScrollY = 0;
                        Radio155922.this.showingTrackInfo = true;
                        Radio155922.this.showDialog(TRACK_INFO_DIALOG_ID);
                    }
                };
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                    this.pendingTask = assetTask;
                    try {
                        String url = trackItem.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets live under the playlist folder when one is set, e.g. folder
                        // "music" and URL "a.mp3" give "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio155922.this.showTrackInfo(trackItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataFetchTask remoteTask = new MetadataFetchTask(tagsListener);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.url});
                return;
            }
            // Nothing to fetch: the spinner is removed on the next loop turn instead of being left
            // up.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio155922.this.removeDialog(TRACK_INFO_LOADING_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission step: a grant (0 is PERMISSION_GRANTED) sets the sound for
     * the remembered track, with request code 3 mapped to ringtone type 4, the alarm type. Denial
     * does nothing, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        int ringtoneType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingPermissionCode;
                    ringtoneType = 1;
                    setRingtoneOfType(trackIndex, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingPermissionCode;
                    ringtoneType = 2;
                    setRingtoneOfType(trackIndex, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingPermissionCode;
                    ringtoneType = 4;
                    setRingtoneOfType(trackIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionCode = -1;
    }

    /**
     * Coming back from the background with an expandable playlist: an EXPANDED status rebuilds it,
     * a SAVED status reloads the file with the one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio155922_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state onCreate reads back under the same keys. The scroll position is taken from
     * the live dialog view only while track info is shown; otherwise the bundle has no offset and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service (BIND_AUTO_CREATE also creates it) unless a bind is already in place
     * or on its way, and registers three local receivers for playback, ringtone and playlist
     * manager broadcasts. Each receiver is created only when its field is null, so a repeated
     * onStart does not register twice; onStop unregisters and clears them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The service is bound only once: serviceStarted stays true from here, or from playTrack,
        // until onStop unbinds. BIND_AUTO_CREATE makes binding also create the service.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
            // Filters with a category only match intents that carry it, so the senders must add
            // DEFAULT as well.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        updatePlaybackViews();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache reconciliation, and unbinds with both flags reset so the next onStart binds again. The
     * receivers are unregistered, the blink and the position polling stop, and cached view
     * references are dropped so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio155922_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        stopBlinking();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.positionRunnable);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background colour of -1 leaves the controls bar as it is; the foreground colour goes to
     * applyTextColor, where -1 means fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTextColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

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
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current playlist
     * with the stored repeat and shuffle modes, sync it with the service and refresh the list.
     * NOT_LOADED falls back to expanding from resources. ERROR with ERROR_EXPANDING stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = false;
            if (loaded) {
                // Whether the service gets the new list is decided before this.playlist is
                // replaced, so it compares against the list the screen showed before the load.
                if (Radio155922.this.audioService != null
                        && (Radio155922.this.audioService.getPlaylist() == null || Radio155922.this.audioService.getPlaylist().isSameAs(Radio155922.this.playlist))) {
                    updateService = true;
                }
                // A loaded playlist always starts with the repeat mode stored under REPEAT_MODE and
                // with the shuffle mode from getShuffleMode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        Radio155922.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio155922.this.getShuffleMode();
                Playlist loadedPlaylist = Radio155922_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio155922.this.playlist = loadedPlaylist;
                    Radio155922.this.playlist.repeatMode = repeatMode;
                    Radio155922.this.playlist.shuffleMode = shuffleMode;
                    Radio155922.this.syncServicePlaylist(Radio155922.this.playlist);
                    Radio155922.this.updatePlaylistView();
                    // The loaded list is written back at once so the file holds the modes just
                    // applied.
                    Radio155922.this.savePlaylist();
                    if (updateService) {
                        Radio155922.this.audioService.setPlaylist(Radio155922.this.playlist);
                        Radio155922.this.audioService.playerType = 3;
                    }
                    Radio155922.this.updatePlaybackViews();
                    if (Radio155922.this.audioService != null && Radio155922.this.isPlaylistActive()
                            && Radio155922.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio155922.this.startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Radio155922.this.expandPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio155922.this.audioService != null
                        && (Radio155922.this.audioService.getPlaylist() == null || Radio155922.this.audioService.getPlaylist().isSameAs(Radio155922.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        Radio155922.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio155922.this.getShuffleMode();
                Playlist expandedPlaylist = Radio155922_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio155922.this.playlist = expandedPlaylist;
                    Radio155922.this.playlist.repeatMode = repeatMode;
                    Radio155922.this.playlist.shuffleMode = shuffleMode;
                    Radio155922.this.syncServicePlaylist(Radio155922.this.playlist);
                    Radio155922.this.updatePlaylistView();
                    if (updateService) {
                        Radio155922.this.audioService.setPlaylist(Radio155922.this.playlist);
                        Radio155922.this.audioService.playerType = 3;
                    }
                }
                // The spinner is stopped even when the manager had no playlist to hand over.
                Radio155922.this.stopRefreshProgress();
                return;
            }
            if (!"net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app551366.Radio155922.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // PlaylistStatus.valueOf throws if the extra holds a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio155922.this.stopRefreshProgress();
                            return;
                        default:
                            return;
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
     * Turns service broadcasts into UI updates, but only while this activity's playlist is the one
     * the service holds. STATE_CHANGED sets the buttons, blink and status for the new state and
     * redraws the list; POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED
     * updates the status line; ERROR shows the message in it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio155922.this.isPlaylistActive()) {
                return;
            }
            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws on a missing or unknown state extra.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Preparing:
                        if (Radio155922.this.audioService != null) {
                            Radio155922.this.setStatusText(Radio155922.this.audioService.getNowPlayingText());
                        }
                        Radio155922.this.updatePlayPauseButtons(true);
                        Radio155922.this.stopBlinking();
                        if (Radio155922.this.seekBar != null) {
                            Radio155922.this.seekBar.setProgress(0);
                        }
                        Radio155922.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio155922.this.resetProgress();
                        Radio155922.this.updatePlayPauseButtons(false);
                        Radio155922.this.stopBlinking();
                        // On stop, the status line is cleared unless it already shows the no_track
                        // placeholder.
                        if (Radio155922.this.statusText != null
                                && !Radio155922.this.statusText.equals(Radio155922.this.getString(R.string.no_track))) {
                            Radio155922.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        Radio155922.this.updatePlaybackViews();
                        Radio155922.this.updatePlayPauseButtons(true);
                        Radio155922.this.stopBlinking();
                        break;
                    case Paused:
                        Radio155922.this.updatePlayPauseButtons(false);
                        Radio155922.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn so the row markers follow the new state.
                RecyclerView.Adapter adapter = Radio155922.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio155922.this.seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    Radio155922.this.seekBar.setProgress(position);
                    Radio155922.this.setTimeText(TimeFormat.format(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                Radio155922.this.setTimeText(TimeFormat.format(position));
                return;
            }
            if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; after a stop a new text is
                // blanked unless the line already shows that placeholder.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio155922.this.audioService != null && Radio155922.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio155922.this.statusText != null
                            && !Radio155922.this.statusText.equals(Radio155922.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio155922.this.getString(R.string.no_track);
                }
                Radio155922.this.setStatusText(nowPlaying);
                return;
            }
            if (!"net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio155922.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache states of the playlist's tracks with the files and the player
    final class CacheUpdateTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = Radio155922.this.playlist;
            boolean changed = false;
            if (playlist != null && Radio155922.this.audioCacheService != null) {
                // Both flags come from CacheSettings: whether the cache is enabled and whether
                // automatic download is on; a disabled cache makes every cached entry count as
                // missing.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (Radio155922.this.audioService != null) {
                    boolean samePlaylist = Radio155922.this.playlist.isSameAs(Radio155922.this.audioService.getPlaylist());
                    // For a foreign playlist AudioItem.empty() stands in, so no item here counts
                    // as the current track.
                    AudioItem currentItem = samePlaylist ? Radio155922.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Radio155922.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = Radio155922.this.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (Radio155922.this.audioCacheService.contains(url)) {
                                CacheItem cacheItem = Radio155922.this.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A track marked cached whose file is gone, or whose cache is
                                    // disabled, is unmarked.
                                    if (!(storageAvailable && isCachedFile(Radio155922.this, cacheItem.fileName))) {
                                        Radio155922.this.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFile(Radio155922.this, cacheItem.fileName)) {
                                        Radio155922.this.audioCacheService.setCached(url, true);
                                    } else {
                                        Radio155922.this.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // With automatic download on, queued entries are queued again, but
                                // only for downloadable tracks that are not live streams.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        Radio155922.this.audioCacheService.queueDownload(item.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack)) {
                                    Radio155922.this.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state leaves it
                            // unchanged.
                            if (samePlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState playbackStatus;
                                if (Radio155922.this.audioService.isPlaying()) {
                                    if (Radio155922.this.audioService.isStreaming()) {
                                        service = Radio155922.this.audioCacheService;
                                        playbackStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = Radio155922.this.audioCacheService;
                                        playbackStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!Radio155922.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = Radio155922.this.audioCacheService;
                                    playbackStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = Radio155922.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = Radio155922.this.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (Radio155922.this.audioCacheService.contains(url)) {
                                CacheItem cacheItem = Radio155922.this.audioCacheService.getItem(url);
                                // Same file checks as above, used when the audio service is not
                                // connected: unmark missing cached files and settle finished
                                // downloads.
                                if (cacheItem.cached) {
                                    if (storageAvailable && isCachedFile(Radio155922.this, cacheItem.fileName)) {
                                        continue;
                                    }
                                    Radio155922.this.audioCacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFile(Radio155922.this, cacheItem.fileName)) {
                                        Radio155922.this.audioCacheService.setCached(url, true);
                                    } else {
                                        Radio155922.this.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Radio155922.this.playlist != null) {
                AudioCacheService service = Radio155922.this.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Radio155922.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Radio155922.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
