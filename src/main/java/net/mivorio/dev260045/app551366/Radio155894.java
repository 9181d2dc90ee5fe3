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
 * Serves as the click listener for the control buttons wired in onCreate and, through
 * PlaylistAdapter, as the row click and row context-menu listener, so the adapter calls back into
 * onItemClick and onCreateItemContextMenu.
 */
public class Radio155894 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //region Fields: public
    int stationId = -1;
    //endregion

    //region Fields: private
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Obtained in onCreate; onStart registers the receivers with it and onStop unregisters them,
     * so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It survives restarts through the StatusText key and is
     * compared with the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * playlist manager. It selects loading or expanding over building from resources, and gates
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once the list and player are both ready; updatePlaylistView and
     * onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Track position from the AutoPlayTrack intent extra on a fresh start, or -1 for none.
     * updatePlaylistView uses it when the player is already bound and onServiceConnected when
     * binding finishes; each resets it to -1 once it has been handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Together with pendingSoundType this remembers a sound request across the permission dialogs:
     * the code is 1, 2 or 3 for ringtone, notification or alarm, and pendingSoundType carries the
     * chosen track's list position. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved under NeedRefreshAction.
     */
    private boolean refreshAvailable;
    /**
     * Records a spinner that was requested while no refresh item existed, so onCreateOptionsMenu
     * can start it once the menu is built; saved under StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * These switches decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with an icon; when false it is removed
     * from the options menu.
     */
    private boolean shareAsAction = true;
    /**
     * Phase of the time blink, flipped by timeBlinker on each tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * The list this activity shows. Loads and expansions replace it, and onServiceConnected can
     * make it the very instance the player holds, so changing its index or modes here can affect
     * playback too.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ArtworkLoader playbackHelper;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info text, saved while dialog 2 is showing and applied through a posted
     * scrollTo in onPrepareDialog; new content resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Fields shown in the track info dialog. showTrackInfo writes them, onSaveInstanceState and
     * onCreate carry them across restarts, and a null or empty value hides that field's heading,
     * line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. It is set before showDialog(3) and read by
     * onPrepareDialog(3); a value restored after a restart runs the lookup again, and it is
     * cleared when results arrive or the progress dialog is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * True while dialog 2 should be visible. Its OK button and cancel clear it, and when true at
     * startup onCreate loads the playlist with a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * Running metadata lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * A stream URL compared by hasNewHtml: a live track with this URL skips the stream metadata
     * fetch. It is saved under the LastBad7Html key, and volatile makes a write on one thread
     * visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Bound AudioService, set in onServiceConnected and cleared in onDestroy. Clicks and
     * broadcasts can arrive before binding completes, which is why so many methods check it for
     * null.
     */
    private AudioService player;
    private AudioServiceReceiver playerReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. When it is null the context menu sends the same requests to
     * AudioCacheService as started-service intents instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask; // Async task for synchronizing cached items
    /**
     * Looked up lazily in the Stopped branch of AudioServiceReceiver and dropped in onStop; the
     * progress code falls back to updating only the time text while it is null.
     */
    private SeekBar seekBar;
    /**
     * setTimeText and setTrackTitle find these views lazily. Setting trackTitleView to null makes
     * updatePlaybackUi rewrite the title on its next run.
     */
    private TextView currentTimeView, trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    private PlayerType playerMode = PlayerType.STREAM;

    private Toast toast = null; // The most recently-shown Toast

    /**
     * Refresh menu item kept so a spinner can be attached to it; null until the menu is built or
     * when the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Color applied to the control icons and texts by applyToolbarTheme; this initial value stays
     * when the toolbar theme attribute cannot be resolved.
     */
    private int themeColor = -536870913;
    private int toolbarIconColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Each tick flips the time text between visible and invisible, so a paused track's time
     * blinks. Callers that stop the blinker also force the view back to VISIBLE so it is not left
     * hidden mid-blink.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = ! timeBlinkOn;
            }
        }
    });

    /**
     * Created during field initialisation on the UI thread, so runnables posted to it from task
     * callbacks update dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and time from the player's position. A position of -1 shows 0:00. The
     * runnable reposts itself after 1000 ms only while the player is playing, so the chain ends by
     * itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService service = player;
            if (service != null) {
                if (seekBar != null) {
                    int pos = service.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // Rescheduling depends on the current state, so one more tick runs after
                    // playback stops and then the chain ends.
                    if (service.isPlaying()) {
                        // seekBar is guaranteed non-null here
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = service.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    //endregion

    //region Inner classes
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Ignores every broadcast unless the player is playing this activity's playlist, then
         * dispatches on the action. State changes update the buttons, title, time and blinker;
         * position changes move the seek bar and time; now-playing text replaces the title; errors
         * show their message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String which = intent.getAction();
            if (!isPlayingPlaylist()) { return; }
            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(which)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the STATE extra is not a
                // PlaybackState name and NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: show its title and the pause button, stop the blink
                    // with the time visible, and reset progress to 0.
                    case Preparing:
                        if (player != null) {
                            setTrackTitle(player.getTitle());
                        }
                        updateControls(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // The play button returns and the blinking time marks the paused state.
                    case Paused:
                        updateControls(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    // updatePlaybackUi restarts the once-a-second progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // onStop may have dropped the seek bar, so it is looked up again before being
                    // reset. The title is cleared unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The adapter is told to rebind all rows after any state broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(which)) {
                // The position extra defaults to 0 when absent, which is then shown through
                // TimeFormat.format.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormat.format(pos));
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(pos));
                }
            } else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(which)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track string. When the player is stopped
                // and the title shows anything other than no_track, the new text is replaced by an
                // empty string; for example, while stopped with the title "Song", an incoming
                // "Next" sets the title to "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (player != null && player.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(which)) {
                // This notification isn't used
            } else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(which)) {
                // An error broadcast without a message leaves the title unchanged.
                String text = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; both
     * outcomes arrive here and cause no UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String which = intent.getAction();
            if ("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(which)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(which)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receives the playlist manager's replies to the LOAD, EXPAND and SAVE intents sent by
     * loadPlaylist, refreshPlaylist and savePlaylist. It takes the new Playlist from
     * Radio155894_PlaylistManager.getCurrentPlaylist() rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist playlist;
            String which = intent.getAction();
            if ("net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(which)) {

                // Was the player using this activity's playlist (or none at all)?
                boolean merge = (player != null && (player.getPlaylist() == null ||
                        player.getPlaylist().isSameAs(Radio155894.this.playlist)));

                // merge above is computed before this.playlist is replaced, because it compares
                // the player's list with the activity's previous list. REPEAT_MODE must hold a
                // RepeatMode name, OFF when unset, since valueOf throws on any other value.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                playlist = Radio155894_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio155894.this.playlist = playlist;
                    // Repeat and shuffle are re-read on every load, so the modes held by the
                    // loaded list are overridden.
                    Radio155894.this.playlist.repeatMode = repeatMode;
                    Radio155894.this.playlist.shuffleMode = shuffleMode;
                    // mergePlayerPlaylist carries the player's current track over to the new list
                    // and hands that list to the player; the rows are then rebound and the list is
                    // written back through the manager.
                    mergePlayerPlaylist(Radio155894.this.playlist);
                    updatePlaylistView();
                    savePlaylist();

                    // If the player was bound to our activity's playlist, reset it
                    if (merge) {
                        player.setPlaylist(Radio155894.this.playlist);
                        player.playerType = 3;
                    }

                    // Refresh the time and buttons, and restart the blink if the player is paused
                    // on this list, because the playlist object changed under the UI.
                    updatePlaybackUi();
                    if (player != null && isPlayingPlaylist()) {
                        if (player.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(which)) {
                // A failed load falls back to expanding the list from its resource arrays, which
                // also starts the refresh spinner.
                refreshPlaylist();
            } else if ("net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(which)) {
                // Was the player using this activity's playlist (or none at all)?
                boolean merge = (player != null && (player.getPlaylist() == null ||
                        player.getPlaylist().isSameAs(Radio155894.this.playlist)));

                // Same steps as a load, except for the explicit save, because refreshPlaylist
                // already asked the manager to save after expanding through SAVE_AFTER_EXPANDING.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                playlist = Radio155894_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio155894.this.playlist = playlist;
                    Radio155894.this.playlist.repeatMode = repeatMode;
                    Radio155894.this.playlist.shuffleMode = shuffleMode;
                    // Rows are rebound and, if the player held the previous list or none, it is
                    // handed the expanded one.
                    mergePlayerPlaylist(Radio155894.this.playlist);
                    updatePlaylistView();

                    // If the player was bound to our activity's playlist, reset it
                    if (merge) {
                        player.setPlaylist(Radio155894.this.playlist);
                        player.playerType = 3;
                    }
                }
                // The spinner stops whether or not an expanded playlist was available.
                stopRefreshSpinner();
            } else if ("net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(which)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.broadcast.ERROR".equals(which)) {
                // STATUS carries a PlaylistStatus name. Only an expansion error needs handling
                // here, because the spinner started by refreshPlaylist must stop; load and save
                // errors leave the UI as it is.
                String reason = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
                if (reason != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(reason);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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
    //endregion

    //region Overridden methods
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio155894_activity_title);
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
        // The candidate parent activities are the class names in R.array.activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so its state is shared by all instances of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // onCreate uses the recycler view from this layout without a null check, so the layout
        // must contain it.
        setContentView(R.layout.audio_main);
    }
    //endregion

    /**
     * Cross-checks the playlist's items against the audio cache in the background, updating
     * pinned flags and cache states, and refreshes the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute: doInBackground and onPostExecute dereference it without a
         * null check.
         */
        Radio155894 activity;

        /**
         * Walks the playlist on a worker thread and reconciles each cached entry with the disk and
         * with the player. A pinned entry whose file is gone, or with caching off, loses its pin;
         * an unpinned DOWNLOADED entry is pinned if its file exists and reset to NONE otherwise.
         * With a bound player it also starts queued auto-downloads, turns PLAYING or STREAMING
         * entries that are not the current track into STOPPED, and marks the current track
         * STREAMING, PLAYING or PAUSED. It returns TRUE when anything was set.
         */
        @Override
        final protected Object doInBackground(Object[] variousThings) {
            Playlist currentPlaylist = activity.playlist;
            boolean stateChanged = false;

            // Without both a playlist and a bound cache service nothing is checked and the result
            // is false.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.player != null) {
                    // When the player holds another list, AudioItem.empty() is taken as the
                    // current item and isCurrentPlaylist is false, which keeps the current-track
                    // branch below from running.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.player.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.player.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.isLoaded(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                // Example: a pinned entry with caching enabled but no file on disk
                                // has its pin cleared and marks the state as changed.
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && activity.hasCachedFile(cacheItem.localPath))) {
                                        activity.cacheService.setFlag(itemUrl, false);
                                        stateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // stateChanged is set in both outcomes here, even when the
                                    // entry is only pinned again.
                                    if (cachingEnabled && activity.hasCachedFile(cacheItem.localPath)) {
                                        activity.cacheService.setFlag(itemUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLive()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A playing or streaming entry that is not the player's
                                    // current track on this list is shown as stopped.
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    stateChanged = true;
                                }
                            }
                            // The current track's entry follows the player: streaming or playing
                            // while it plays, paused while paused, and unchanged otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // Reflect the current item's playing or paused state
                                if (activity.player.isPlaying()) {
                                    if (activity.player.isStreaming()) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    stateChanged = true;
                                } else if (activity.player.isPaused()) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and DOWNLOADED checks run; continue skips
                    // entries that need no change, so stateChanged becomes true only when
                    // something was set.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (activity.cacheService.isLoaded(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                // A pinned entry keeps its pin while caching is on and its file
                                // exists; otherwise the pin is cleared.
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && activity.hasCachedFile(cacheItem.localPath)) {
                                        // File exists on disk. Nothing to do
                                        continue;
                                    }
                                    // File's not there. Clear the PINNED flag.
                                    activity.cacheService.setFlag(itemUrl, false);
                                } else { // Item is not pinned
                                    // Unpinned entries that are not DOWNLOADED need nothing here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.hasCachedFile(cacheItem.localPath)) {
                                        activity.cacheService.setFlag(itemUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                stateChanged = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because AsyncTask passes the result to onPostExecute as an Object.
            return new Boolean(stateChanged);
        }

        @Override
        final protected void onCancelled() {
            // Task has been aborted. Do nothing
        }

        @Override
        final protected void onPostExecute(Object stateChanged) {
            // A cancelled task leaves the list untouched; otherwise the rows are rebound only when
            // doInBackground reported a change.
            if (!isCancelled()) {
                Boolean changed = (Boolean)stateChanged;
                if (changed.booleanValue()) {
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

    //region AudioItemAdapter.ItemClickListener implementation
    @Override
    public void onItemClick(int position) {
        // Ignore invalid positions
        if (position < 0) { return; }

        // Play the selected track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }
    //endregion

    //region ContextMenu.ContextMenuListener implementation

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the row menu. Each entry's group id names the action (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share) and its item id is the row position, which
        // onContextItemSelected reads back. A missing playlist or invalid position gives an empty
        // menu, and a null item keeps the generic title without the info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item;
            if ((item = playlist.get(position)) != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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

    /**
     * Dispatches on the group id and takes the track position from the item id. Groups 1 to 3 set
     * a sound, groups 11 to 19 cache, play, pause, stop, clear or delete a track, 4 shares and 6
     * starts the track info lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        int index = item.getItemId();
        // An item id of -1 carries no position, so the item goes straight to the superclass.
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // Set ringtone
                    if (ringtoneEnabled) {
                        // Settings.System.canWrite exists from API 23 (M); older versions skip the
                        // write-settings grant and go on to the storage permission check in
                        // setSoundWithPermission.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                                Settings.System.canWrite(this)) {
                            setSoundWithPermission(1, index);
                            return true;
                        } else {
                            requestWriteSettings(1, index);
                            return true;
                        }
                    }
                    break;

                case 2: // Set notification sound
                    if (notificationEnabled) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                                Settings.System.canWrite(this)) {
                            setSoundWithPermission(2, index);
                            return true;
                        } else {
                            requestWriteSettings(2, index);
                            return true;
                        }
                    }
                    break;

                case 3: // Set alarm sound
                    if (alarmEnabled) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                                Settings.System.canWrite(this)) {
                            setSoundWithPermission(3, index);
                            return true;
                        } else {
                            requestWriteSettings(3, index);
                            return true;
                        }
                    }
                    break;

                // Shares the row's description as plain text; when the built text is empty, the
                // app name in the listening_to string is used instead.
                case 4: // Share track
                    if (shareEnabled) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem itm = playlist.get(index);
                            if (itm != null) {
                                String st = describeItem(itm);
                                if (st.length() == 0) {
                                    st = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                                }
                                i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(android.content.Intent.EXTRA_TEXT, st);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                            return true;
                        }
                    }
                    break;

                // Queues a download that plays when done. svc is an AudioService PLAY intent
                // carrying the track index, player type 3, playlist id, the manager's action
                // prefix and the title, plus a second PendingIntent that reloads
                // Radio155894_playlist.json through the playlist manager. A bound cache service
                // takes it through enqueueDownload; otherwise AudioCacheService gets a DOWNLOAD
                // intent with AUTOPLAY set and the same PendingIntent.
                case 11: /* Save for offline playback */
                    if (playlist != null) {
                        audioItem = playlist.get(index);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive()) {
                            int requestCode = RequestCodes.next();
                            Playlist outerPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent svc = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null,
                                    this, AudioService.class);
                            svc.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
                            svc.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                            if (outerPlaylist != null) {
                                svc.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", outerPlaylist.id);
                            }
                            svc.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio155894_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && ! trackTitle.isEmpty()) {
                                svc.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Radio155894_PlaylistManager.createLoadIntent(this,
                                    "Radio155894_playlist.json");
                            svc.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, svc, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent download = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.url);
                                    download.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                                    download.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(download);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // Reached only when PendingIntent.getService returned null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;

                // Downloads without playing afterwards; live or non-downloadable items fall
                // through to the shared return below.
                case 12: /* Download current track audio from server */
                    if (playlist != null) {
                        audioItem = playlist.get(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && ! audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url);
                                } else {
                                    Intent i = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.url);
                                    i.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                                return true;
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13: /* Cancel download */
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.get(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row.
                case 14: /* Play this track */
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16: /* Pause this track */
                    if (player != null && playlist != null) {
                        // Pause and stop act only on the row that is the current index of the list
                        // the player holds; other rows fall through without a request.
                        boolean isCurrentListTrack = (playlist.isSameAs(
                                player.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (isCurrentListTrack) { // Yes
                            player.playerType = 3;
                            player.setAutoPlay(false);
                            Intent i = new Intent(player.getPauseAction(), null, this, player.getClass());
                            startService(i);
                            return true;
                        }
                    }
                    break;

                case 17: /* Stop this track */
                    if (player != null && playlist != null) {
                        boolean isCurrentListTrack = (playlist.isSameAs(
                                player.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (isCurrentListTrack) { // Yes
                            player.playerType = 3;
                            player.setAutoPlay(false);
                            Intent i = new Intent(player.getStopAction(), null, this, player.getClass());
                            startService(i);
                            return true;
                        }
                    }
                    break;

                // For the current track, playback is stopped before its cache status is cleared.
                // For another row only the status is cleared, and only with a bound cache service.
                case 18: /* Clear cache status for this track */
                    if (player != null && playlist != null) {
                        boolean isCurrentListTrack = (playlist.isSameAs(
                                player.getPlaylist()) && playlist.isCurrentIndex(index));
                        boolean viewChanged = false;
                        if (isCurrentListTrack) { // Yes
                            player.playerType = 3;
                            player.setAutoPlay(false);
                            player.stopPlayback();
                            if (cacheService != null) {
                                cacheService.clearCacheStatus(playlist.urlAt(index), 0);
                            }
                            viewChanged = true;
                        } else if (cacheService != null) {
                            cacheService.clearCacheStatus(playlist.urlAt(index), 0);
                            viewChanged = true;
                        }
                        if (viewChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or through a DELETE intent to
                // AudioCacheService when none is bound.
                case 19: // Delete cached item
                    if (playlist != null) {
                        audioItem = playlist.get(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.url);
                            } else {
                                Intent i = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.url);
                                startService(i);
                            }
                            return true;
                        }
                    }
                    break;

                // Stores the track and opens progress dialog 3; onPrepareDialog(3) then starts the
                // lookup for pendingTrack.
                case 6: /* Show track info */
                    if (playlist != null) {
                        audioItem = playlist.get(index);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group id ends here as handled, including branches that did nothing,
            // such as a disabled ringtone entry.
            return true;
        }

        // Call base-class method if no other action has been taken
        return super.onContextItemSelected(item);
    }
    //endregion

    private String describeItem(AudioItem item) {
        // Builds share text from a track: the title, then whichever of artist, album and year are
        // non-empty, joined by commas in parentheses, then a space and the URL when hasUrl is
        // true; without a title, the URL alone is used. Example: title T, artist A, year 1999 and
        // no album give "T (A, 1999)" followed by the URL. The result is wrapped in the
        // listening_to string.
        String details = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String author = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasAuthor = (author != null && author.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAuthor || hasAlbum || hasYear) {
                    t += " (";
                    if (hasAuthor) {
                        t += author;
                        if (hasAlbum) {
                            t += ", " + album;
                        }
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasAlbum) {
                        t += album;
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasYear) {
                        t += year;
                    }
                    t += ")";
                }
                if (item.hasUrl()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += item.url;
                }
                details = t;
            } else {
                t = item.url;
                if (t != null && t.length() > 0) {
                    details = item.url;
                }
            }
        }
        return getString(R.string.listening_to, details);
    }

    //region Request callbacks
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by requestWriteSettings. If
        // the grant now holds, the remembered request resumes in setSoundWithPermission; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    Settings.System.canWrite(this)) {
                // Permission was granted. Check for previous pending sound type
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                // Permission request was canceled
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * play hands this activity's list to the player and starts at its current index, or 0 without
     * a list. prev and next go to the service only while it plays this list; otherwise they just
     * move this list's cursor and rebind the rows.
     */
    @Override
    public void onClick(View view) {
        Intent i;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        if (view == null) {
            return;
        }
        int resId = view.getId();
        switch (resId) {
            case R.id.play:
                if (player != null) {
                    player.setPlaylist(playlist);
                    player.playerType = 3;
                    i = new Intent(player.getPlayAction(), null, this, player.getClass());
                    i.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    i.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (player != null) {
                    i = new Intent(player.getPauseAction(), null, this, player.getClass());
                    startService(i);
                }
                break;
            case R.id.stop:
                if (player != null) {
                    i = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(i);
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    i = new Intent(player.getPrevAction(), null, this, player.getClass());
                    startService(i);
                } else {
                    // current player is not doing our playlist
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
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    i = new Intent(player.getNextAction(), null, this, player.getClass());
                    startService(i);
                } else {
                    // Player is not doing our playlist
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
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, with a toast naming the result.
                shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list or mode
                // it counts as OFF, so the first tap selects ONE_TRACK.
                repeatMode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio155894_activity_title);
        // Inflates radio_controls into the music_controls stub; -1 is View.NO_ID, so the inflated
        // root keeps the id from its own layout.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(-1);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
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

        // -1 means unresolved, so the app name resource id is used; the share fallback text names
        // the app through it.
        if (stationId == -1) {
            stationId = AppInfo.getAppNameResId(this);
        }

        // True when track info was showing or being fetched before a restart
        boolean trackInfoPending;

        // Restores the keys written by onSaveInstanceState. trackInfoPending becomes true when
        // dialog 2 was showing or a track lookup was under way before the restart.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent i = getIntent();
        // Auto-play is read only on a fresh start, so recreating the activity after a rotation
        // does not start playback again.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle: an expandable list is loaded from its saved file with a
        // maximum age of 86400000 ms (one day), or 0 while track info is showing or pending; a
        // non-expandable list is built here.
        if (! Radio155894_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio155894_track_types, R.array.Radio155894_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Built synchronously from the four resource arrays with shuffle from preferences
                // and repeat OFF; the id is this class's name, the same id refreshPlaylist gives
                // its list.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio155894/radio_playlist_551366_260045_155894";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio155894_track_files,
                        R.array.Radio155894_track_titles,
                        R.array.Radio155894_track_descriptions,
                        R.array.Radio155894_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            // While the manager is loading or expanding, its broadcast will deliver the list. A
            // fresh start still needs the expandability flags, and a running expansion gets the
            // spinner.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio155894_track_types, R.array.Radio155894_track_files);
            }
            if (Radio155894_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume should always be set to 'music'
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current rotation in rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 shows track info in trackInfoView; its OK button and cancel clear showingTrackInfo
     * so a restart does not reopen it. Dialog 3 is the indeterminate progress shown during the
     * lookup; cancelling it while a task runs cancels the task, forgets the track and removes the
     * dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        switch (which) {
            default:
                return super.onCreateDialog(which);
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareAsAction the share item stays in the toolbar with its icon; otherwise it is
        // removed.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept for the spinner; a refresh started before the menu existed
        // (refreshSpinning) is animated now. Without refreshAvailable the item is removed and
        // refreshItem cleared.
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            // Ensure an already-started refresh gets re-animated
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled and its track forgotten; the player reference is dropped because
        // the activity is going away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        player = null;
        super.onDestroy();
    }

    /**
     * Returns true when handled here or by the superclass. The shuffle items change the mode but
     * leave itemConsumed false, so they are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        boolean itemConsumed = false;
        int resId = item.getItemId();
        switch (resId) {
            default:
                break;
            case R.id.refresh:
                itemConsumed = true;
                // The scroll position and playback state are saved before the list is rebuilt, so
                // updatePlaylistView can scroll back to the saved row.
                savePlaybackPrefs();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemConsumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemConsumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemConsumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                itemConsumed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                itemConsumed = true;
                if (player != null) {
                    Intent i2 = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(i2);
                }
                break;
            // Prefers the player's current title and URL when it has a track; otherwise describes
            // this list's current row; with neither, the text names the app.
            case R.id.share:
                String s = "";
                itemConsumed = true;
                if (player != null && player.hasTrack()) {
                    String t = player.getTitle();
                    if (t != null && t.length() > 0 && ! t.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, t);
                    }
                    AudioItem it = player.getCurrentItem();
                    if (it != null && it.hasUrl()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += it.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = describeItem(playlist.getCurrentItem());
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                }
                i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, s);
                startActivity(i);
                break;
        }
        if (itemConsumed) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll position and playback state are written on every pause.
        savePlaybackPrefs();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        TextView tv;
        ScrollView sv;
        View v;
        // Dialog 2 is filled from the stored fields only while showingTrackInfo is true; a missing
        // title shows track_has_no_title.
        if (which == 2) {
            // Fill in all fields with stored content if it exists
            if (showingTrackInfo && trackInfoView != null) {
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View v2 = trackInfoView.findViewById(R.id.artist_heading);
                // Each optional field toggles its heading, its _line view and its text together,
                // so an empty field leaves no visible section.
                v = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Album
                v2 = trackInfoView.findViewById(R.id.album_heading);
                v = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Year
                v2 = trackInfoView.findViewById(R.id.year_heading);
                v = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                v2 = trackInfoView.findViewById(R.id.shoutcast_heading);
                v = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Description
                v2 = trackInfoView.findViewById(R.id.description_heading);
                v = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            final ScrollView sv2 = sv;
                            sv2.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv2.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (which == 3) {
            // Picks the lookup for pendingTrack: a live track whose URL differs from lastBadHtml
            // gets StreamInfoTask, other live tracks go straight to the dialog with empty
            // metadata, assets get AssetInfoTask, and anything else gets MetadataFetchTask. Each
            // listener calls showTrackInfo with the result.
            if (pendingTrack != null) {
                AudioItem track = pendingTrack;
                if (track.type.isLive()) {
                    if (hasNewHtml(track.url)) {
                        pendingTrack = track;
                        final AudioItem currentTrack = track;
                        TrackInfoTask.Listener l = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata info) {
                                showTrackInfo(currentTrack, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(l);
                        metadataTask = streamTask;
                        streamTask.execute(track.url);
                    } else {
                        // Show the track info without stream metadata
                        showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    pendingTrack = track;
                    final AudioItem currentTrack = track;
                    TrackInfoTask.Listener l = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata info) {
                            showTrackInfo(currentTrack, info);
                        }
                    };
                    // Asset paths are joined with the playlist folder; example: folder music and
                    // url a.mp3 give music/a.mp3, while a null or empty folder leaves a.mp3.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(l);
                        metadataTask = task;
                        try {
                            String path = track.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && ! "".equals(folder) ? folder + "/" + path : path;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened the lookup is abandoned and the info
                            // dialog opens with the track's own fields; removal and display are
                            // posted so they run after this prepare call returns.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(currentTrack, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataFetchTask task = new MetadataFetchTask(l);
                        metadataTask = task;
                        task.execute(track.url);
                    }
                }
            } else {
                // No track to look up, so the progress dialog is removed once this prepare call
                // has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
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
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 1, 2 and 3 are the storage permission requests from setSoundWithPermission and map
        // to ringtone, notification and alarm; pendingSoundType holds the track position. The
        // pending request is cleared afterwards whether or not the grant was given.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
            }
        } else if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingSoundType, RingtoneManager.TYPE_ALARM);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When coming back from stopped, an expandable list is refreshed if the manager's stored
        // status is EXPANDED, or reloaded with a one-day maximum age if it is SAVED; other
        // statuses leave it as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            // Resume an interrupted expansion, or reload a saved playlist
            PlaylistStatus status = Radio155894_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the keys that onCreate reads back; a lookup in progress is saved as its track, so
        // it restarts after recreation.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position if scrollview exists
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                // The scroll offset is read from the live dialog only while it is showing;
                // otherwise the last stored value is kept.
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    protected void onStart() {
        super.onStart();

        // Stores the player type from PodcastPreferences in playerMode.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (! serviceBound && ! bindRequested) {
            // BIND_AUTO_CREATE creates the service if needed; player becomes usable only once
            // onServiceConnected runs.
            bindRequested = true;
            Intent i = new Intent("net.mivorio.dev260045.app551366.audio.action.START",
                    null, this, AudioService.class);
            i.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register local receiver for intents from the audio service
        if (playerReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop nulls the
            // fields after unregistering, so starts and stops stay paired.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                broadcastManager.registerReceiver(playerReceiver, filter);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved unless the manager reports that it is already saving or expanding.
        if (playlistExpandable && ! Radio155894_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Make sure pending tasks don't linger
        if (cacheTask != null) {
            // Cancels the running cache sync so its loop stops at the next item.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // After unbinding both flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeBlinker != null && currentTimeView != null) {
            // Stops the blink with the time left visible and removes the pending progress update.
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The views are dropped so lazy lookups fetch them again from the current layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // -1 means no swatch color, so the control bar keeps its background; the text color is
        // still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(bodyTextColor);
    }
    //endregion

    //region Business methods
    private boolean hasNewHtml(String trackUrl) {
        // True for a non-null URL that differs from lastBadHtml; a null URL counts as not new.
        return (trackUrl != null && ! trackUrl.equals(lastBadHtml));
    }

    private boolean hasCachedFile(String localPath) {
        // False without a bound cache service or with a null or empty path; otherwise the path is
        // mapped through cacheService.getLocalPath and checked on disk.
        return cacheService != null && localPath != null && localPath.length() > 0
                && new File(cacheService.getLocalPath(localPath)).exists();
    }

    /**
     * Carries the player's current position over to a newly loaded playlist and hands the
     * playlist to the player.
     */
    private void mergePlayerPlaylist(Playlist loaded) {
        // Does nothing without a player or a loaded list. If the player has no list, loaded is
        // handed over with its own index.
        if (player != null && loaded != null) {
            Playlist p = player.getPlaylist();
            if (p != null) {
                Playlist.prepare();

                // When the player's list equals this activity's list its index is left alone.
                // Otherwise only a list that isSameAs loaded is merged, and any other list ends
                // the method without handing loaded to the player.
                if (! p.isEqualTo(playlist)) {
                    // Only the player's own playlist can be merged
                    if (! p.isSameAs(loaded)) {
                        return;
                    }
                    // Example: the player's list sits at index 4 but that item is not the player's
                    // current item; loaded.indexOf(item) returns -1, indexOf(url) returns 2, so
                    // loaded's current index becomes 2. An index of -1 is not valid and leaves
                    // loaded unchanged.
                    int index = p.getCurrentIndex();

                    // Do the current items match? If not, locate the player's item.
                    if (index == -1 || ! AudioItem.areSame(p.get(index), player.getCurrentItem())) {
                        AudioItem cItem = player.getCurrentItem();
                        if (cItem != null) {
                            index = loaded.indexOf(cItem);
                            if (index == -1) {
                                // Search failed. Use the URL as a secondary guide.
                                index = loaded.indexOf(cItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Transfer the current index if one has been found that's valid
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The player's state is copied onto the list, where savePlaybackPrefs reads it.
                loaded.playerState = player.getState();
            }
            player.setPlaylist(loaded);
            player.playerType = 3;
        }
    }

    /** Ends the lookup: the track info helpers call this before they fill the fields. */
    void clearTrackInfoState() {
        metadataTask = null;
        pendingTrack = null;
    }

    /** New content: the dialog opens at its top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is filled by onPrepareDialog, so nothing needs preparing here. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Clears the lookup state at once, then posts the UI work to handler: dialog 3 is removed, the
     * fields are rebuilt and dialog 2 is shown. With metadata, the title gets two line breaks and
     * the current song, and the Shoutcast text lists online or offline status, current and unique
     * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are set empty
     * in both cases, and the description comes from the track.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata trackInfo) {
        // Clear these flags now so if an orientation change occurs the task can be redone
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
                        String lf = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + lf + lf + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        trackInfoShoutcast = getString(trackInfo.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lf +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + lf +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + lf +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + lf +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(track.url);
                }
            });
        }
    }

    /**
     * Shows pause instead of play only when isPlaying is true and the player holds this activity's
     * list; both buttons are found lazily.
     */
    private void updateControls(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingPlaylist());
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
     * One Toast is reused, so a new message replaces the one on screen; null or empty messages
     * show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Remembers the request, then asks in a dialog. OK opens the system write-settings page for
     * this package with request code 50, which onActivityResult answers; Cancel or dismissal
     * clears the pending request.
     */
    private void requestWriteSettings(int requestCode, final int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Setting a sound needs WRITE_EXTERNAL_STORAGE. With it already granted, the sound is set at
     * once and the pending values are cleared; without it, the request is left pending for
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestCode, final int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        // Writing the sound file needs the WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a dialog explains the need and its OK requests
            // the permission; Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio155894.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
                return;
            }
            // The result arrives in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // requestCode (1, 2 or 3) doubles as the permission request code, so
            // onRequestPermissionsResult can tell which sound to set.
            return;
        }

        // Codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types; other
        // codes set nothing.
        switch (requestCode) {
            case 1:
                startSetRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);
        adb.setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        adb.create().show();
    }

    /**
     * Applies the mode to the player and to this list and stores its name under REPEAT_MODE, which
     * the playlist receiver reads on each load; commit writes synchronously. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (player != null) {
            player.setRepeatMode(mode);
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
     * Sets the shuffle mode on this list and on the player's list, which may be a different one,
     * and stores its name under PLAYLIST_MODE for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p;
        if (player != null) {
            p = player.getPlaylist();
        } else {
            p = null;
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean isPlayingPlaylist() {
        // True when the player is bound and holds a list that isSameAs this activity's list; many
        // UI updates are skipped otherwise.
        return (player != null && playlist != null && playlist.isSameAs(player.getPlaylist()));
    }

    private void applyToolbarTheme(int textColor) {
        int themeRes;
        // -1 takes the text color from the toolbar theme; if that attribute does not resolve,
        // themeColor keeps its previous value. Any other value is used as given.
        if (textColor == -1) {
            themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
                themeColor = textColor;
            }
        } else {
            themeColor = textColor;
        }
        toolbarIconColor = themeColor;
        // toolbarIconColor starts as themeColor and is replaced by the theme's tint for it when
        // the theme attribute resolves.
        themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            toolbarIconColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeRes),
                    themeColor);
        }
        // The play, pause and stop icons are tinted and the title and time texts colored with
        // themeColor.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void savePlaylist() {
        // The list goes to the manager through setCurrentPlaylist; the SAVE intent names only the
        // file.
        Intent i = new Intent("net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.action.SAVE",
                null, this, Radio155894_PlaylistManager.class);
        i.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME",
                "Radio155894_playlist.json");
        Radio155894_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void savePlaybackPrefs() {
        // Saves the first fully visible row, which updatePlaylistView scrolls back to, and the
        // list's player state and current index; -1 from the layout manager is stored as 0.
        // Without a layout manager nothing is saved.
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named store holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's own
        // getPreferences store used for the list position.
        return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", MODE_PRIVATE);
    }

    private void updatePlaylistView() {
        // Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
        // saved listIndex.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio155894));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && player != null) {
            // Auto-play starts only while the player is stopped, or paused on another list; the
            // requested track is discarded either way. Example: with autoPlayTrack 3 and the
            // player playing, nothing is played and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSameAs(player.getPlaylist());
                // Auto-play starts only while the player is stopped, or paused on another list.
                // Otherwise the request is dropped.
                if (player.isStopped() || (player.isPaused() && ! isCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // A pending start plays track 0 under the same stopped-or-paused rule.
                boolean isCurrentList = playlist.isSameAs(player.getPlaylist());
                if (player.isStopped() || (player.isPaused() && ! isCurrentList)) {
                    playTrack(0);
                }
            } else {
                // Without an auto-play request there is nothing more to do. Without a player, the
                // auto-play fields are left for onServiceConnected.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void updatePlaybackUi() {
        // Nothing is updated unless the player holds this activity's list.
        if (player == null || ! isPlayingPlaylist()) {
            return;
        }
        if (player.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(player.getTitle());
            }
            int pos = player.getPosition();
            // A position of -1 means none and shows 0:00.
            if (pos != -1) {
                setTimeText(TimeFormat.format(pos));
            } else {
                setTimeText("0:00");
            }
            if (player.isPlaying() && currentTimeView != null) {
                // Removing first keeps a single update chain; otherwise each call would add
                // another once-a-second tick.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updateControls(player.isPlaying());
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        // A stored name must match a ShuffleMode constant, since valueOf throws otherwise. Without
        // a stored name the mode comes from this list, then the player, then SEQUENTIAL.
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (player != null) {
                mode = player.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void refreshPlaylist() {
        // Asks the manager to rebuild the list from the four resource arrays and save the result;
        // the placeholder list set first carries the path, id and modes, and the reply arrives as
        // PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
        Intent i = new Intent("net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio155894_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio155894/radio_playlist_551366_260045_155894";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio155894_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio155894_track_files);
        i.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio155894_track_titles);
        i.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio155894_track_descriptions);
        i.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio155894_track_types);
        i.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME",
                "Radio155894_playlist.json");
        i.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The spinner shows at once if the menu exists, or is recorded for onCreateOptionsMenu.
        startRefreshSpinner();
    }

    private void loadPlaylist(long expirationMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; expirationMillisecs is
        // passed as the file's maximum age.
        Intent i = new Intent("net.mivorio.dev260045.app551366.Radio155894.PlaylistManager.action.LOAD",
                null, this, Radio155894_PlaylistManager.class);
        i.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME",
                "Radio155894_playlist.json");
        i.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationMillisecs);
        startService(i);
    }

    private String soundTypeName(int type) {
        // Maps a RingtoneManager type to its display string; any other type throws
        // IllegalArgumentException.
        int id;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
        }

        return getString(id);
    }

    private void startSetRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        // Needs mounted external storage, a valid index, a non-live item and, for ringtones,
        // telephony; each failure shows a toast instead.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.get(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (! hasTelephony()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // SetRingtoneService gets the item, the playlist folder and the type, and
                        // reports back through the RINGTONE_SET or ERROR broadcasts.
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", audioItem);
                        i.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this,R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void startRefreshSpinner() {
        // Attaches a ProgressBar as the refresh item's action view when the menu exists; otherwise
        // refreshSpinning records the request for onCreateOptionsMenu. Example: called from
        // onCreate before the menu is built, refreshItem is null, so refreshSpinning becomes true.
        boolean okToStart = true;
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            okToStart = false;
        }
        refreshSpinning = okToStart;
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The list's current index moves even when no play request follows.
            playlist.setCurrentIndex(index);
        }
        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a null adapter or item, or a missing player, sends
        // no request.
        item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && player != null) {
            player.setPlaylist(playlist);
            player.playerType = 3;
            player.setAutoPlay(false);
            Intent i = new Intent(player.getPlayAction(), null, this, player.getClass());
            i.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing trackTitleView makes updatePlaybackUi rewrite the title for the new track.
            trackTitleView = null;
            // When not yet bound, the same PLAY intent is used to bind, and onServiceConnected
            // then refreshes the UI.
            if (! serviceBound) {
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTimeText(String s) {
        // Looked up lazily because the control views come from the inflated stub and onStop can
        // drop the reference.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTrackTitle(String title) {
        // statusText records the text even when the view cannot be found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopRefreshSpinner() {
        // Removes the ProgressBar from the refresh item, if there is one, and clears the deferred
        // request.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    private static String getEventName() {
        // Lower-cases Radio and appends _event, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private boolean hasTelephony() {
        // Reports telephony unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager
        // also counts as having telephony.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    //endregion

    //region Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the AudioService from the binder's serviceRef, refreshes the UI and resumes the
        // blink if paused on this list.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            player = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (player != null && isPlayingPlaylist()) {
                if (player.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            if (playlist != null && player != null) {
                Playlist p = player.getPlaylist();
                // An empty or missing player list is replaced by this one. A player list that
                // isSameAs this one is adopted here, so the activity and the player share one
                // Playlist object.
                if (p == null || p.size() == 0) { // No playlist
                    player.setPlaylist(playlist);
                    player.playerType = 3;
                    player.setAutoPlay(false);
                } else if (playlist.isSameAs(p)) {
                    playlist = p;
                    player.playerType = 3;
                    player.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // Pending auto-play runs without the stopped-or-paused check that
                // updatePlaylistView applies.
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
            // serviceBound false makes playTrack bind again on its next call; the player reference
            // is kept.
            serviceBound = false;
        }
    };

    /**
     * Fills cacheService on connect and selects its files through setCurrentFile and
     * loadIfNotMissing; a disconnect clears cacheBound and playbackHelper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio155894_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackHelper = null;
        }
    };
    //endregion
}
