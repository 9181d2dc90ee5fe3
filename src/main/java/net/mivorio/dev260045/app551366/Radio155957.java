/*
 * Drives a radio playlist screen: it lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for cached files, and mirrors their state in the play, pause,
 * time and title views. The playlist either comes straight from resource arrays or, when it is
 * expandable, from Radio155957_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents
 * and answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist shared
 * with the service. The fields playlist, audioService and audioCacheService are read by many
 * handlers and may be null while a binding or load is still pending, so most paths check them
 * first. onStart binds the playback service and registers three local receivers, and onStop saves
 * the list, unbinds and unregisters them. Context menu groups route rows to track info dialogs,
 * sharing, downloads, playback commands and a ringtone flow that chains the write-settings screen,
 * the storage permission and SetRingtoneService.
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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control buttons and as the adapter's row click and
 * context menu listener, so every row action ends up in onItemClick, onCreateItemContextMenu or
 * onContextItemSelected below.
 */
public class Radio155957 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Starts at -1 to mean "not resolved yet"; onCreate fills it from AppInfo once, and the share
     * paths use it for the fallback text when no track text is available.
     */
    int appNameResId = -1;

    /**
     * Every receiver in this activity is registered on this in-process broadcast manager in
     * onStart and removed from it in onStop, so service broadcasts only reach the activity while
     * it is started.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * View references are looked up lazily on first use; onStop clears trackTitleView and seekBar
     * so the next use finds them again in the current layout.
     */
    private TextView trackTitleView;
    /**
     * Only assigned in the Stopped branch of AudioServiceReceiver, so until that runs
     * progressUpdater and POSITION_CHANGED take their branches that update just the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved under
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Carry a ringtone request across the dialog, the system settings screen and the permission
     * callback: the type is 1 for ringtone, 2 for notification and 3 for alarm, and -1 in both
     * fields means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType before the service is bound.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The activity's own playlist. It can be replaced by the service's instance when both match
     * (onServiceConnected) or by the list the playlist manager publishes after a load or expand.
     */
    private Playlist playlist;

    /**
     * Set asynchronously by playbackConnection and cleared in onDestroy; until the connection
     * arrives it is null, which is why almost every playback path checks it before use.
     */
    private AudioService audioService;
    private ArtworkLoader artworkLoader;

    private boolean cacheServiceBound;
    /**
     * Filled in by cacheConnection when that connection is established; download, cancel and
     * delete actions fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Single reusable toast for showToast, so repeated shuffle or repeat toggles replace the
     * visible text instead of queueing several toasts.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; restored from the
     * saved state so it survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist resources can be expanded by the playlist manager; in that case the
     * list is saved in onStop and possibly reloaded in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are ready; onCreate resets
     * it and both consumers clear it after acting.
     */
    private boolean startPlaybackPending;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh launch, -1 meaning none; it is
     * consumed once, by whichever of onServiceConnected or updateAdapter first sees both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * ARGB default for the control tint, replaced by applyTint with the toolbar theme's text color
     * or the swatch body color.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Derived by applyTint from tintColor through the toolbar theme; when the theme attribute is
     * absent it simply equals tintColor.
     */
    private int themedColor = 0xDFFFFFFF;

    // AsyncTask for synchronizing cached file states with the playlist
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity whose playlist and services are read directly from the background
         * thread; doInBackground dereferences it without a check, so it has to be set before
         * execute.
         */
        Radio155957 activity;

        /**
         * Reconciles each playlist item's cache entry with the file store and, when the playback
         * service is bound, with the service's playback state. It returns a Boolean that is true
         * once any entry was pinned, unpinned or given a new status, which tells onPostExecute to
         * redraw the rows.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Boxed so it can be returned as the task's Object result; the later "changed = true"
            // assignments autobox.
            Boolean changed = new Boolean(false);

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during a long pass only takes
                // effect on the next sync.
                boolean wantCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    Playlist audioServicePlaylist = activity.audioService.getPlaylist();
                    // Only when the service is playing this same playlist does its current item
                    // matter; otherwise each item is compared against AudioItem.empty() instead of
                    // the service's item.
                    boolean playingCurrent = activity.playlist.matches(audioServicePlaylist);
                    AudioItem currentTrack = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();

                    // The loop re-checks isCancelled on every item, so the cancel(true) in onStop
                    // stops the pass between items.
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // Cache entries are keyed by the item's uri, not by a local file name.
                            String fileName = item.uri;
                            boolean currentFile = item.isSameAs(currentTrack);

                            // Items the cache service has no entry for skip the file
                            // reconciliation, but the current playing item can still receive a
                            // status below.
                            if (activity.audioCacheService.isLoaded(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its local file exists. For example, with caching turned off
                                // wantCache is false, fileExists is false, and the item is
                                // unpinned even if the file is still on disk.
                                if (cacheItem.pinned) {
                                    // Ensure explicit or downloaded items still exist
                                    boolean fileExists = wantCache && activity.audioCacheService != null
                                                             && cacheItem.fileName != null
                                                             && cacheItem.fileName.length() > 0
                                                             && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(fileName, false);
                                        changed = true;
                                    }
                                } else {
                                    // Set status corresponding to what's in the file store
                                    CacheItem.CacheState oldStatus = cacheItem.state;
                                    // An unpinned entry marked DOWNLOADED is pinned if its file is
                                    // present and reset to NONE if not; either way the pass
                                    // reports a change.
                                    if (oldStatus == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = wantCache && activity.audioCacheService != null
                                                                 && cacheItem.fileName != null
                                                                 && cacheItem.fileName.length() > 0
                                                                 && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            activity.audioCacheService.setFlag(fileName, true);
                                        } else {
                                            activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Read after the updates above, so it reflects any status this
                                // pass has just written.
                                CacheItem.CacheState status = cacheItem.state;

                                // Queued downloads are restarted only when auto download is on and
                                // the item can be downloaded and is not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    // Resume queued downloads if this item isn't a live stream
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                               || status == CacheItem.CacheState.STREAMING) {
                                    // Make sure status for any non-playing items gets set to stopped
                                    if (!playingCurrent || !currentFile) {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The item the service is playing from this list gets STREAMING or
                            // PLAYING while playing and PAUSED while paused; in any other service
                            // state its status is left untouched.
                            if (playingCurrent && currentFile) {
                                // Update status for current playing file
                                CacheItem.CacheState resumeStatus = CacheItem.CacheState.NONE;
                                boolean needStatus = false;
                                if (activity.audioService.isPlaying())
                                {
                                    resumeStatus = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    needStatus = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    resumeStatus = CacheItem.CacheState.PAUSED;
                                    needStatus = true;
                                }

                                if (needStatus) {
                                    activity.audioCacheService.setStatus(fileName, resumeStatus);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file-store checks run, since no
                    // playback status can be derived.
                    int numTracks = activity.playlist.size();

                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.isLoaded(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.pinned) {
                                    // Ensure explicit or downloaded items still exist
                                    boolean fileExists = wantCache && activity.audioCacheService != null
                                                             && cacheItem.fileName != null
                                                             && cacheItem.fileName.length() > 0
                                                             && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(fileName, false);
                                        changed = true;
                                    }
                                } else {
                                    // Set status corresponding to what's in the file store
                                    CacheItem.CacheState oldStatus = cacheItem.state;
                                    if (oldStatus == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = wantCache && activity.audioCacheService != null
                                                                 && cacheItem.fileName != null
                                                                 && cacheItem.fileName.length() > 0
                                                                 && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            activity.audioCacheService.setFlag(fileName, true);
                                        } else {
                                            activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the UI thread after doInBackground, whose result is always a non-null Boolean;
         * rows are redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Cancelled and cleared in onStop so a pass cannot outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    /**
     * Inflated in onCreateDialog for the track info dialog and read again by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; saved and restored so the
     * dialog content is refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text: captured in onSaveInstanceState, restored in onCreate
     * and applied by onPrepareDialog; showTrackInfo and refreshTrackInfoViews reset it to 0.
     */
    int trackInfoScrollY;

    /**
     * These flags gate the context menu entries and their handlers; with ringtone, notification
     * and alarm false, groups 1 to 3 are not added and their handlers take no action.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareOption = true;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * serviceBound is true between onServiceConnected and onStop or onServiceDisconnected;
     * serviceBinding is true from bindService until onStop, so onStart does not start a second
     * bind while one is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the playback service, refreshes the controls, resumes blinking for a paused track,
     * reconciles the service's playlist with the activity's, and then runs any pending auto play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
            // The binder holds the service behind a reference; the result is null-checked below
            // before the playlist work.
            audioService = (AudioService) serviceBinder.service.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused track from this playlist makes the time text blink, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingCurrent()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                // Overwrite default playlist if necessary
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this activity's list without
                // starting playback.
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(audioPlaylist))
                {
                    // Just use audio playlist so we don't have to update UI
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Play individual track or all tracks if necessary
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, then names its current data file and loads the activity-specific
     * cache file if it is there.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService) serviceBinder.service.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio155957_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Dropping the bound flag and the artwork loader on disconnect; audioCacheService
            // itself keeps its last value.
            cacheServiceBound = false;
            artworkLoader = null;
        }
    };

    /**
     * Flipped on every tick of blinkTimer, so the time text alternates between visible and
     * invisible while a track is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Started for the Paused state and stopped for Stopped, Preparing, Playing and in onStop,
     * where the time view is also forced back to VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private static String getEventName() {
        // Produces "radio_event" from the lowercase of "Radio" plus a suffix.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item as "title (album, artist, year)" followed by the uri when
     * the item has one, leaving out empty parts and their commas, and wraps the result in the
     * listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        // A null item, or one without title and uri, leaves text empty, so the result is the
        // listening_to string formatted with an empty value.
        if (item != null
                && (item.title != null && item.title.length() > 0))
        {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            text = item.title;
            // The parentheses only appear if at least one of album, artist or year is present; for
            // title "Song", no album, artist "Band" and year "1999" the text becomes "Song (Band,
            // 1999)".
            if (hasAlbum || hasArtist || hasYear)
            {
                text += " (";
                if (hasAlbum)
                {
                    text += album;
                    if (hasArtist)
                    {
                        text += ", ";
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else
                    {
                        if (hasYear)
                            text += ", " + year;
                    }
                }
                else
                {
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else
                    {
                        // A lone year has no leading comma, for example "Song (1999)".
                        if (hasYear)
                            text += year;
                    }
                }
                text += ")";
            }

            // The uri is appended after a space, so a titled web item yields "Song (Band) "
            // followed by its uri.
            if (item.hasUrl()) {
                if (text.length() > 0)
                    text += " ";
                text += item.uri;
            }
        }
        else if (item != null
                     && (item.uri != null && item.uri.length() > 0))
        {
            text = item.uri;
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio155957_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether the up navigation target is reachable is decided by the shared static checker rather
     * than by this instance.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio155957_activity_title);

        // Inflate playback controls into ViewStub
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null)
        {
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(View.NO_ID);
            View inflatedView = controlsView.inflate();
            if (inflatedView == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub has been inflated, so those that come from the
        // inflated controls layout can be found.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row list never changes the RecyclerView's own size, so fixed size lets item changes
        // skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

        // Becomes true when a track info lookup was in progress at save time; it forces a fresh
        // playlist load (max age 0) below.
        boolean serviceLoaded = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was showing; onPrepareDialog will
            // restart the lookup from it.
            serviceLoaded = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restores a spinner request that was made before the menu existed, so
            // onCreateOptionsMenu can start it.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity after a
        // rotation does not replay the auto play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // The list is only requested or built here when the manager is neither loading nor
        // expanding; otherwise the running job's broadcast will deliver it.
        if (!Radio155957_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                R.array.Radio155957_track_types,
                R.array.Radio155957_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // If no track info is being shown or fetched, reload the playlist only if it's more than a day old
                startPlaylistLoad(serviceLoaded || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the class name as the playlist id, the saved shuffle mode and repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio155957/radio_playlist_551366_260045_155957";
                expander = expander.fromResources(this,
                        R.array.Radio155957_track_files,
                        R.array.Radio155957_track_titles,
                        R.array.Radio155957_track_descriptions,
                        R.array.Radio155957_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                String tag = getClass().getName();
                expander.id = tag;
                playlist = expander.build();

                updateAdapter();
            }
        }
        else
        {
            // After recreation the flags restored from the bundle are kept; only a fresh start
            // recomputes them from the resources.
            if (savedInstanceState == null)
            {
                // Set to need refresh button if we just came from a fresh start
                needRefreshAction = Playlist.isExpandable(this,
                    R.array.Radio155957_track_types,
                    R.array.Radio155957_track_files);
                playlistIsExpandable = needRefreshAction;
            }

            // Only an expand shows the refresh spinner; a plain load does not.
            if (Radio155957_PlaylistManager.isExpanding(this))
            {
                // Start refreshing indicator
                startRefreshProgress();
            }
        }

        boolean useVolumeControl = true;
        if (useVolumeControl) {
            // Makes the hardware volume keys adjust the music stream while this screen is in
            // front.
            setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // The current display rotation is stored in rotation; it stays -1 if no display is
        // returned.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 tells applyTint to derive the tint from the toolbar theme instead of a given color.
        applyTint(-1);
    }

    /**
     * Saved and restored under "LastBad7Html" and compared by isNewHtml; volatile makes a write
     * from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Returns false for a null value or one equal to lastBadHtml; while lastBadHtml is null any
     * non-null value counts as new.
     */
    private boolean isNewHtml(final String html) {
        // Only fetch stream metadata again if the page differs from the last one that failed
        return html != null
            && !html.equals(lastBadHtml);
    }

    /**
     * Asks the playlist manager to load the saved JSON list, treating it as stale once older than
     * maxAgeMilliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.action.LOAD", null, this, Radio155957_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155957_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Shows pause only while the service plays this activity's list; if it is playing another
     * list, isPlaying is false and the play button stays visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrent();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resolves the shuffle mode from the saved "PLAYLIST_MODE" preference first, then the
     * activity's list, then the service, and finally SEQUENTIAL; valueOf throws on a saved name
     * that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null)
        {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's list matches it;
     * receivers and refresh code use it to ignore playback of other lists.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Records the text in statusText even when no title view exists yet, so it can still be saved
     * and restored.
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

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private int rotation = -1;

    /**
     * Selects the row, hands this playlist to the service and starts the play action for that
     * index; if the service is not bound yet, it binds and the connection callback refreshes the
     * UI.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        // The item comes from the adapter rather than the playlist, so nothing is played for an
        // index the adapter does not know.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes the next refreshPlaybackUi fetch the service's
            // now-playing text and look the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Updates title, time and buttons only when the service plays this activity's list; while
     * playing it restarts the once-a-second progress loop.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingCurrent())
        {
            if (audioService.hasTrack())
            {
                // The title is only refreshed from the service when the cached view was cleared,
                // for example by playTrack or onStop.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                // A position of -1 from the service is shown as "0:00".
                String posString = pos != -1 ? TimeFormat.format(pos) : "0:00";
                setTimeText(posString);

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing any queued updater first keeps a single one-second chain running
                    // even when this method is called repeatedly.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the service position every 1000 ms and re-posts itself only while the service reports
     * playing, so the chain ends by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                int pos = 0;
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        // This path already knows pos is not -1, so the formatted position is
                        // always used here.
                        String posString = pos != -1 ? TimeFormat.format(pos) : "0:00";
                        setTimeText(posString);
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        String posString = pos != -1 ? TimeFormat.format(pos) : "0:00";
                        setTimeText(posString);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Persists the first fully visible row (0 when none is) plus the playlist's player state and
     * current index in the activity's private preferences; commit writes synchronously.
     */
    private void savePosition()
    {
        if (layoutManager == null)
            return;

        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION)
            pos = 0;

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null)
            {
                ed.putInt("listIndex", pos);
                if (playlist != null)
                {
                    ed.putString("playerState", playlist.playerState.name());
                    int currentTrack = playlist.getCurrentIndex();
                    ed.putInt("currentTrack", currentTrack);
                }
                ed.commit();
            }
        }
    }

    /**
     * The playlist travels through the manager's static setLastPlaylist rather than the intent,
     * which only carries the file name, so it has to be set before startService.
     */
    private void savePlaylistToFile() {
        // Save list to file
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.action.SAVE", null, this, Radio155957_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155957_playlist.json");
        Radio155957_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Remembers the request, then either shows a rationale dialog, asks for the storage permission
     * with requestType as the request code, or acts immediately when it is already granted. Using
     * the type as the code lets onRequestPermissionsResult map 1, 2 and 3 back to ringtone,
     * notification and alarm.
     */
    private void requestStoragePermissionAndSet(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale,
                    // PositiveButtonListener
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            // Both dialog buttons share this listener; only BUTTON_POSITIVE goes
                            // on to the permission request, anything else clears the pending
                            // request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    break;
                                default:
                                    // Negative button or back pressed
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }

                            ActivityCompat
                                .requestPermissions(Radio155957.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                        }
                    },
                    // OnCancelListener
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancel
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }

            // No rationale needed: the system prompt is shown directly and the pending values wait
            // for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestType);
            return;
        }

        // Permission already granted, so the sound is set now; a type other than 1, 2 or 3 does
        // nothing here.
        switch (requestType) {
            case 1:
                setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // The request is finished here, so the pending values go back to -1.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Explains the need for the write-settings grant and, on OK, opens the system screen for this
     * package with request code 50; onActivityResult checks the grant again and continues with the
     * storage permission.
     */
    private void requestWriteSettingsAndSet(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale,
            // PositiveButtonListener
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettingsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                            startActivityForResult(writeSettingsIntent, 50);
                            break;
                        default:
                            // Negative button or back pressed
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            },
            // OnCancelListener
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancel
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and a ringtone is only set on a device with phone service;
     * the first failed check shows a toast, and passing all starts SetRingtoneService.
     */
    private void setTrackAs(int trackIndex, int type) {
        // Ensure we have access to external storage
        boolean hasAccess = "mounted".equals(Environment.getExternalStorageState());

        if (hasAccess) {
            // Ensure there's an item
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream can't be set
                        Toast toast = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Start SetRingtoneService to set audio item as ringtone, notification sound, or alarm sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        // The service receives the item, the playlist's folder and the
                        // RingtoneManager type to apply.
                        intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            // No external storage available
            Toast toast = Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE has no phone service; when no telephony manager
     * is returned, the device is treated as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A tint of -1 means "take the toolbar theme's text color"; if the theme attribute is missing
     * the previous tintColor stays. The result colors the play, pause and stop icons and the title
     * and time text.
     */
    private void applyTint(int tint) {
        if (tint != -1) {
            tintColor = tint;
        } else {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context base = ThemeUtils.createThemedContext(this, theme);
                tint = ThemeUtils.getTextColor(base);
                tintColor = tint;
            }
        }

        themedColor = tintColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context base = ThemeUtils.createThemedContext(this, theme);
            // The themed variant is derived from the chosen tint through the same toolbar theme.
            themedColor = ThemeUtils.getTintColor(base, tintColor);
        }

        ImageView tintView = (ImageView) findViewById(R.id.play);
        if (tintView != null) {
            tintView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        tintView = (ImageView) findViewById(R.id.pause);
        if (tintView != null) {
            tintView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        tintView = (ImageView) findViewById(R.id.stop);
        if (tintView != null) {
            tintView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds a simple rationale dialog in which OK and Cancel call the same listener, which tells
     * them apart by the button code; dismissing with back goes to cancelListener.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener positiveButtonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, positiveButtonListener)
            .setNegativeButton(android.R.string.cancel, positiveButtonListener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. An
     * empty expander with the same path, id and modes is handed over through setLastPlaylist
     * first, and the finished list comes back as PLAYLIST_EXPANDED while the refresh spinner runs.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio155957_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio155957/radio_playlist_551366_260045_155957";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        String tag = getClass().getName();
        expander.id = tag;
        Radio155957_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio155957_track_files);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio155957_track_titles);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio155957_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio155957_track_types);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155957_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, scrolls to the saved row, and
     * runs a pending auto play if the service is idle enough.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
            return;

        // Make sure adapter has active playlist
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio155957);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to first visible item
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePosition; 0 when nothing was saved yet.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto play if necessary
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different list; a service playing anything, or paused on
                // this list, is left alone while the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    // Start playback on user-specified track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaybackPending = false;
            }
            else if (startPlaybackPending)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * The shared preference file holding "PLAYLIST_MODE" and "REPEAT_MODE", separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The spinner can only be attached once the refresh menu item exists; until then the request
     * is remembered and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a spinner asked for earlier does not appear when the
     * menu is built later.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share action is always shown in the toolbar with the share
        // icon; otherwise the item is removed from the menu.
        if (showShareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept and remembered only for expandable lists; a spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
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
     * Items this method marks as handled return true; the shuffle items set the mode but stay
     * unhandled, so they are also passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode defaultMode;
        Playlist.RepeatMode defaultRepeat;

        switch (item.getItemId()) {
            case R.id.share: {
                String url = "";
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, then appends the current item's uri if it has one.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        url = getString(R.string.listening_to, title);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (url.length() > 0)
                            url += " ";
                        url += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    url = formatNowPlaying(item2);
                }
                // Nothing else to share falls back to the listening_to string with the app name.
                if (url.length() == 0)
                    url = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(shareIntent);
                handled = true;
            } break;

            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;

            case R.id.refresh: {
                // The list position is saved first so updateAdapter can scroll back to it when the
                // expanded list arrives.
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
                break;

            case R.id.shuffle_mode_off: {
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(defaultMode, null);
                handled = false;
            } break;

            case R.id.shuffle_mode_on: {
                defaultMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(defaultMode, null);
                handled = false;
            } break;

            // The repeat items only count as handled when a playlist exists; otherwise they are
            // passed to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    defaultRepeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(defaultRepeat, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    defaultRepeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(defaultRepeat, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    defaultRepeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(defaultRepeat, null);
                    handled = true;
                }
            } break;

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                                   Toast.LENGTH_LONG).show();

                handled = true;
            } break;
        }

        if (!handled) {
            boolean superDone = super.onOptionsItemSelected(item);
            if (superDone) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet; the
        // storage step resumes only if the grant was given and a request is still pending.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone types used by requestStoragePermissionAndSet; the
     * sound is set only if the first result is granted, and the pending request is cleared in
     * every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Empty or null text shows nothing; otherwise the single toast instance is reused with new
     * text.
     */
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
     * Applies the mode to the activity's list and to the service's list, which can be the same
     * instance, and stores it as "PLAYLIST_MODE" so getShuffleMode finds it later.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode through the service and on the activity's list, then stores it as
     * "REPEAT_MODE", which the playlist receiver applies to every loaded or expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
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

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Content of the track info dialog, filled by showTrackInfo, shown by onPrepareDialog and
     * saved across recreation; showTrackInfo sets artist, album and year to empty strings, so
     * those sections are hidden for its results.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched: set before showDialog for the progress dialog, cleared
     * once the result is shown or the dialog is cancelled, and saved as "GettingTrackInfo" so the
     * lookup can restart after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * Called by the lookup tasks' listeners with the result; the dialog fields are then filled on
     * the UI thread, the progress dialog removed and the track info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Run on UI thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Update dialog's track info
                    final String sep = System.getProperty("line.separator");

                    removeDialog(DIALOG_PROGRESS);

                    String shoutcast = "";
                    // Metadata counts only when present and not the very object returned by
                    // TrackMetadata.empty().
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String description = metadata.getSongTitle();
                        // A non-empty song title is appended after a blank line, so item title
                        // "Radio One" and song "Tune" give "Radio One", an empty line, then
                        // "Tune".
                        trackInfoTitle = description.length() > 0 ? (item.title + sep + sep + metadata.getSongTitle()) : item.title;
                        // The stream section lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                                                                    : R.string.metadata_status_offline) + sep
                                        + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep
                                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep
                                        + getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep
                                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the track info dialog in place of the progress dialog
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Ends the track info lookup (helpers call it before showing dialog 2). */
    void clearTrackInfoState() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    /** New track info content starts at the top of the scroll view. */
    void refreshTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** Dialog 2 is filled by onPrepareDialog; nothing to do before it is shown. */
    void prepareTrackInfoDialog() {
    }

    // Re-points the service at the newly loaded playlist, keeping the selected track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. When the service already holds a
        // list, its selection and player state are carried over before the new list is installed,
        // unless the service's list differs from both the activity's list and the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                Playlist.prepare();
                // Both callers assign the new list to the playlist field before calling, so this
                // compares the service's list with the new list itself.
                if (!curPlaylist.isEqualTo((Object) playlist)) {
                    if (!curPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Make sure track selected from old playlist is set in new playlist
                    int index = curPlaylist.getCurrentIndex();
                    // The stored index is trusted only if it still points at the service's current
                    // item; otherwise that item is searched in the new list, first as an item and
                    // then by uri, and -1 means no match.
                    if (index == -1 || !AudioItem.areSame(curPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            // Fall back to matching by uri
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // Select corresponding track in the new playlist
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copying the service's playback state lets the UI of the new list show whether
                // its track is playing or paused.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service had no list, in which case the new list is installed
            // with no selection carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the activity's
     * list and is shared with the service, a failed load falls back to expanding, and an expand
     * error stops the spinner; PLAYLIST_SAVED is registered but has no branch here.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: true when the service has no list or is on
                // a list matching the activity's old one.
                boolean startAnyPlayback = false;
                if (audioService != null) {
                    Playlist curPlayingList = audioService.getPlaylist();
                    startAnyPlayback = curPlayingList == null || curPlayingList.matches(playlist);
                }

                // Loaded and expanded lists always start with the stored repeat mode and the
                // activity's current shuffle mode, not the modes saved with the list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through the static getLastPlaylist, not through
                // the intent.
                Playlist loaded = Radio155957_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Apply default shuffle & repeat settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the adapter update, so updateAdapter's auto
                    // play check sees the service already holding the new list.
                    syncServicePlaylist(playlist);

                    // Update UI
                    updateAdapter();

                    // Save list to file
                    savePlaylistToFile();

                    // startAnyPlayback can only be true when audioService was non-null above, so
                    // this call is reached only with a bound service.
                    if (startAnyPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrent()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startAnyPlayback = false;
                if (audioService != null) {
                    Playlist curPlayingList = audioService.getPlaylist();
                    startAnyPlayback = curPlayingList == null || curPlayingList.matches(playlist);
                }

                // Refresh
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio155957_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    // Apply default shuffle & repeat settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update UI
                    updateAdapter();

                    if (startAnyPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            }
            else if ("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Turns playback broadcasts into UI updates, but only while the service plays this activity's
     * list; with no bound service isPlayingCurrent is false and every broadcast is dropped.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                // Ignore broadcasts from service playing another playlist
                return;
            }
            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                int playerTypeOrdinal = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra names no PlaybackState.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Stopped resets seek bar, time and buttons, stops the blinking, and blanks
                    // the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button at once so the user can interrupt
                    // buffering, and resets the position display to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi restarts the once-a-second progress loop for the new
                        // playing state.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinking time display; the BlinkTimer runnable flips its
                    // visibility each tick.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                }
                // Every state change redraws the rows so per-row playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormat.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(pos));
                }
            }
            else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action))
            {
                String err = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
                if (err != null)
                    setTrackTitle(err);
            }
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    @Override
    protected void onStart() {
        super.onStart();

        Intent playIntent;

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 3 and BIND_AUTO_CREATE creates the service if
            // needed; the result arrives in playbackConnection.
            playIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED is part of the filter but AudioServiceReceiver has no branch for it.
            iFilter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");

            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, iFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("net.mivorio.dev260045.app551366.Radio155957.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, iFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Handles the control buttons; prev and next drive the service only when it plays this list
     * and otherwise just move the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play always hands this list to the service and starts the current index, or
                    // 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;

                // When the service is on another list, prev and next only move this list's
                // selection and redraw the rows, without starting playback.
                case R.id.prev:
                    if (isPlayingCurrent()) {
                        Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                               Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrent()) {
                        Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                               Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
                    // shuffle off.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                           getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                           getString(R.string.audio_shuffle_is_off));
                    }
                } break;

                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                    // playlist or mode as OFF.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                } break;
            }
        }
    }

    /**
     * Ids for the activity's managed dialogs: showDialog creates each once through onCreateDialog
     * and calls onPrepareDialog every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing the dialog, by OK or cancel, clears the flag so
                                        // it is not refilled after recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                            )
                            .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(final DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }
                            )
                            .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling aborts the lookup and removes the dialog, so the next
                            // showDialog for it goes through onCreateDialog again.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    }
                );
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the track_has_no_title string.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                      ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown only when its value is
                // non-empty and hidden as a group otherwise; the same pattern repeats for album,
                // year, stream info and description.
                boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (hasArtist) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (hasAlbum) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                if (hasYear) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (hasShoutcast) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (hasDescription) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll lets the ScrollView lay out the new text before
                            // scrollTo, which would otherwise act on stale dimensions.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Picks the lookup by item kind: live streams use StreamInfoTask unless their uri
            // matched the last failed one, bundled assets use AssetInfoTask, and other items use
            // MetadataFetchTask; each reports back through showTrackInfo.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Skip the stream lookup if its page already failed before
                    if (this.isNewHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        final TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                            public final void onTrackInfo(final TrackMetadata trackMetadata) {
                                showTrackInfo(trackItem, trackMetadata);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        // A stream that failed before is shown straight away with empty metadata,
                        // so only its title and description appear.
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    final TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                        public final void onTrackInfo(final TrackMetadata trackMetadata) {
                            showTrackInfo(trackItem, trackMetadata);
                        }
                    };

                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(receiver);
                        trackInfoTask = task;
                        try {
                            String localUri = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset path, so folder "tracks" and
                            // uri "a.mp3" open "tracks/a.mp3".
                            if (folder != null
                                    && !"".equals(folder))
                                localUri = folder + "/" + localUri;
                            // openFd throws IOException for an asset it cannot open, which leads
                            // to the fallback below.
                            AssetFileDescriptor localFd = getAssets().openFd(localUri);
                            task.execute(new AssetFileDescriptor[]{localFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The fallback is posted so the dialog is replaced after the current
                            // onPrepareDialog call returns.
                            if (handler != null) {
                                // Run on UI thread
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show dialog to user with just track title
                                        showTrackInfo(trackItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataFetchTask task = new MetadataFetchTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // No pending item, for example after the lookup finished, so the leftover progress
                // dialog is removed.
                if (handler != null) {
                    // Run on UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Remove progress dialog for track info
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Ensure there's a playlist
        if (playlist != null && playlist.isValidIndex(position)) {
            // Ensure there's an audio item
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check in setTrackAs.
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();
            Intent shareIntent;

            switch (groupId) {
                case 1: {
                    // Groups 1 to 3 need the write-settings grant before the storage permission,
                    // so the flow starts with whichever step is still missing.
                    if (showRingtoneMenu) {
                        // Ringtones need WRITE_SETTINGS before the storage permission
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, itemId);
                        } else {
                            requestWriteSettingsAndSet(1, itemId);
                        }
                        return true;
                    }
                } break;

                case 2: {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, itemId);
                        } else {
                            requestWriteSettingsAndSet(2, itemId);
                        }
                        return true;
                    }
                } break;

                case 3: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, itemId);
                        } else {
                            requestWriteSettingsAndSet(3, itemId);
                        }
                        return true;
                    }
                } break;

                case 4: {
                    shareIntent = null;
                    // Sharing a row uses the same text format as formatNowPlaying, with the
                    // app-name fallback for empty text.
                    if (showShareMenu) {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(itemId);
                            if (item2 != null) {
                                String url = formatNowPlaying(item2);
                                if (url.length() == 0)
                                    url = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                } break;

                case 6:
                    // Ensure there's an audio item
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            boolean isStream = item2.type.isLiveStream();

                            // Show progress dialog while the track info loads
                            pendingTrackItem = item2;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    return true;

                // Queues a download whose completion fires a play PendingIntent; the intent also
                // carries a PendingIntent that reloads the saved playlist, and the playlist id and
                // manager prefix so the service can find the right list.
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Queue download and play when download completes
                            int requestCode = RequestCodes.next();
                            Playlist targetList = playlist;
                            String trackTitle = item2.title;

                            Intent playIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                            if (targetList != null) {
                                playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", targetList.id);
                            }

                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX", Radio155957_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", trackTitle);
                            }

                            String playlistFilename = "Radio155957_playlist.json";
                            Intent loadIntent = Radio155957_PlaylistManager.buildLoadIntent(this, playlistFilename);

                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service queues the download directly; otherwise
                                // the DOWNLOAD intent with the autoplay extras starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item2.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", item2.uri);
                                    intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);

                                    intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                   Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Plain download without playback, using the bound cache service when
                    // available and an intent otherwise.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", item2.uri);
                                intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download requires the bound cache service; without it nothing
                    // is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                            return true;
                        }
                    }
                    break;


                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                } return true;

                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (playingItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                            return true;
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (playingItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                            return true;
                        }
                    }
                    break;

                // Setting the cache size to 0 discards the row's cached data, after stopping
                // playback when that row is the one playing.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playingItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        boolean done = false;
                        if (playingItem) {
                            // Stop if this item is playing and then trash cache file
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setCacheSize(playlist.getTrackUri(itemId), 0);
                            }

                            done = true;
                        } else if (audioCacheService != null) {
                            // Remove cache file and forget item
                            audioCacheService.setCacheSize(playlist.getTrackUri(itemId), 0);

                            done = true;
                        }

                        // The rows are redrawn so the cache state shown per row updates.
                        if (done) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item2.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", item2.uri);

                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Reached by any known group whose action was skipped, which still reports the
            // selection as consumed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, since such a job writes
        // the file itself.
        if (playlistIsExpandable && !Radio155957_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // After unbinding, both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            // The progress loop was posted on the time view, so removing it there stops the
            // once-a-second updates.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Clear view variables
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            // Check if we should reload the playlist
            PlaylistStatus status = Radio155957_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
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
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linla = (LinearLayout) findViewById(R.id.music_controls);
            if (linla != null) {
                linla.setBackgroundColor(toolbarColor);
            }
        }

        applyTint(bodyTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Store scroll position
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }
}
