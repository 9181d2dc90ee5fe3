/*
 * Runs a radio playlist screen whose play, pause and stop buttons, list rows and context menu
 * drive a bound AudioService through intents and direct calls. When the track resources are
 * expandable, the playlist comes from Radio227833_PlaylistManager: this class starts LOAD, SAVE or
 * EXPAND intents, and PlaylistManagerReceiver adopts the manager's static playlist, syncs it into
 * the service and refreshes the adapter. AudioServiceReceiver copies state, position and text
 * broadcasts into the controls, but only while the service holds this same playlist. Bindings and
 * local receivers are set up in onStart and released in onStop, and track-info lookups go from
 * progress dialog 3 to info dialog 2.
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

public class Radio227833
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener
, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes for the storage permission prompt. The same three values are also used as
     * context menu group ids for ringtone, notification and alarm, so onContextItemSelected,
     * ensureStorageAndSetRingtone and onRequestPermissionsResult can all switch on one set of
     * constants and pass the type along unchanged.
     */
    private static final int RC_PERM_SET_RINGTONE = 1;
    private static final int RC_PERM_SET_NOTIFICATION = 2;
    private static final int RC_PERM_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request once the user comes back.
     */
    private static final int RC_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks the value as not yet filled; onCreate sets it from AppInfo.getAppNameResId, and the
     * share code later passes it to AppInfo.getAppName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Together with pendingTrackIndex, holds a ringtone request while the user is away on the
     * settings screen or a permission prompt. -1 in both means nothing is pending, and every path
     * that ends a request resets both fields together.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting text and tint colours for the control bar; applyToolbarTheme replaces them with
     * colours taken from the toolbar theme or the toolbar swatch.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceStarting covers the
     * time between bindService and that callback, so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches for the row context menu. Ringtone, notification and alarm start off, so
     * their entries are only added if these are turned on; share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareActionEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Phase of the blink on the time view while paused; the blinker runnable flips it on each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; task callbacks use it
     * to show and remove dialogs.
     */
    private final Handler uiHandler = new Handler();
    private ArtworkLoader artworkLoader;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistAdapter sees it first with both a playlist and a
     * service plays it and sets it back to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Receives the AudioService once bindService succeeds. It hands over or adopts a playlist,
     * then plays any track that was waiting to autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder; the service object is taken from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist checks so the buttons and time show the service's state at
            // once.
            refreshPlaybackUi();
            // Resumes the blinking time if the service is paused on this playlist, for example
            // after returning to the screen.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this activity's playlist with
                // autoplay off, so binding alone does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else  if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested by the launch intent takes precedence. The return stops the
                // pendingAutoPlay branch from also starting track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                // Otherwise a pending autoplay starts from the first track.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays as it was.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Takes the cache service from the binder, then gives it the cache file names this
            // screen uses.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio227833_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the artwork loader together with the cache binding.
            artworkLoader = null;
        }
    };
    /**
     * Each tick flips the time view's visibility. Starting from blinkVisible false, the first tick
     * hides it and sets the flag true, the next tick shows it again, and so on until stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Polls the service position once per second while it plays. Each run updates the seek bar, if
     * one is attached, and the time text, then posts itself again only if the service is still
     * playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the time then shows "0:00"
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposts on whichever view is present. onStop and refreshPlaybackUi
                        // remove it through currentTimeView.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * This activity's playlist. It is built from resources in onCreate, replaced by the manager's
     * copy on load or expand, or swapped for the service's copy when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * True when the track resources need expanding through the playlist manager; this turns on
     * saving in onStop, reloading in onRestart and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready; it is cleared
     * after any autoplay attempt.
     */
    private boolean pendingAutoPlay;
    /**
     * Held so updateRefreshMenu and hideRefreshProgress can swap its action view; null when the
     * menu has not been built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was asked for before the menu existed; onCreateOptionsMenu then starts
     * it. It is saved in the instance state so the request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is up. It is saved across recreation, and in onCreate it forces a
     * playlist load with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched behind progress dialog 3; it is parcelled into the instance
     * state so a recreated dialog can restart the lookup.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from one thread is seen by reads on another. isNewHtml compares each
     * live stream URI with it and skips the fetch on a match.
     */
    volatile String lastBadHtml;
    /**
     * Text shown in dialog 2. It is filled by showTrackInfo and saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and restored by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Root view of dialog 2, inflated in onCreateDialog and searched for its text fields in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle; saved and restored, and checked against the no_track
     * string when playback stops.
     */
    private String statusText;
    private static boolean initialized = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask metadataTask;
    /**
     * Builds the share line for one item: the title, then a bracket of artist, album and year with
     * missing parts skipped, then the URL if the item has one. For example title "Song", no
     * artist, album "LP" and year "2001" gives "Song (LP, 2001)". A blank title falls back to the
     * URI alone, and a null item formats the listening_to string with an empty text.
     */
    private String getNowPlayingText(AudioItem item) {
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
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else  if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else  if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URL is added after the bracket, separated by one space.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio227833_activity_title);
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Lowercases the activity type, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * primaryColor -1 means no swatch colour, and the controls keep their background. The text
     * colour is applied either way, and -1 there makes applyToolbarTheme take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsFrame = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsFrame != null) {
                controlsFrame.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }
    /**
     * A textColor of -1 means: read it from the toolbar_theme attribute. If the theme does not
     * define that attribute (resolveAttr returns 0), the current textColor is kept. The tint is
     * then derived from the same themed context, and the text colour is applied to the play, pause
     * and stop icons and to the title and time text.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this,
                        toolbarThemeResId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }
        tintColor = this.textColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this,
                    toolbarThemeResId), this.textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colour with the text colour.
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, saved
     * state is read before the playlist is chosen, and the max age passed to loadPlaylist depends
     * on that restored state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio227833_activity_title);
        ViewStub controlsLayoutStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsLayoutStub != null) {
            // Replaces the stub with the radio control bar. With inflated id -1 the inflated root
            // keeps the id from its own layout.
            controlsLayoutStub.setLayoutResource(R.layout.radio_controls);
            controlsLayoutStub.setInflatedId(-1);
            View inflateResult = controlsLayoutStub.inflate();
            if (inflateResult == null) {
                controlsLayoutStub.setVisibility(View.GONE);
            }
        }
        // The null checks let an already cached button be kept; otherwise each button is found in
        // the newly inflated bar and given this activity as its click listener.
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
        // Fixed size is allowed because row changes do not resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }
        // True when the info dialog was showing or a lookup was pending at save time. It turns the
        // load's max age into 0 instead of one day.
        boolean refreshPlaylistOnRestore;
        if (savedInstanceState != null) {
            refreshPlaylistOnRestore = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = refreshPlaylistOnRestore;
            // The key spelling must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                refreshPlaylistOnRestore = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum= savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast= savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription= savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back into the title view right away, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            refreshPlaylistOnRestore = false;
        }
        Intent intent = getIntent();
        // Read only on a fresh launch, so a rotation does not start the requested track a second
        // time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // Starts a playlist request only when the manager is not already loading or expanding.
        // Otherwise the running request will broadcast its result, and this branch only works out
        // the expandable flag and shows the spinner if an expand is in progress.
        if (!Radio227833_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio227833_track_types
                    , R.array.Radio227833_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day. A fresh start accepts a saved playlist up to a day old,
                // while a restore with track info in play passes 0.
                loadPlaylist(!showingTrackInfo && !refreshPlaylistOnRestore ? 86400000L : 0L);
            }
            else {
                // Non-expandable playlists are built here at once from the four resource arrays,
                // with the stored shuffle mode, repeat off, and the class name as id, the same id
                // expandPlaylist uses.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio227833/radio_playlist_551366_260045_227833";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this
                        , R.array.Radio227833_track_files
                        , R.array.Radio227833_track_titles
                        , R.array.Radio227833_track_descriptions
                        , R.array.Radio227833_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio227833_track_types
                        , R.array.Radio227833_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio227833_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the control colours come from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is on, the share item is forced into the toolbar with a share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item only for expandable playlists, and starts its spinner if a
        // request arrived before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position before expanding, so refreshPlaylistAdapter can scroll
                // back after the EXPANDED broadcast.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                // The share text prefers the service's current title, unless it is the no_track
                // placeholder, plus the item URL. Without a service track it uses the playlist's
                // current item, and if that is still empty it uses the app name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                }
                else  if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle cases leave handled false, so the item is also passed to super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat cases count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop goes to the service as an intent, the same way as the stop button.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                          audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceStarting covers the gap between bindService and onServiceConnected, so a quick
        // stop and start never binds twice.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type extra go with the bind intent.
            Intent intent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Listens for the service's state, text, position, track and error broadcasts;
            // AudioServiceReceiver ignores them unless the service holds this playlist.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Outcome broadcasts of SetRingtoneService.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Load, save, expand and error results of the playlist manager, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.Radio227833.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio227833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio227833.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio227833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio227833.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Covers a return to the screen while the binding still exists; a new binding refreshes
        // again in onServiceConnected.
        refreshPlaybackUi();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and current track in the activity's own preferences each time
        // the screen loses focus.
        saveListPosition();
        configChanging = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This callback runs only when the activity is torn down for a configuration change, so
        // the flag records that case; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio227833_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Clearing the cached title view makes the next refreshPlaybackUi write the service title
        // again, because that method only sets the title when this field is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    ensureStorageAndSetRingtone(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RC_PERM_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RC_PERM_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RC_PERM_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = pendingTrackIndex = -1;
    }
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                               audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else  if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                                          audioService.getClass()));
                }
            }
            else  if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                          audioService.getClass()));
                }
            }
            else  if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list is redrawn, so the
                // highlighted row changes without playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService
                                            .getClass()));
                }
                else  if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else  if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService
                                            .getClass()));
                }
                else  if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else  if (id == R.id.indicator_shuffle) {
                // Flips between sequential and shuffle and shows the new state in a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE
                            , getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL
                            , getString(R.string.audio_shuffle_is_off));
                }
            }
            else  if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist is
                // treated as OFF, so the first tap picks ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK
                                , getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS
                                , getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF
                                , getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && hasPhoneService()) {
                menu.add(RC_PERM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(RC_PERM_SET_NOTIFICATION, position, 0
                        , R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(RC_PERM_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 means no row, and the selection goes to super.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs two permissions in turn: write-settings first, through the
                // settings screen if missing, then storage, in ensureStorageAndSetRingtone.
                case RC_PERM_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(RC_PERM_SET_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(RC_PERM_SET_RINGTONE, position);
                        }
                    }
                    break;
                case RC_PERM_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(RC_PERM_SET_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettingsPermission(RC_PERM_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case RC_PERM_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(RC_PERM_SET_ALARM, position);
                        }
                        else {
                            requestWriteSettingsPermission(RC_PERM_SET_ALARM, position);
                        }
                    }
                    break;
                // Shares the text of the selected row rather than the playing track. A missing
                // item or playlist shows an error toast instead.
                case 4:
                    if (shareEnabled) {
                        int errorMessage = 0;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                errorMessage = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorMessage = R.string.error_no_playlist;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                        else  if (errorMessage != 0) {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Stores the item and opens progress dialog 3. The fetch itself starts in
                // onPrepareDialog for that dialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download then play. A PLAY intent for this row is wrapped in a PendingIntent
                // that the cache service fires when the download is done. Live streams and items
                // that cannot be downloaded are skipped.
                case 11: {
                    boolean handled = false;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // PendingIntents for the same service are matched by intent and
                            // request code, not by extras, so a fresh code from RequestCodes.next
                            // keeps each download's intent separate instead of reusing an older
                            // one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this,
                                                       AudioService.class);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", position);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio227833_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", title);
                            }
                            // Inner PendingIntent that reloads the saved playlist file, carried as
                            // an extra of the play intent.
                            Intent loadIntent = Radio227833_PlaylistManager.createLoadIntent(this,
                                                                                        "Radio227833_playlist.json");
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent
                                    .getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                handled = true;
                                // Uses the cache service directly when a reference is held;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service
                                        , Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    if (handled) {
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                // Download only, with the same fallback intent but AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the cache service reference; there is no intent fallback here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the service's current track in this same
                // playlist; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets a track's saved playback position to 0. The current track is first
                // stopped in the service; other tracks are only reset when the cache service is
                // held. The list is redrawn if anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean sendRefresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService  != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            sendRefresh = true;
                        }
                        else  if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            sendRefresh = true;
                        }
                        if (sendRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file of the row, through the service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * "This playlist" means the service holds a playlist that isSamePlaylist with the one here;
     * the result does not depend on whether it is playing. For example a service paused on this
     * playlist gives true.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * With the menu item present, swaps in a spinner at once; otherwise records the request so
     * onCreateOptionsMenu starts the spinner once the menu exists.
     */
    void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }
    /**
     * Acts only when the service holds this playlist. It sets the title when the cached title view
     * was cleared, shows the position or "0:00", and matches the play and pause buttons.
     */
    void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormat.format(position)
                        : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single polling chain; without it each
                    // refresh would add another chain and the time would update more than once a
                    // second.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. Then it scrolls to
     * the saved position and handles any waiting autoplay.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                int layoutResourceId = R.layout.audio_list_row_radio227833;
                PlaylistAdapter adapter = new PlaylistAdapter(this, this
                        , this, playlist, layoutResourceId);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Reads "listIndex" written by saveListPosition; with nothing stored it scrolls to row
            // 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null && audioService != null) {
                // A requested track plays only if the service is stopped, or paused on another
                // playlist. Either way the request is used up: with autoPlayTrack 2 and the
                // service paused on this same playlist, nothing plays and the field goes back to
                // -1, so the user's paused track is kept.
                if (autoPlayTrack >= 0) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    }
                    else  if (audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else {
                    if (!pendingAutoPlay) {
                        return;
                    }
                    Playlist serviceList = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                    if (audioService.isStopped()) {
                        playTrack(0);
                    }
                    else  if (audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                }
                pendingAutoPlay = false;
            }
        }
    }
    /**
     * The playlist is passed through the manager's static setter, and the intent carries only the
     * action and the file name.
     */
    void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio227833.PlaylistManager.action.SAVE", null, this,
                                              Radio227833_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio227833_playlist.json");
        Radio227833_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * maxAge is in milliseconds and goes to the manager with the file name.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio227833.PlaylistManager.action.LOAD", null, this,
                                              Radio227833_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio227833_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Builds a playlist with the same path, modes and id but without the resource arrays, which go
     * in the intent as resource ids. The manager is asked to save the result, and the refresh
     * spinner is started.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio227833.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                                              Radio227833_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Radio227833/radio_playlist_551366_260045_227833";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio227833_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio227833_track_files);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio227833_track_titles);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio227833_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio227833_track_types);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio227833_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }
    /**
     * A stored mode wins. Without one, the current playlist's mode is used, then the service's,
     * and SEQUENTIAL as the last choice. valueOf reads back the name written by setShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }
    /**
     * Stores the first fully visible row, the player state and the current track in the activity's
     * own preferences. -1, when no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }
    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; the scroll position lives in
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", Context.MODE_PRIVATE);
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio227833_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else  if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        savedInstanceState.putString("StatusText", statusText);
    }
    /**
     * True when there is no telephony manager or the phone type is anything but PHONE_TYPE_NONE.
     * Only a device that reports no phone radio gets false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Before Android 6.0 the write-settings permission is granted at install, so the check passes;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    /**
     * Keeps the request pending and asks for confirmation. OK opens the system write-settings page
     * for this package, whose result comes back under RC_REQUEST_WRITE_SETTINGS; cancel, back or
     * any other button drops the request.
     */
    private void requestWriteSettingsPermission(int permType, final int trackIndex) {
        pendingPermissionType = permType;
        pendingTrackIndex = trackIndex;
        String title = getString(R.string.write_settings_permission_request);
        showConfirmDialog(title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                        startActivityForResult(intent, RC_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionType = pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = pendingTrackIndex = -1;
            }
        });
    }
    /**
     * Keeps the request pending. If the storage permission is missing, it shows a rationale dialog
     * when the platform asks for one, or else requests the permission directly, using permType as
     * request code. If the permission is held, it sets the sound at once and clears the pending
     * values.
     */
    private void ensureStorageAndSetRingtone(int permType, final int trackIndex) {
        pendingPermissionType = permType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this
                , android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this
                    , android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                showConfirmDialog(title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is read when the button is pressed, so it
                                // must still hold this request's type at that time.
                                ActivityCompat.requestPermissions(Radio227833.this
                                        , new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                        , pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this
                        , new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}
                        , permType);
            }
        }
        else {
            switch (permType) {
                case RC_PERM_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_PERM_SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_PERM_SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = pendingTrackIndex = -1;
        }
    }
    /**
     * Checks in this order, with a toast for each failure: external storage mounted, a playlist, a
     * valid index, not a live stream, and a phone service for the ringtone type. Then
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean isExternalStorage = "mounted".equals(Environment.getExternalStorageState());
        if (isExternalStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream
                                , getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this
                                    , R.string.unable_to_set_ringtone_on_wifi
                                    , Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item
                            , Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this
                    , getString(R.string.unable_to_set_no_external_storage
                                , getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only the three RingtoneManager types are mapped, and any other value throws; every call in
     * this class passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }
    /**
     * True for any non-null string that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    /**
     * False without a cache service or with an empty path; otherwise it asks the service for the
     * full file path and checks that the file is on disk. CacheSyncTask calls it on its background
     * thread.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }
    /**
     * Acts only when the time view has been looked up. It forces the view visible so a stop
     * between ticks does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Finds the seek bar lazily, then zeroes it and the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    // Carries the service's current track position and state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.prepare();
                // Called after the playlist field was already set to the new list, so this
                // compares the service's list with the new one. A list that is not equal and not
                // the same playlist makes the method return without touching the service.
                if (!currentServicePlaylist.isEqualTo((Object) playlist)) {
                    if (!currentServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item is the service's current track.
                    // Otherwise the current track is looked up in the new list, first by item and
                    // then by URI. For example, if the service was on track X at index 4 but its
                    // list no longer has X there, and the new list has X at index 6, index 6
                    // becomes current.
                    int currentPosition = currentServicePlaylist.getCurrentIndex();
                    if (currentPosition == -1
                            || !AudioItem.isSameTrack(currentServicePlaylist.getItem(currentPosition),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPosition = newPlaylist.indexOf(currentItem);
                            if (currentPosition == -1) {
                                currentPosition = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                // Copies the playback state so the new list shows the same playing or paused
                // state; a service with no list just receives the new one.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    // Hooks of the track info helpers: end the lookup, new content, prepare the dialog.
    void clearTrackInfoState() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }
    void prepareTrackInfoDialog() {
    }
    /**
     * Clears the pending fields first, so any later listener call fails its trackInfoTask check.
     * The dialog work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        gettingTrackInfo = null;
        trackInfoTask = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes progress dialog 3 so a later lookup creates a new one.
                    removeDialog(3);
                    String shoutcast = "";
                    // The metadata is compared by reference with TrackMetadata.empty(). A real
                    // result adds the song title after a blank line, for example "Station", blank
                    // line, "Tune", and builds the stream status block from the listener counts
                    // and bitrate.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title
                                + newline + newline + metadata.getSongTitle() : item.title;
                        shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                            metadata.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so only title, stream status and
                    // description show in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing or empty title is shown as track_has_no_title.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out,
                                // restoring the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Preparing dialog 3 starts the fetch for gettingTrackInfo. Each listener checks that
            // trackInfoTask is still set, so a cancelled fetch never opens the info
            // dialog.
            if (gettingTrackInfo != null) {
                // Because gettingTrackInfo is saved in the bundle, a progress dialog shown again
                // after recreation starts the lookup again from here.
                final AudioItem item = gettingTrackInfo;
                // A live stream is fetched only when its URI differs from lastBadHtml; otherwise
                // empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                if (trackInfoTask != null) {
                                    showTrackInfo(item, metadata);
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    gettingTrackInfo = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            if (trackInfoTask != null) {
                                showTrackInfo(item, metadata);
                            }
                        }
                    };
                    // Assets are opened from the app package, inside the playlist folder when one
                    // is set.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other items have their metadata fetched by URI.
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (uiHandler != null) {
                // Posted so the removal runs after this prepare call returns; this happens when
                // dialog 3 is shown with nothing pending.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                // Back during the lookup cancels the task and clears both fields.
                                // The cleared field also makes a late listener call do nothing,
                                // and removing the dialog lets the next lookup create a fresh one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(3);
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
    /**
     * Stores the text in statusText so it survives recreation, and finds the title view lazily.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service plays this playlist; in every other case play shows,
        // and one of the two is visible at a time.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Sets the local index, then plays only when the adapter returns an item for that index and a
     * service reference exists; without a service only the local index moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                           audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached view makes refreshPlaybackUi write the new title.
                trackTitleView = null;
                // If not bound, binding with the same intent leads to onServiceConnected, which
                // refreshes the controls; if bound, they are refreshed now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED starts an expand, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app551366.Radio227833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncService = false;
                // Decided before the playlist field is replaced: the service is updated only if it
                // has no playlist or holds the one this screen had so far.
                if (audioService != null) {
                    syncService = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // valueOf reads the name stored by setRepeatMode, with OFF when nothing is stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist managerList = Radio227833_PlaylistManager.getCurrentPlaylist();
                if (managerList != null) {
                    // Loaded playlists always get the stored repeat mode and the shuffle mode from
                    // getPlaylistMode, whatever was stored with them.
                    playlist = managerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Saves the loaded list again with the modes just applied.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Restarts the blinking time if the service is paused on the adopted playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else  if ("net.mivorio.dev260045.app551366.Radio227833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expand from the resource arrays.
                expandPlaylist();
            }
            else  if ("net.mivorio.dev260045.app551366.Radio227833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, without saving or refreshing the controls; the
                // manager was asked to save in expandPlaylist. The spinner is hidden either way.
                boolean syncService = false;
                if (audioService != null) {
                    syncService =
                            audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist managerList = Radio227833_PlaylistManager.getCurrentPlaylist();
                if (managerList != null) {
                    playlist = managerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else  if (!"net.mivorio.dev260045.app551366.Radio227833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app551366.Radio227833.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Copies service broadcasts into the controls. The early return makes playback of another
     * playlist leave this screen's title, time and buttons untouched.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and zeroes the time. Stopped resets the
                    // seek bar and clears the title unless it already shows no_track. Playing
                    // refreshes, which restarts the polling. Paused starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Redraws the rows after any state change so each row's playing state is current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else  if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else  if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. A text that arrives while the service
                // is stopped and the title shows something other than no_track blanks the title
                // instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else  if (!"net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title text.
                final String message = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * The same listener gets both buttons, so callers tell OK from Cancel by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener
            , DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * One Toast is reused, so a new message replaces the text of the last one instead of making
     * another toast; empty messages are skipped.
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
     * Writes the mode to this playlist and to the service's playlist, which may be the same
     * object, and stores its name under PLAYLIST_MODE for getPlaylistMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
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
     * Sets the mode in the service and the local playlist, and stores its name under REPEAT_MODE,
     * which the manager receiver reads when it adopts a playlist.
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
     * Finds the time view lazily; nothing is shown until the view exists.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    // Brings the cache state of each playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads it without a null check.
         */
        Radio227833 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per run and used for every item.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Without the same playlist, AudioItem.empty() stands in for the service's
                    // current item in the isSameAs checks.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Stops early once the task is cancelled; changed records whether any cache
                    // entry was written.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag without a file on disk, or with caching turned
                                // off, is cleared. A DOWNLOADED entry that is not flagged gets the
                                // flag if its file exists, or goes back to NONE if not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when the auto-download setting is
                                // on; live streams and items that cannot be downloaded stay
                                // queued.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other state leaves
                            // its cache entry as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: cached flags are cleared when
                    // the file is gone, and DOWNLOADED entries are flagged or reset.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the run finished and changed at least one entry.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
