/*
 * Drives a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, and a
 * track info dialog, all tied to a bound AudioService. The playlist is either built at once from
 * four parallel resource arrays or, when it is expandable, loaded, expanded and saved by
 * Radio155824_PlaylistManager; requests go out through startService, and the results come back as
 * local broadcasts plus a static hand-off slot read with getLastPlaylist. The `playlist` field is
 * shared by the adapter, the receivers and the service, and many paths swap the service's copy in
 * or out. onCreate builds or requests the playlist, onStart binds the service and registers the
 * three receivers, and onStop saves the playlist, unbinds and unregisters, so each start is
 * matched by a stop. Ringtone, notification and alarm actions first pass a write-settings check
 * and then a storage permission request, and the track type and index are parked in fields across
 * those round trips.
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
import android.support.v4.view.MenuItemCompat;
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
 * Screen controller that also serves as the click listener for the control buttons and as the
 * item-click and context-menu callback of PlaylistAdapter, so every per-row action ends up in
 * onItemClick or onContextItemSelected.
 */
public class Radio155824 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    private static boolean showControls = true;
    /**
     * Static, so all instances share one checker; isParentReachable queries it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Per-screen cache file name handed to the cache service in cacheConnection, next to the
     * shared "audio_cache.dat" file.
     */
    private static final String CACHE_FILE = "Radio155824_cache.dat";

    /**
     * Id of the indeterminate progress dialog shown while track metadata is fetched; id 2 is the
     * info dialog that replaces it when the fetch finishes.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) still waiting for a permission; -1 means
     * nothing is pending. It must survive the trip to the system settings screen and the runtime
     * permission dialog, and every outcome resets it to -1.
     */
    private int permissionRequestCode = -1;

    /**
     * Playlist index of the track that the pending ringtone request applies to; -1 when no request
     * is pending. It is always set and cleared together with permissionRequestCode.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Must be set before onStart, which registers all receivers on this manager, and onStop
        // unregisters them from it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio155824_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls stub is replaced by the radio layout. With NO_ID as inflated id, the
            // inflated root keeps the id from its own layout, so lookups such as R.id.play find
            // views inside it.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // Hide the stub if inflation produced no view, so no empty placeholder is left in the
            // layout.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up lazily, and each one is checked for null because the layout
        // may lack it; setPlaying repeats the same lookup.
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

        // The recycler is assumed present here; refreshList checks it for null before attaching an
        // adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Despite its name, this field holds the value of AppInfo.getAppNameResId; the share paths
        // later pass it to AppInfo.getAppName. -1 marks it as not yet set, so a retained value is
        // not fetched again.
        if (defaultThemeColor == -1) {
            defaultThemeColor = AppInfo.getAppNameResId(this);
        }

        // Local flag that is also true when a metadata lookup was in progress at recreation; only
        // the restored dialog flag is copied into the field.
        boolean showingTrackInfo;

        // Did we have a saved instance?
        if (state != null) {
            // Every key read here is written under the same name in onSaveInstanceState, so both
            // methods must be changed together.
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            // A saved item means the activity was recreated during a metadata lookup;
            // onPrepareDialog for the progress dialog restarts the lookup from this item.
            trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // Put the last title text back on the view, because the view itself is not part of the
            // saved state.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so that onCreateOptionsMenu can restart the refresh spinner once the menu
            // item exists again.
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        // Check for autoplay request.
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not replay the
        // track; -1 means no autoplay, and refreshList or onServiceConnected consumes it.
        if (intent != null && state == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // If the manager is not already loading, decide here between asking it for the stored
        // playlist (expandable list) and building the playlist at once from resources.
        if (!Radio155824_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio155824_track_types,
                R.array.Radio155824_track_files);
            if (playlistExpandable) {
                // Do we have a stored playlist?  If so, load it.
                needRefreshAction = true;
                // Maximum age of the stored playlist: 86,400,000 ms (24 hours) when neither the
                // restored dialog flag nor a pending lookup is set, otherwise 0. On a fresh start
                // both are false, so the 24-hour value is sent.
                long maxAgeMillis = !this.showingTrackInfo && !showingTrackInfo
                    ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Make playlist and display activity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio155824/radio_playlist_551366_260045_155824";
                Playlist.PlaylistExpander withTracks = expander.fromResources(
                    this,
                    R.array.Radio155824_track_files,
                    R.array.Radio155824_track_titles,
                    R.array.Radio155824_track_descriptions,
                    R.array.Radio155824_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlayMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                // Attaches the adapter and, once the service is connected, may start autoplay.
                refreshList();
            }
        } else {
            // The manager is already loading. On a fresh start the flags are recomputed; after
            // recreation the values restored from the bundle are kept.
            if (state == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio155824_track_types,
                    R.array.Radio155824_track_files);
            }

            // An expansion in progress ends with a PLAYLIST_EXPANDED or ERROR broadcast, and both
            // stop this spinner.
            if (Radio155824_PlaylistManager.isExpanding(this)) {
                // Activate progress indicator.
                startProgressIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get initial orientation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the color from the toolbar theme, since the toolbar
        // swatch is not known yet.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The item is stored only while a lookup is running; its presence is what makes onCreate
        // treat the info dialog as pending.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset can only be read while the info dialog's view exists; otherwise the
        // field keeps its last value, which is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a change made in preferences takes
        // effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service if not bound already unless binding is in progress.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent(
                "net.mivorio.dev260045.app551366.audio.action.START",
                null,
                this,
                AudioService.class);
            // Player type 3 is the value this screen passes on every intent and assigns to
            // audioService.playerType throughout.
            audioIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast listener.
        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                broadcastManager.registerReceiver(audioStateReceiver, filter);
            }
        }

        // Register broadcast listener.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register broadcast listener.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "net.mivorio.dev260045.app551366.Radio155824.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155824.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155824.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On the first start audioService is still null, so this does nothing; onServiceConnected
        // performs the real sync.
        syncPlaybackUi();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and the player state to this activity's preferences;
        // refreshList reads back the scroll position.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are persisted, and a save already in progress is not started
        // again.
        if (playlistExpandable && !Radio155824_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService does not trigger onServiceDisconnected, so both binding flags are cleared
        // here for the next onStart.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the one-second time updater that syncPlaybackUi posts on this view.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Stop any pause blink and leave the time visible while the screen is hidden.
        resumeTimeDisplay();

        // These are resolved again on demand; syncPlaybackUi treats a null title view as a title
        // that still has to be set.
        trackTitleView = null;
        seekBar = null;

        stopProgressIndicator();
    }

    @Override
    protected void onDestroy() {
        // Cancel the metadata lookup so it does not go on to show a dialog for a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Flags a configuration-change retain; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int darkerColor) {
        // -1 means no swatch color was found, so the control background is left as it is.
        if (color != -1) {
            swatchColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(swatchColor);
            }
        }

        // darkerColor may itself be -1, in which case applyThemeColor falls back to the toolbar
        // theme's text color.
        applyThemeColor(darkerColor);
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

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker under the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio155824_activity_title);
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
    protected void setContentView() {
        // audio_main must provide the music_controls stub, the recycler and the contentAdLayout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    // The {@link android.content.BroadcastReceiver} that tracks {@link AudioService} events stream changes.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events are ignored unless the service is playing this screen's playlist, so playback
            // started from another screen does not change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
                // The state name must match an AudioService.PlaybackState constant; a missing or
                // unknown name makes valueOf throw.
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is being prepared: show its title and the pause button, and
                    // reset the progress to 0 and the time text to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlaying(true);
                        resumeTimeDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        // syncPlaybackUi restarts the one-second progress updater and refreshes
                        // the time text.
                        syncPlaybackUi();
                        setPlaying(true);
                        resumeTimeDisplay();
                        break;
                    case Paused:
                        // Switch to the play button and start blinking the time to signal the
                        // pause.
                        setPlaying(false);
                        pauseTimeDisplay();
                        break;
                    case Stopped:
                        // On stop, progress returns to 0:00 and the title is cleared, unless it
                        // already shows the no-track text.
                        resetProgress();
                        setPlaying(false);
                        resumeTimeDisplay();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraw all rows so the row marking the playing track follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service reports the position in the extra, and 0 is used when the extra
                    // is missing; formatTime turns it into display text.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    hasTimeDisplay();
                    int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            } else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                String newText = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. A non-empty text that
                // arrives while the service is stopped is blanked, unless the title already shows
                // the no-track string.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Report the error.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * The {@link android.content.BroadcastReceiver} that tracks {@link SetRingtoneService} events stream changes.
     */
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
     * The {@link android.content.BroadcastReceiver} that receives playlist manager notifications.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app551366.Radio155824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before `playlist` is replaced, so the check compares the service's
                // playlist with the previous one. It is true when the service has no playlist or
                // holds this screen's playlist.
                boolean shouldPlay = false;
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    shouldPlay = true;
                }
                // Repeat and shuffle are taken from preferences and override whatever the stored
                // playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playOrder = getPlayMode();
                // The manager hands its result through a static slot rather than the intent; a
                // null value means nothing usable was produced, and the broadcast is then ignored.
                Playlist loadedPlaylist = Radio155824_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    // Order matters: the service receives the playlist first, with its position
                    // kept, then the adapter is refreshed, then the playlist is saved again with
                    // the current modes.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (shouldPlay) {
                        // audioService is non-null here because shouldPlay can only be true when
                        // it is.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    hasTimeDisplay();
                    syncPlaybackUi();

                    // A paused player gets its time display blinking again after the list is
                    // swapped.
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        pauseTimeDisplay();
                    }

                    isCacheSyncEnabled();
                }
            } else if ("net.mivorio.dev260045.app551366.Radio155824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // No stored playlist is usable, so it is rebuilt from resources; expandPlaylist
                // asks the manager to save afterwards.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app551366.Radio155824.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean shouldPlay = false;
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    shouldPlay = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playOrder = getPlayMode();
                Playlist loadedPlaylist = Radio155824_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    // Same steps as for a loaded playlist, except the save, because the expand
                    // request already asked the manager to save after expanding.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheSyncEnabled();
                }
                // The spinner is stopped even when no playlist came back, so the refresh action
                // never stays busy.
                stopProgressIndicator();
            } else if ("net.mivorio.dev260045.app551366.Radio155824.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            } else if ("net.mivorio.dev260045.app551366.Radio155824.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                    "net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status name must match a PlaylistStatus constant, otherwise valueOf
                    // throws. Only an expansion error stops the spinner here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressIndicator();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Called before every showDialog of a managed dialog, so the info dialog is refilled and
        // the progress dialog starts a new lookup each time it is shown.
        switch (id) {
            case 2:
                // The view is only filled while the dialog is meant to be visible and its view has
                // been inflated by onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream info, description) shows its
                    // heading, divider line and text only when the value is non-empty, and hides
                    // all three otherwise. setTrackInfo sets artist, album and year to "", so
                    // after a lookup those three sections are hidden.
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
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                // trackInfoScrollY comes from saved state after a rotation, and is
                                // 0 for a freshly shown dialog.
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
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
            case DIALOG_GETTING_TRACK_INFO:
                if (trackInfoItem != null) {
                    // Live streams are queried by URL with StreamInfoTask. A URL equal to
                    // lastBadHtml skips the query and opens the dialog with empty metadata.
                    if (trackInfoItem.type.isLiveStream()) {
                        if (needMetadataFetch(trackInfoItem.url)) {
                            AudioItem item = trackInfoItem;
                            trackInfoItem = item;
                            StreamInfoTask.Listener listener = new Radio155824$15(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[] {item.url});
                        } else {
                            showTrackInfo(trackInfoItem, TrackMetadata.empty());
                        }
                    } else {
                        AudioItem item = trackInfoItem;
                        trackInfoItem = item;
                        TrackInfoListener listener = new Radio155824$16(this, item);
                        // Bundled asset tracks are read from an asset file descriptor; any other
                        // track is fetched by URL with MetadataFetchTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String assetName = item.url;
                                String folder = playlist != null ? playlist.folder : null;

                                // Playlist entries store asset names relative to the playlist
                                // folder. For example, folder "radio" and url "a.mp3" open
                                // "radio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    // Folder name is part of asset file names in playlist.
                                    assetName = folder + "/" + assetName;
                                }

                                // openFd throws IOException when the asset cannot be opened; the
                                // catch block then clears the lookup state before posting the
                                // follow-up.
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio155824$17(this, item));
                                }
                            }
                        } else {
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            metadataTask = task;
                            task.execute(new String[] {item.url});
                        }
                    }
                } else {
                    // Without an item, for example after the lookup was cleared, the progress
                    // dialog cannot start a task, and a runnable is posted through the handler.
                    if (handler != null) {
                        handler.post(new Radio155824$18(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog clears the flag so that a later recreation does
                            // not bring the dialog back.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                    new ProgressDialog.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling during a lookup stops the task and clears the item.
                            // removeDialog discards the managed dialog, so the next request
                            // creates a fresh one.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave consumed false also go to the superclass, which can then act on the
        // same menu item.
        boolean consumed = true;
        switch (item.getItemId()) {
        case R.id.refresh:
            // Refresh stores the scroll position first, because the rebuilt list is scrolled back
            // to it by refreshList.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // The shuffle items change the mode without a toast and still pass the item to the
        // superclass.
        case R.id.shuffle_mode_on:
            setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;
        case R.id.shuffle_mode_off:
            setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
        case R.id.repeat_mode_single:
            // Repeat modes can only be set when a playlist exists; otherwise the item is passed to
            // the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                consumed = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                consumed = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                consumed = false;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(stopIntent);
            }
            break;
        case R.id.share:
            String description = "";
            // Share text comes from the service when it has a current track: "listening to" plus
            // the now-playing text (unless it is the no-track string), followed by a space and the
            // item URL. For example, now-playing text "Song" and a stream URL give the
            // listening_to text with "Song", a space, then that URL.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0
                    && !nowPlayingText.equals(getString(R.string.no_track))) {
                    description = this.getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = describeTrack(playlist.getCurrentItem());
            }
            if (description.length() == 0) {
                description = this.getString(
                    R.string.listening_to,
                    AppInfo.getAppName(this, defaultThemeColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);
            break;
        default:
            consumed = false;
        }

        boolean result = consumed;
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar when shown, or removed entirely, so the share
        // case in onOptionsItemSelected is only reachable when shareVisible is true.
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

        // refreshItem is kept only when the refresh action is offered; start and stop of the
        // progress indicator work on this reference, and a spinner requested before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions carry no row and are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the whole playlist to the service and starts the current index, or
                // index 0 when there is no playlist; nothing happens before the service is
                // connected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    playIntent.putExtra(
                        "net.mivorio.dev260045.app551366.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist it moves to the previous track itself;
                // otherwise only the local cursor moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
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
                // Same rule as previous: the service advances its own playlist, or only the local
                // cursor moves, with reason MANUAL.
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Is shuffle set?
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn shuffle on.
                    setPlayOrder(
                        Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn shuffle off.
                    setPlayOrder(
                        Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Is repeat set?
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                // playlist or repeat mode counts as OFF.
                switch (repeatMode) {
                    case OFF:
                        // Turn repeat one on.
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Turn repeat all on.
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Turn repeat off.
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index and the group id the action, as added in
        // onCreateItemContextMenu; -1 carries no index and goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent grantUriIntent = null;
        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 set a ringtone, notification sound or alarm sound. The group
                // number doubles as the ringtone type, and the write-settings permission must be
                // held before the storage permission is asked for.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                // Sharing a row builds the text with describeTrack and only starts the chooser
                // intent when an item was found.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String description = this.describeTrack(audioItem);
                            if (description.length() == 0) {
                                description = this.getString(
                                    R.string.listening_to,
                                    AppInfo.getAppName(this, defaultThemeColor));
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            grantUriIntent = shareIntent;
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (grantUriIntent != null) {
                        startActivity(grantUriIntent);
                    }
                }
                break;
            case 13:
                // Cancel an active download for this row; this needs the bound cache service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        break;
                    }
                    audioCacheService.cancelDownload(audioItem.url);
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        break;
                    }
                    // Only downloadable, non-live items are fetched, either through the bound
                    // cache service or by starting AudioCacheService with AUTOPLAY false.
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent intent = new Intent(
                                "net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.url);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        break;
                    }
                    // Download then play: the cache service receives a PendingIntent that later
                    // starts AudioService at this index with the playlist id, the manager's action
                    // prefix, the title and a nested PendingIntent that reloads the playlist from
                    // its JSON file.
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a request code from RequestCodes.next(), so the
                        // two pending intents are not matched to each other or to earlier ones.
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                            "net.mivorio.dev260045.app551366.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", pl.playlistId);
                        }
                        playIntent.putExtra(
                            "net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio155824_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio155824_PlaylistManager.createLoadIntent(
                            this, "Radio155824_playlist.json");
                        playIntent.putExtra(
                            "net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingReceiverIntent = PendingIntent.getService(
                            this,
                            requestCode,
                            playIntent,
                            0
                        );
                        if (pendingReceiverIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(
                                    audioItem.url, false, true, pendingReceiverIntent);
                            } else {
                                Intent intent = new Intent(
                                    "net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.url);
                                intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                                intent.putExtra(
                                    "net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", pendingReceiverIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            // The toast already reports the failure, so the menu event counts as
                            // handled.
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        break;
                    }
                    // Delete the cached copy of this row, either directly or through an
                    // AudioCacheService DELETE intent.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(audioItem.url);
                    } else {
                        Intent intent = new Intent(
                            "net.mivorio.dev260045.app551366.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.url);
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean clearCache = false;
                    // If this row is the playing track of this playlist, playback is stopped with
                    // autoplay off before its cache size is set to 0; any other row is only
                    // cleared when the cache service is bound.
                    if (playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getUrl(index), 0);
                        }
                        clearCache = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheSize(playlist.getUrl(index), 0);
                        clearCache = true;
                    }

                    if (clearCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    // Stop applies only when this row is the service's current track in this
                    // playlist; other rows are left alone.
                    if (playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                        // We are playing this item.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause follows the same rule as stop: only the service's current track in
                    // this playlist is affected.
                    if (playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                        // We are playing this item.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Request track info.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 15:
            case 14:
                // Both play groups start this row at once and log the same analytics calls as a
                // row tap.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Rows whose index does not fit the playlist get no menu at all.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Group 6 (track info) is added only when the item exists, and its id is the row
            // index, as with every other group here.
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a telephony radio, which setRingtone checks again.
        if (ringtoneEnabled && hasCellularRadio()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. If the permission was granted on
        // the settings screen, the parked request continues; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        switch (requestCode) {
            case 1:
                // The request code is the ringtone type passed to requestPermissions. An empty
                // grants array, for example an interrupted request, counts as a denial.
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grants);
        }
        // The parked request is cleared after every result, whether it was granted, denied or for
        // another code.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists depend on the manager. An EXPANDED status triggers a new
        // expansion, a SAVED status a load limited to 24 hours, and any other status changes
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio155824_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void savePlaylist() {
        // Invoke the playlist manager to save the playlist.
        Intent intent = new Intent(
            "net.mivorio.dev260045.app551366.Radio155824.PlaylistManager.action.SAVE",
            null,
            this,
            Radio155824_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155824_playlist.json");

        // Store the playlist temporarily for "save" processing.
        Radio155824_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Invoke the playlist manager to load the playlist.
        Intent intent = new Intent(
            "net.mivorio.dev260045.app551366.Radio155824.PlaylistManager.action.LOAD",
            null,
            this,
            Radio155824_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155824_playlist.json");
        // The manager applies this maximum age and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, which is handled by falling back to expansion.
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private static String getEventName() {
        String activityType = "Radio";
        // Always yields "radio_event".
        return activityType.toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Invoke the playlist manager to expand the asset playlist.
        Intent intent = new Intent(
            "net.mivorio.dev260045.app551366.Radio155824.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio155824_PlaylistManager.class);
        // The slot is seeded with a playlist that has only path, modes and id; the track arrays go
        // to the manager as resource ids for it to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio155824/radio_playlist_551366_260045_155824";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio155824_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra(
            "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio155824_track_files);
        intent.putExtra(
            "net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio155824_track_titles);
        intent.putExtra(
            "net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio155824_track_descriptions);
        intent.putExtra(
            "net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio155824_track_types
        );
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155824_playlist.json");
        // Asks the manager to store the result, which is why the PLAYLIST_EXPANDED handler does
        // not save again.
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Wait for notifications from playlist manager.
        startProgressIndicator();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and then only given the new playlist, so its listeners stay
        // attached.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio155824));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scroll back to the first fully visible row saved by saveListState, or to row 0 when
            // none was saved.
            int viewIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(viewIndex);
            }
        }

        if (playlist != null) {
            // We need a playlist to start playback.
            if (audioService != null) {
                // Autoplay only runs once the service is connected; the index is consumed here
                // even when the takeover rule prevents playback.
                if (autoPlayIndex >= 0) {
                    boolean changed = !playlist.isSame(audioService.getPlaylist());
                    // The service is taken over only while it is stopped, or paused on a
                    // different playlist, so it never interrupts something already playing.
                    if (audioService.isStopped()
                        || (audioService.isPaused() && changed)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else if (playFirstOnConnect) {
                    boolean changed = !playlist.isSame(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || (audioService.isPaused() && changed)) {
                        playTrack(0);
                    }
                } else {
                    // Without a pending autoplay or first-track request there is nothing more to
                    // do, and playFirstOnConnect keeps its value.
                    return;
                }
                playFirstOnConnect = false;
            }
        }
    }

    private void requestWriteSettings(int ringtoneType, int index) {
        // The type and index are parked because the settings screen returns through
        // onActivityResult, which resumes the request from these fields.
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the system screen where the user grants this package
                            // permission to modify system settings; request code 50 ties the
                            // result back to onActivityResult.
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private void requestRingtonePermission(int ringtoneType, int index) {
        // Parked again so that onRequestPermissionsResult knows which track and type to apply.
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // If the user denied the permission before, an explanation is shown first, and the
            // system request only follows a positive answer; the request code is the parked type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Radio155824.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    ringtoneType);
            }
        } else {
            // With the storage permission already held, the sound is set at once and the parked
            // request is cleared.
            switch (ringtoneType) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the `which` value.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void applyThemeColor(int color) {
        // Did we get a color?
        if (color == -1) {
            // No -- we use the primary color of this activity.
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                currentColor = color;
            }
        } else {
            currentColor = color;
        }
        // derivedColor starts equal to currentColor and becomes the theme's tint of it when the
        // toolbar theme resolves.
        derivedColor = currentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            derivedColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), currentColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, and the title and time texts take
        // the same color.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int index, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state is
        // reported through the no-external-storage toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot become ringtones, and the ringtone type (1) also
                    // requires a telephony radio.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularRadio() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, its playlist folder and the type go to SetRingtoneService; the
                    // RINGTONE_SET and ERROR broadcasts registered in onStart come back
                    // afterwards.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Maps 1 to the ringtone text, 2 to the notification text and 4 to the alarm text; any
        // other value throws IllegalArgumentException.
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

    private String describeTrack(AudioItem item) {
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
                // Details go in parentheses in the order artist, album, year. For example, title
                // "Song", artist "A" and year "1999" without an album give "Song (A, 1999)", while
                // album "B" alone gives "Song (B)".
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
                // The URL, if any, follows the title after one space; a row without a title falls
                // back to its URL alone, and the text is wrapped in the listening_to string.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /** Ends the track info lookup; the helpers call it before filling the dialog. */
    void clearTrackInfoState() {
        metadataTask = null;
        trackInfoItem = null;
    }

    /** New dialog content starts at the top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** onPrepareDialog fills the dialog when it is shown; nothing to do before. */
    void prepareTrackInfoDialog() {
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The lookup state is cleared at once, so a later cancel of the progress dialog finds no
        // task to stop.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posted to the handler created with the activity, so the dialogs change on that
            // thread. The fields are filled before showDialog(2), because onPrepareDialog reads
            // them.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    needMetadataFetch(item.url);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // Metadata is compared by identity with the shared empty instance. With a song title, the
        // dialog title becomes the item title, two line separators, then the song title.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // Stream info lines are online or offline (non-zero streamStatus means online),
            // current and unique listeners, peak, maximum and bitrate, joined by the platform line
            // separator.
            shoutcast = new StringBuilder()
                .append(getString(metadata.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners))
                .append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)).append(newline)
                .append(getString(R.string.metadata_bitrate,
                    metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            // Without metadata the stream section is set to an empty string, so onPrepareDialog
            // hides it.
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean needMetadataFetch(String url) {
        // False for a null URL or for the URL recorded in lastBadHtml, so that URL is not queried
        // again.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String path) {
        // Needs the bound cache service and a non-empty path, then checks that the mapped local
        // file exists.
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getLocalPath(path)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast instance is created and reused, and each message replaces its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setPlayOrder(Playlist.ShuffleMode playOrder, String message) {
        if (playlist != null) {
            // The mode is written to both the local and the service playlist, because they may be
            // different objects; commit writes it synchronously for getPlayMode to read.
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
        SharedPreferences prefs = getAudioPreferences();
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service gets the repeat mode through its own setter, the local playlist
            // directly, and REPEAT_MODE is stored for getRepeatMode.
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track position when the
     * service is already playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compared with the `playlist` field; every caller assigns that field to
                // newPlaylist just before the call.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that is neither equal nor the same as the new one stays
                    // in place, and the method returns without handing anything over.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index is unset or points at a different item than the one
                    // playing, the playing item is looked up in the new playlist, first by
                    // identity and then by URL; -1 leaves the new playlist's index unchanged.
                    if (index == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so saveListState stores a current value.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlayMode() {
        // Order: the stored PLAYLIST_MODE name, then the local playlist's mode, then the service's
        // order, then SEQUENTIAL. A stored name that no constant matches makes valueOf throw.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            playMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playMode;
    }

    /**
     * Loaded and expanded playlists are given this mode, the one stored under REPEAT_MODE.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // OFF is the default when nothing is stored; a stored name must match a RepeatMode
        // constant.
        return Playlist.RepeatMode.valueOf(
            getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and 0 is stored instead so refreshList scrolls to
            // the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The player state and current index are stored next to the scroll
                        // position in this activity's preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 on, modifying system settings needs a separate grant checked with canWrite;
        // on earlier versions no such check exists, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startProgressIndicator() {
        boolean pending;
        if (refreshItem != null) {
            // The refresh icon is replaced by a spinning bar; without the menu item the request is
            // only remembered.
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            pending = false;
        } else {
            // The menu is not ready yet; start once it is created.
            pending = true;
        }
        // The flag is also saved in the bundle, so a spinner requested before recreation is
        // restarted by onCreateOptionsMenu.
        startProgressWhenReady = pending;
    }

    private void stopProgressIndicator() {
        if (refreshItem != null) {
            // Puts the refresh icon back and drops any remembered start request.
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void resetProgress() {
        // The seek bar is looked up lazily; if it is found, progressUpdater drives it from then
        // on.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Stops blinking and forces the time visible, so a resumed player does not stay on a hidden
     * tick.
     */
    private void resumeTimeDisplay() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void pauseTimeDisplay() {
        // The blink runnable toggles the time view between visible and invisible while the player
        // is paused.
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void syncPlaybackUi() {
        // Only acts once the service is connected and playing this screen's playlist.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the view has not been resolved since the last reset;
                // onStop and playTrack clear it to force that.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                // -1 from the service means no position, shown as 0:00.
                setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // The pending tick is removed first, so repeated syncs never run two updaters
                    // at the same time.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            setPlaying(audioService.isPlaying());
        }
    }

    // Fixed feature flags of this player layout.
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Reference obtained from the service binder in audioConnection; null until connected and set
     * back to null in onDestroy. Every use checks it first.
     */
    private AudioService audioService;

    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;

    /**
     * Request to start track 0 once the service connects; onCreate sets it to false, and
     * onServiceConnected and refreshList clear it after use.
     */
    private boolean playFirstOnConnect;

    private int lastRotation = -1;

    private boolean retainingInstance;

    /**
     * Vertical scroll offset of the info dialog's text; it is saved in the bundle and reset to 0
     * for every new dialog.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the info dialog; setTrackInfo fills them, the bundle keeps them, and
     * onPrepareDialog hides each section whose value is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a metadata lookup is wanted or running; it is saved in the bundle so the
     * lookup resumes after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;

    /**
     * URL that needMetadataFetch skips; volatile, so a write on one thread is seen by the others,
     * and it is saved in the bundle.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioStateReceiver;
    /**
     * Set only by cacheConnection; every use checks for null, because the cache service may not be
     * bound.
     */
    private AudioCacheService audioCacheService;
    private ArtworkLoader cacheListener;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * True when the resource playlist has to be expanded by the manager; it controls loading,
     * saving on stop, the refresh action and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, or null when the menu is not created or the refresh action was
     * removed.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter; after connection it is often the service's own playlist
     * object, so changes to its mode or index also affect the service.
     */
    private Playlist playlist;
    int defaultThemeColor = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial control color, kept until applyThemeColor resolves one.
     */
    private int currentColor = -536870913;
    private int derivedColor = -536870913;
    /**
     * Feature switches for the row context menu: only sharing is enabled, so the ringtone,
     * notification and alarm entries are not added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Created with the activity, so posted runnables run on the thread that created the activity.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's serviceRef; a null result leaves the
            // null checks below to skip every step.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();
            syncPlaybackUi();
            // Display correct paused or playing state.
            if (audioService != null && isPlayingPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                pauseTimeDisplay();
            }
            // Do we have a playlist we need to set?
            if (playlist != null && audioService != null) {
                Playlist aesPlaylist = audioService.getPlaylist();
                if (aesPlaylist != null && aesPlaylist.size() != 0) {
                    // For the same playlist, the service's copy is adopted so the screen follows
                    // its shuffled order and current position, and the adapter is switched to it.
                    if (playlist.isSame(aesPlaylist)) {
                        // Make sure we know it's position in service's playlist (in case
                        // it's been shuffled).
                        playlist = aesPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();

                        // Update the adapter in case it's changed.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aesPlaylist);
                        }
                    }
                } else {
                    // Give playlist to audio service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                // A pending autoplay index takes precedence over the first-track request, and both
                // are cleared once playback starts.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    // Take first track.
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Called only when the connection is lost unexpectedly, not on unbind; the service
            // reference itself is kept.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is set before this screen's own file, CACHE_FILE.
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile(CACHE_FILE);
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * The SeekBar for the current audio item.
     */
    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Resolved lazily by setTimeText; progressUpdater and syncPlaybackUi post their one-second
     * ticks on it.
     */
    private TextView timeCurrentView;

    /**
     * Null means the title view still has to be resolved, which syncPlaybackUi uses as its cue to
     * set the title.
     */
    private TextView trackTitleView;

    /**
     * Track to play automatically once both the playlist and the service are ready; -1 means none.
     */
    private int autoPlayIndex = -1;

    protected RecyclerView recyclerView;

    /**
     * True from bindService until the connection completes; it keeps onStart from binding twice.
     */
    private boolean serviceBinding = false;

    private boolean serviceBound = false;

    private int swatchColor;
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Each tick shows or hides the time and flips the flag, so the text blinks while
                // the timer runs.
                int visibility = timeBlinkOn ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private boolean timeBlinkOn = false;

    /**
     * Last title text, kept even when the view is missing, so it can be saved in the bundle and
     * compared with the no-track string.
     */
    private String statusText;

    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null) {
            // True only when the service is connected and holds a playlist that isSame as this
            // screen's one; most playback UI updates depend on this.
            result = playlist != null
                && playlist.isSame(audioService.getPlaylist());
        }
        return result;
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            // Update the seek bar to playback position.
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Reschedules itself every 1000 ms while playing and stops once playback
                    // stops; onStop removes only the tick posted on the time view.
                    seekBar.postDelayed(this, 1000L);
                }
            } else {
                hasTimeDisplay();
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Without a seek bar, the time view carries the tick; it is non-null here
                    // because setTimeText has just resolved it.
                    timeCurrentView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Shows the pause button while the playlist is playing, the play button otherwise.
     */
    private void setPlaying(boolean playing) {
        // The pause button appears only when playback is active and belongs to this screen's
        // playlist; in every other case the play button is shown.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the label of the time current view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist before the row is looked up, so the adapter and the
            // service see the same current track.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Give playlist to audio service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );
            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Cleared so the next syncPlaybackUi writes the new track's title.
            trackTitleView = null;

            // Wait for notification from AudioService.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Updates the track title text view.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so a later restore shows the same
        // text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Background pass that reconciles every cache entry of the playlist with the files on disk and
     * with the player's state. Its activity field must be set before execute, and the returned
     * Boolean tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio155824 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Cache and auto-download switches are read once per pass.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in for the current
                    // one, so no row of this playlist gets a player status.
                    AudioItem currentItem = playingThisPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each row, so onStop can end the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.isSame(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A row marked as cached loses the mark when caching is off or its
                                // file is gone. A downloaded but unmarked row is marked when the
                                // file exists, and reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.localPath))) {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // Queued rows start downloading when auto-download is on and the
                                // track is downloadable and not live.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and no change when the player is
                            // neither.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected player, only the cached marks are reconciled; rows
                    // already consistent are skipped with continue.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is; otherwise every row
            // is redrawn.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
