/*
 * Drives a radio playlist screen: it gets a playlist, shows it in a RecyclerView, and controls an
 * AudioService by sending it start intents, then redraws the play/pause buttons, track title and
 * elapsed time from the service's local broadcasts. onCreate either asks
 * Radio155964_PlaylistManager to load or expand the playlist, with the answer coming back through
 * PlaylistManagerReceiver, or builds the playlist at once from resource arrays. onStart binds the
 * audio service and registers three receivers, and onStop undoes both, so the fields playlist and
 * audioService are the state nearly every method reads. isPlayingCurrentPlaylist gates most UI
 * updates, so playback of some other playlist in the same service leaves this screen untouched.
 * Ringtone actions pass through a chain of permission requests before SetRingtoneService starts,
 * and track info is fetched through two managed dialogs.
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
 * The three interfaces let this activity receive button clicks from the control bar, row taps from
 * PlaylistAdapter, and context-menu callbacks for individual rows, all dispatched to methods
 * below.
 */
public class Radio155964 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    private static boolean enabled = true;

    /**
     * Shared by all instances and used only by isParentReachable, which passes the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the app-name resource is not resolved yet; onCreate fills it in, and the share
     * actions use it to build fallback text when no track text is available.
     */
    int appNameResId = -1;
    /**
     * Written by onToolbarSwatchReady only when the swatch color is not 0xffffffff, then used as
     * the background of the music controls layout.
     */
    private int toolbarColor;

    /**
     * Holds the ringtone action waiting on a permission (1 ringtone, 2 notification, 3 alarm) and
     * doubles as the runtime-permission request code; -1 means nothing is pending, and every path
     * that ends the flow resets it together with pendingItemIndex.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position the pending ringtone action applies to; kept across the permission dialogs
     * and the settings screen so onRequestPermissionsResult and onActivityResult know which item
     * to use.
     */
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart; STREAM is only the value before the first
     * start.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and carried through instance state so a recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh spinner made before the refresh menu item existed;
     * onCreateOptionsMenu replays it through updateRefreshAction once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist comes from the playlist manager rather than being built directly;
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A request to start the first track once both the playlist and the bound service exist;
     * onServiceConnected and setupAdapter each consume it, whichever of them sees both ready.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean retainingConfig;

    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set the moment
     * bindService is called, so onStart and playTrack do not bind twice while a connection is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a background sync never outlives the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track index passed by the launching intent under "AutoPlayTrack"; -1 means none, and the
     * value is reset to -1 once consumed so the track is started only one time.
     */
    private int autoPlayTrack = -1;
    /**
     * Text and icon tint for the control bar, replaced by applyToolbarTint; the initial value
     * stays only if the toolbar theme attribute cannot be resolved.
     */
    private int tintColor = 0xdfffffff;
    private int themedColor = 0xdfffffff;
    /**
     * Display rotation recorded in onCreate; -1 means no display was available.
     */
    private int rotation = -1;

    /**
     * Per-feature switches for the row context menu; onCreateItemContextMenu adds an entry only
     * when its switch is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action, shown always in the toolbar, or
     * removes it.
     */
    private boolean shareVisible = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * The visibility the next blink tick applies; flipped after every tick so the elapsed time
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;

    /**
     * Created when the activity is constructed on the main thread, so posts from task listeners
     * run the dialog and field updates back on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved across recreation and reapplied after layout in
     * onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The info fields below are filled by fetchTrackInfo or the asset-error path, saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt with the same
     * text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is in progress; a non-null value restored in onCreate means a
     * lookup was running when the activity was destroyed.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup returned null metadata; differsFromLastHtml uses it
     * to skip repeating a failed stream lookup, and volatile makes a write from a listener on
     * another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onCreate uses it to choose the playlist cache age.
     */
    boolean showingTrackInfo;

    /**
     * Each tick toggles the elapsed-time view, giving the paused-state blink; every place that
     * stops the blinker also forces the view back to VISIBLE, because a stop can land on a hidden
     * phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position, writes it to the seek bar when there is one and to the
     * time text, and reschedules itself one second later only while the service reports playing,
     * so pausing or stopping ends the chain without any explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 is the service's value for no known position and is shown as 0:00 instead
                    // of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The repost rides on the seek bar when it exists, otherwise on the time view
                    // below, so the callback can be removed from whichever view holds it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Binding callback for AudioService; on connect it resolves the service, syncs playlists in
     * both directions and fires any queued auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service rather than the service itself, and
            // get() can yield null, which is why every step below checks audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs first so a reconnect shows the current title, time and buttons; it returns at
            // once if the service is playing some other playlist.
            refreshPlaybackUi();

            // Reconnecting to a paused session of this playlist restarts the blink, since the
            // Paused broadcast that normally starts it may have come while unbound.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                    
                // An empty service takes this playlist; when the service already holds the same
                // playlist, this activity adopts the service's instance instead, so both share one
                // object with its current index and player state, and the adapter is pointed at
                // it.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    // recyclerView is set in onCreate, which always runs before onStart requests
                    // the bind.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // autoPlayTrack wins over pendingAutoPlay; both are cleared after use, so a later
                // reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    
    private ArtworkLoader artworkLoader;
    /**
     * Connection for the cache service; on connect it points the service at one cache file name
     * and loads another if it is present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio155964_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            artworkLoader = null;
        }
    };

    /**
     * Accepts broadcasts from the cache service but takes no action on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's local broadcasts and updates the control bar; registered in
     * onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other playlist are dropped here, so only playback of this
            // playlist changes this screen.
            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                // The player type extra is read but its value is not used.
                intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the state extra is missing or is not a PlaybackState
                // name, so senders must always include a valid state.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // onStop drops the cached seek bar, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        // The title is blanked on stop unless it already shows the no-track
                        // placeholder, which is kept so an idle player still says no track.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Preparing already shows the pause button and zeroed time, so the user can
                    // pause a slow stream before its first sample plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayPauseButtons(true);
                        
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        // refreshPlaybackUi restarts the one-second progress updater, which
                        // stopped itself while the service was not playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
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

                // Redraws every row so the highlighted current track and state icons follow the
                // new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position is formatted the same way the progress updater formats
                    // positions, so jumps and ticks agree.
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            } else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");

                // Empty or null text becomes the no-track placeholder; otherwise, when the service
                // is stopped and the title is not already the placeholder, the text is blanked, so
                // a stopped player with "Song A" showing ends with an empty title rather than the
                // stale name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState ps = audioService.getPlaybackState();
                    
                    if (ps == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update on a track change
            } else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title as it is.
                String message = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error actions; neither result changes
     * anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from Radio155964_PlaylistManager and installs the loaded or expanded
     * playlist, or starts expansion when loading fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist loaded, refresh ui
                boolean localAdded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored repeat mode (OFF when unset) and the saved shuffle mode override
                // whatever modes the loaded playlist carries; valueOf throws if the stored name is
                // not a RepeatMode.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();

                // The manager hands the playlist over through a static slot rather than the
                // broadcast intent.
                Playlist updatedPlaylist = Radio155964_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaylistMode;

                    // Runs before setupAdapter so the service's current index is copied into the
                    // new playlist before the list is drawn from it.
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    // Writes the loaded playlist back to the same file, through the same static
                    // slot the manager read from.
                    savePlaylist();

                    if (localAdded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap, the title, time and buttons are redrawn, and a paused
                    // session restarts the blink exactly as onServiceConnected does.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState ps = audioService.getPlaybackState();

                        if (ps == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist not loaded, expand the static playlist
                expandPlaylist();

            } else if ("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same installation as the loaded case, but without saving here, since
                // expandPlaylist asked the manager to save after expanding, and the refresh
                // spinner is stopped at the end.
                boolean localAdded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();

                Playlist updatedPlaylist = Radio155964_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaylistMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    if (localAdded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopProgress();
            } else if ("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; load and save errors leave the screen
                // unchanged, and valueOf throws if the status is not a PlaylistStatus name.
                String status = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's current playback state, returning whether anything changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio155964 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per run; with caching disabled fileExists is always
                // false below, so every cached flag is cleared and every downloaded record is
                // reset.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean queuingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    Playlist audioPlaylist = activity.audioService.getPlaylist();
                    // Only when this playlist is the one in the service is the service's current
                    // item used for comparison; otherwise AudioItem.empty() is the comparison
                    // item.
                    boolean localAndService = playlist.isSameAs(audioPlaylist);
                    AudioItem nowPlayingClone = localAndService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();

                    for (int i = 0; i < playlistSize; i++) {
                        // Checked once per item, so the cancel in onStop ends a long pass between
                        // items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String id = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(nowPlayingClone);

                            if (activity.cacheService.isLoaded(id)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(id);

                                // A record marked cached whose file is gone, or whose name is
                                // empty, loses its cached flag.
                                if (cacheItem.cached) {
                                    boolean fileExists = cachingEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists();

                                    if (! fileExists) {
                                        activity.cacheService.setFlag(id, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.cacheService.setFlag(id, true);
                                    } else {
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads start only when auto-download is on, and only
                                // for downloadable items that are not live streams.
                                if (queuingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // start queued downloads when queuing is enabled
                                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (! localAndService || ! isCurrent) {
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when neither
                            // holds.
                            if (localAndService && isCurrent) {
                                CacheItem.CacheState newState = null;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                if (newState != null) {
                                    activity.cacheService.setStatus(id, newState);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service, only the file checks run, since there is no
                    // current item to compare.
                    int playlistSize = playlist.size();

                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String id = audioItem.uri;

                            if (activity.cacheService.isLoaded(id)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(id);

                                if (cacheItem.cached) {
                                    boolean fileExists = cachingEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists();

                                    if (! fileExists) {
                                        activity.cacheService.setFlag(id, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.cacheService.setFlag(id, true);
                                    } else {
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.cacheService != null) {

                }
            }

            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Cancelled runs never redraw, and an unchanged pass skips the redraw to avoid
            // needless rebinding of rows.
            Boolean updated = (Boolean) result;

            if (! isCancelled()) {
                if (updated) {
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

    /**
     * Mirror of the title text; saved in instance state and compared against the no-track
     * placeholder by the broadcast handlers.
     */
    private String statusText;
    
    /**
     * Updates statusText even when no title view exists, and looks the view up again when onStop
     * or playTrack has dropped it.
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

    /**
     * Looks the time view up again if it was never found; with no view the text is silently
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Hands newPlaylist to the service while carrying over the service's position when both
     * describe the same playlist. Example: the service's old copy is at index 2 but its current
     * item "b.mp3" sits at index 7 in the new copy; the item check fails, indexOf or indexOfUri
     * finds 7, and the new playlist is set to 7 before the handover.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist pl = audioService.getPlaylist();

            if (pl != null) {
                // Playlist.prepare runs before the comparisons below.
                Playlist.prepare();

                // Compares against the playlist field, which both callers have already set to
                // newPlaylist; when the service's copy equals it, the index sync is skipped but
                // the state is still copied and the handover still happens.
                if (! pl.isEqualTo(playlist)) {
                    // A service playing some other playlist is left alone: this returns before any
                    // handover.
                    if (! pl.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = pl.getCurrentIndex();

                    // The service's index is trusted only if the item there is still the service's
                    // current item; otherwise the item is looked up by identity, then by URI, and
                    // -1 results when the service has no current item.
                    if (index == -1 || ! AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem plItem = audioService.getCurrentItem();

                        if (plItem != null) {
                            index = newPlaylist.indexOf(plItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(plItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not found in the new playlist leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied even when no index sync happened, so the rows show
                // the service's state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, restores the
     * scroll position savePrefs stored, and then consumes a queued auto-play if the service is
     * bound.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio155964);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // These are the activity-private preferences, separate from the named file getPrefs opens
        // for shuffle and repeat modes.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            int firstVisibleItem = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist ap = audioService.getPlaylist();
                boolean sameItem = playlist.isSameAs(ap);

                // A queued track starts only if the service is stopped, or paused on some other
                // playlist; a paused session of this playlist and any playing session are not
                // interrupted, yet the request is cleared in every case.
                if (audioService.isStopped() || audioService.isPaused()) {
                    if (audioService.isStopped() || ! sameItem) {
                        playTrack(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                Playlist ap = audioService.getPlaylist();
                boolean sameItem = playlist.isSameAs(ap);

                if (audioService.isStopped() || audioService.isPaused()) {
                    if (audioService.isStopped() || ! sameItem) {
                        playTrack(0);
                    }
                }
            } else {
                // With nothing queued this returns early; pendingAutoPlay is already false on this
                // path.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Sets the index locally even with no service, but starts playback only when the adapter has
     * an item at that index and a service is bound.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                // The play action string comes from the service itself, and the index travels as
                // an extra so the service selects the same track.
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
                startService(startIntent);
                // Dropping the cached title view makes the next refreshPlaybackUi set the title
                // again, since it writes the title only when no view is cached.
                trackTitleView = null;

                // When the connection was lost the start intent is reused to bind again, and
                // onServiceConnected then redraws the UI.
                if (! serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text from an item's fields, wrapped in the listening_to format. Example: title
     * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)", then " " and the URI
     * when the item has a URL; with no title only the URI is used, and with neither the format
     * gets an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String result = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";

                    // Album leads when present, then artist and year follow after commas; without
                    // an album the artist leads, and the year stands alone if it is the only
                    // extra.
                    if (hasAlbum) {
                        title = title + album;

                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (audioItem.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    result = title + audioItem.uri;
                } else {
                    result = title;
                }
            } else {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this playlist; otherwise only the
            // local cursor moves and the list is redrawn to show the new highlight.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // MANUAL tells the playlist the step came from the user.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode and shows a toast
            // naming the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist or
            // mode as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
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

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, using the key
        // "material".
        return parentChecker.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shows exactly one of play and pause when both views exist; a playing service counts only if
     * it is playing this playlist, so another screen's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean mediaPlaying) {
        mediaPlaying = mediaPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (mediaPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (mediaPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws title, time and buttons from the service, but only while the service holds this
     * playlist.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || ! isPlayingCurrentPlaylist()) {
            return;
        }

        if (audioService != null && audioService.hasCurrentTrack()) {
            // The title is written only when no view is cached, so a title set by a broadcast is
            // not overwritten on every refresh.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();

            if (position != -1) {
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing before posting keeps a single updater chain; two chains would tick
                    // twice per second.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Asks the playlist manager to save this playlist to its JSON file; the static slot is filled
     * before the service starts so the manager reads this playlist.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.action.SAVE",
                null,
                this,
                Radio155964_PlaylistManager.class);

        savePlaylistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155964_playlist.json");
        Radio155964_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards, seeding the static slot with a base playlist that has this path, AUTOMATIC
     * source, the saved shuffle mode, repeat OFF and the class name as id. The result arrives as
     * PLAYLIST_EXPANDED, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent createPlaylistIntent = new Intent("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio155964_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio155964/radio_playlist_551366_260045_155964";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio155964_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        createPlaylistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio155964_track_files);
        createPlaylistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio155964_track_titles);
        createPlaylistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio155964_track_descriptions);
        createPlaylistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio155964_track_types);
        createPlaylistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155964_playlist.json");
        createPlaylistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(createPlaylistIntent);
        updateRefreshAction();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Out-of-range positions get no menu at all.
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            // Every entry uses the row position as its item id and the action as its group id,
            // which is how onContextItemSelected recovers both.
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_ITEM_GROUP, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, as judged by hasTelephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(RINGTONE_ITEM_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(NOTIFICATION_ITEM_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(ALARM_ITEM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_ITEM_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids that onContextItemSelected dispatches on; the item id carries the row position.
     */
    private static final int RINGTONE_ITEM_GROUP = 1;
    private static final int NOTIFICATION_ITEM_GROUP = 2;
    private static final int ALARM_ITEM_GROUP = 3;
    private static final int SHARE_ITEM_GROUP = 4;
    private static final int TRACK_INFO_ITEM_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_ITEM_GROUP = 11;
    private static final int DOWNLOAD_ITEM_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_ITEM_GROUP = 13;
    private static final int PLAY_ITEM_GROUP = 14;
    private static final int RESUME_ITEM_GROUP = 15;
    private static final int PAUSE_ITEM_GROUP = 16;
    private static final int STOP_ITEM_GROUP = 17;
    private static final int CLEAR_CACHE_ITEM_GROUP = 18;
    private static final int DELETE_ITEM_GROUP = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position is read back from the item id set when the menu was built; -1 means the
        // item did not come from a row menu and goes to the superclass.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case RINGTONE_ITEM_GROUP:
                if (! ringtoneEnabled) {
                    break;
                }

                // Writing system settings is checked first; without it the write-settings request
                // runs and onActivityResult continues to the storage permission. The type codes 1
                // to 3 become permission request codes.
                if (canWriteSettings()) {
                    requestStoragePermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }

                break;
            case NOTIFICATION_ITEM_GROUP:
                if (! notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStoragePermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }

                break;
            case ALARM_ITEM_GROUP:
                if (! alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStoragePermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }

                break;
            case SHARE_ITEM_GROUP:
                if (! shareEnabled) {
                    break;
                }

                // Shares the selected row's text, or toasts when the row or the playlist is
                // missing.
                Intent sendIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        String postMessage = buildNowPlayingText(audioItem);

                        if (postMessage.length() == 0) {
                            postMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, postMessage);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }

                break;
            case DOWNLOAD_AND_PLAY_ITEM_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // Download-and-play applies only to downloadable items that are not live
                    // streams.
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Each call takes fresh request codes; with flags 0, getService returns an
                        // existing matching PendingIntent unchanged, so reused codes could carry
                        // an older request's extras.
                        int playIntentIndex = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String selTitle = audioItem.title;

                        Intent playIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX", Radio155964_PlaylistManager.getActionPrefix());

                        if (selTitle != null && ! selTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", selTitle);
                        }

                        // The service also gets a PendingIntent that reloads the playlist file, so
                        // it can rebuild the playlist named by PLAYLIST_ID.
                        Intent loadIntent = Radio155964_PlaylistManager.createLoadIntent(this, "Radio155964_playlist.json");
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                        PendingIntent playIntentPendingIntent = PendingIntent.getService(this, playIntentIndex, playIntent, 0);

                        if (playIntentPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service queues the download directly; otherwise an intent
                        // starts the cache service with the same play request attached.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri, false, true, playIntentPendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", playIntentPendingIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            case DOWNLOAD_ITEM_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // Download-only follows the same routing, with AUTOPLAY false when the cache
                    // service must be started by intent.
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        break;
                    }
                }

                break;
            case CANCEL_DOWNLOAD_ITEM_GROUP:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        break;
                    }
                }

                break;
            case PLAY_ITEM_GROUP:
            case RESUME_ITEM_GROUP:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_ITEM_GROUP:
                // Pause and stop act only when the row is the current item of the playlist the
                // service is playing, so they cannot halt another screen's track.
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);

                    break;
                }
                break;
            case STOP_ITEM_GROUP:
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);

                    break;
                }
                break;
            case CLEAR_CACHE_ITEM_GROUP:
                if (audioService != null && playlist != null) {
                    // Clearing the cache of the track now playing stops playback first; other rows
                    // just get a cache size of 0, and with no cache service the redraw is skipped.
                    boolean remove = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (remove) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setCacheSize(playlist.getUri(position), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setCacheSize(playlist.getUri(position), 0);
                    } else {
                        break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case DELETE_ITEM_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // Deletion goes to the bound cache service or, failing that, to a started one
                    // carrying the URI.
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case TRACK_INFO_ITEM_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        // Only the item is stored here; onPrepareDialog for the progress dialog
                        // starts the lookup for it.
                        trackInfoItem = audioItem;
                        showDialog(TRACK_INFO_LOAD_PROGRESS_DIALOG);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first because the views looked up below exist only after it sets the
        // content view.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio155964_activity_title);

        // The control bar is inflated from a ViewStub; the stub is hidden if inflation yields no
        // view.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1); // don't make the inflated view override the id of the ViewStub

            View inflated = controlsStub.inflate();

            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control button is wired to onClick when it exists in the inflated layout.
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

        // Must be set before setupAdapter or any service callback, since several paths read
        // recyclerView without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // restore info if we have it
        boolean gettingInfo = false;
        // This local shadows the field and only feeds the cache-age choice below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Restores the fields that onSaveInstanceState wrote under the same keys, so a dialog
            // or lookup in progress can continue.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.trackInfoItem != null) {
                gettingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();

        // The auto-play extra is read only on a fresh start, so recreation does not play the track
        // again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Only one load or expansion runs at a time; when the manager is already busy, just the
        // flags and the spinner are restored, and the pending broadcast delivers the playlist.
        if (! Radio155964_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio155964_track_types, R.array.Radio155964_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;

                // A saved playlist up to 24 * 60 * 60 * 1000 = 86,400,000 ms old is accepted
                // normally; while a track-info dialog is being restored, 0 is passed instead.
                if (! showingTrackInfo && ! gettingInfo) {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built directly from the resource arrays and shown
                // at once, with no manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio155964/radio_playlist_551366_260045_155964";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Radio155964_track_files, R.array.Radio155964_track_titles, R.array.Radio155964_track_descriptions, R.array.Radio155964_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio155964_track_types, R.array.Radio155964_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio155964_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the default tint color from the toolbar theme
        applyToolbarTint(0xffffffff);
    }

    /**
     * True only when a service is bound and holds the same playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there was no write-settings permission to check, so the result is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private static final int PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Stores the pending action and shows a rationale; OK opens this package's write-settings
     * screen with request code 50, while any other button or a cancel clears the pending action.
     */
    private void requestWriteSettingsPermission(int permissionType, int position) {
        this.pendingPermissionType = permissionType;
        this.pendingItemIndex = position;

        DialogInterface.OnClickListener permissionYesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestIntent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                        startActivityForResult(requestIntent, PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request), permissionYesListener, cancelListener);
    }

    /**
     * If storage permission is granted the ringtone action runs at once; otherwise the permission
     * is requested, after a rationale when the system suggests one, with the action type as
     * request code so onRequestPermissionsResult can map it back.
     */
    private void requestStoragePermission(int permissionType, int position) {
        final String STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        this.pendingPermissionType = permissionType;
        this.pendingItemIndex = position;
        int permissionState = ContextCompat.checkSelfPermission(this, STORAGE_PERMISSION);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, STORAGE_PERMISSION);

            if (show) {
                DialogInterface.OnClickListener permissionYesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field at click time, since the local argument is not
                                // in scope of this listener.
                                ActivityCompat.requestPermissions(Radio155964.this, new String[] { STORAGE_PERMISSION }, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };

                String rationale = getString(R.string.file_save_permission_request);
                showPermissionRationale(rationale, permissionYesListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { STORAGE_PERMISSION }, permissionType);
            }
        } else {
            switch (permissionType) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingItemIndex = -1;
        }
    }

    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // The same listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the action types sent by requestStoragePermission; the pending item is
        // applied only if the first result is granted, and the pending state is cleared afterwards
        // in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen the permission is checked again; if granted with an action
        // still pending, the chain continues to the storage permission, otherwise the action is
        // dropped.
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // A running info lookup is cancelled so its listener does not post dialog work for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePrefs();
        retainingConfig = false;
    }
    
    /**
     * Saves the list position and the playlist's player state and current index; an unknown first
     * visible position of -1 is stored as 0, and nothing is saved without a layout manager.
     */
    private void savePrefs() {
        int firstVisibleItem = 0;

        if (layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
        } else {
            return;
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before the activity can
                // be killed after onPause.
                editor.commit();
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
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here mirror those read in onCreate, so any rename must change both.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the info dialog is showing; otherwise the
        // last value is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service, registers the three receivers and redraws the controls; onStop undoes the
     * binding and registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action and the same player type 3 this class passes everywhere;
        // bindRequested stops a second bind before the connection arrives.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so a receiver is never registered twice.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }
    
    /**
     * Asks the playlist manager to load the saved JSON file, accepting it only within
     * maxAgeMillis; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent("net.mivorio.dev260045.app551366.Radio155964.PlaylistManager.action.LOAD",
                null,
                this,
                Radio155964_PlaylistManager.class);
        loadPlaylistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155964_playlist.json");
        loadPlaylistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, to
        // avoid overlapping writes to the same file.
        if (playlistExpandable && ! Radio155964_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Resetting bindRequested along with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops blinking and progress polling, leaving the time view visible for the next start.
        if (blinker != null) {
            blinker.stop();

            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
                currentTimeView.removeCallbacks(progressUpdater);
            }
        }

        // Cached views are dropped and found again through the lazy lookups after restart.
        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        // 0xffffffff marks a swatch with no usable color, so the control bar keeps its background;
        // the title color is applied in either case.
        if (toolbarColor != 0xffffffff) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTint(titleColor);
    }

    /**
     * 0xffffffff asks for the toolbar theme's text color; if the theme attribute does not resolve,
     * the stored tint stays as it was. themedColor is then derived from the theme, and the tint is
     * applied to the play, pause and stop icons and to both text views.
     */
    private void applyToolbarTint(int tintColor) {
        if (tintColor == 0xffffffff) {
            int defaultTintAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (defaultTintAttr != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, defaultTintAttr));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }
        themedColor = this.tintColor;
        int defaultThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (defaultThemeAttr != 0) {
            themedColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, defaultThemeAttr), this.tintColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(this.tintColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(this.tintColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);

        if (stop != null) {
            stop.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Removes the spinner from the refresh item and drops any pending request to show it.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Shows a spinner on the refresh item, or records the request when the menu has not been
     * created yet.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their display names and throws for any other type.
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
     * Validates in order, external storage mounted, playlist present, index valid, not a live
     * stream, ringtone needs telephony, toasting and returning on the first failure; only then
     * does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setAsRingtone(int pendingItemIndex, int ringtoneType) {
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;

        if (playlist.isValidIndex(pendingItemIndex)) {
            selectedItem = playlist.getItem(pendingItemIndex);
        }

        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setServiceIntent = new Intent(this, SetRingtoneService.class);
        setServiceIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", selectedItem);
        setServiceIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setServiceIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setServiceIntent);
    }

    /**
     * A missing telephony manager is treated as having telephony; otherwise any phone type other
     * than NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager containerManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return containerManager == null || containerManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // The share action is forced into the toolbar with its icon; when share is hidden it is
        // removed from the menu.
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

        // The refresh item is kept and remembered only when needed, and a spinner requested
        // earlier is started on it now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and false, and its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        
        boolean handled = true;
        
        switch (itemId) {
            case R.id.share:
                String shareText = "";
                
                // Sharing prefers the service's current track: its now-playing text unless empty
                // or the placeholder, plus the URL; otherwise the playlist's current item via
                // buildNowPlayingText, and finally the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    
                    if (currentTrack != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(audioItem);
                    }
                }
                
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this,
                            appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The shuffle items report not handled, so the superclass also sees them after the
            // mode is saved.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent  = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Refresh saves the list position first so it survives the redraw, then rebuilds the
            // playlist through the manager.
            case R.id.refresh:
                savePrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        
        // Unhandled items go to the superclass, whose answer is returned.
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            
            return false;
        }
        
        return true;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private preferences used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Priority: the saved name, then the playlist's own mode, then the service's mode, then
     * SEQUENTIAL; valueOf throws if the saved name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", null);

            if (savedMode != null) {
                result = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Sets the mode on both the local and the service playlists, since they may be separate
     * objects, persists it, and toasts only when a message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            
            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = shuffleMode;
            }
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
     * Sets the repeat mode through the service as well as on the local playlist, persists it, and
     * toasts only when a message is given.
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
     * One Toast is reused, so rapid changes replace its text instead of queuing a toast per tap.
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
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_LOAD_PROGRESS_DIALOG = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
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
            case TRACK_INFO_LOAD_PROGRESS_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, but
                // only when a task is running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_LOAD_PROGRESS_DIALOG);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an expandable playlist is expanded again if the manager's last status was
        // EXPANDED, or reloaded with a one-day age limit if it was SAVED.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio155964_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section (artist, album, year, stream status, description) is shown with its
                // heading and divider only when its text is non-empty, and hidden completely
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                        } else {
                            // Without a description view the scroll restore below is skipped.
                            return;
                        }

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll applies after the dialog has laid out its
                            // content; scrolling earlier would be clamped against an empty view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case TRACK_INFO_LOAD_PROGRESS_DIALOG:
                // Starts the lookup matching the item: live streams use StreamInfoTask unless this
                // URI last failed, assets use AssetInfoTask on an opened file descriptor, and
                // everything else uses MetadataFetchTask; a null item just closes the progress
                // dialog.
                final AudioItem audioItem = trackInfoItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (differsFromLastHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata trackMetadata) {
                                    // A null result marks this stream as failed, so the next
                                    // request for it skips the network and shows empty metadata.
                                    if (trackMetadata == null) {
                                        lastBadHtml = audioItem.uri;
                                    }

                                    fetchTrackInfo(audioItem, trackMetadata);
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { audioItem.uri });
                        } else {
                            fetchTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata trackMetadata) {
                                fetchTrackInfo(audioItem, trackMetadata);
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;

                            try {
                                String path = audioItem.uri;

                                final String audioFolderName = playlist != null ? playlist.folder : null;

                                // Asset paths are relative to the playlist folder when one is set,
                                // for example "radio/track.mp3" for folder "radio".
                                if (audioFolderName != null && ! "".equals(audioFolderName)) {
                                    path = audioFolderName + "/" + path;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_LOAD_PROGRESS_DIALOG);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_LOAD_PROGRESS_DIALOG);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * True only for a non-null URI other than the last failed one; a null URI counts as unchanged.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then posts the dialog update to the main thread, since the
     * listener may call from elsewhere.
     */
    void fetchTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            final AudioItem finalItem = audioItem;
            final TrackMetadata finalMetadata = trackMetadata;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_LOAD_PROGRESS_DIALOG);

                    String status = "";
                    String listenStatus;

                    // Empty metadata is recognised by reference to the shared empty instance, and
                    // then only the item title is shown.
                    if (finalMetadata == null || finalMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = finalItem.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        // Example: station "Jazz FM" with song "Blue" gives "Jazz FM", two line
                        // breaks, then "Blue"; an empty song title leaves just the station title.
                        trackInfoTitle = finalMetadata.getSongTitle().length() > 0 ? finalItem.title + newline + newline + finalMetadata.getSongTitle() : finalItem.title;

                        // The status block has five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate.
                        status = getString(finalMetadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        status = status + getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, finalMetadata.uniqueListeners) + newline;
                        status = status + getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners) + newline;
                        status = status + getString(R.string.metadata_max_listeners, finalMetadata.maxListeners) + newline;
                        status = status + getString(R.string.metadata_bitrate, finalMetadata.bitrate);
                    }

                    listenStatus = status;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = listenStatus;
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastHtml(finalItem.uri);
                }
            });
        }
    }

    /** Ends the lookup, as fetchTrackInfo does first. */
    void clearTrackInfoState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** New dialog content starts at the top; onPrepareDialog fills the views. */
    void refreshTrackInfoViews() {
        // Resets only the scroll position.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The toolbar title string is reused as the analytics title.
        return getString(R.string.Radio155964_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

}
