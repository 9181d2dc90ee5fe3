/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService that does the actual
 * playback. The playlist comes from one of two places. Either it is built at once from resource
 * arrays, or a Radio155943_PlaylistManager service loads, expands and saves it, and
 * PlaylistManagerReceiver installs the result when that service broadcasts back. onStart binds the
 * AudioService and registers three local receivers, and onStop saves, unbinds and unregisters
 * them, so everything that touches the service runs only between those two calls and checks for
 * null first. The context menu opens the track-info dialogs, the ringtone flow with its permission
 * round trips, sharing and the cache actions, all sharing the playlist, audioService and pending
 * fields.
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
 * Serves as its own click listener for the player buttons and as the PlaylistAdapter item-click
 * and context-menu listener. refreshPlaylistView passes this activity three times when it creates
 * the adapter.
 */
public class Radio155943 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Created once in onCreate; the layout manager also supplies the first visible row that
     * savePlaybackState stores under "listIndex" and that refreshPlaylistView scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu runs, and stays null when the menu drops the refresh item
     * because needsRefresh is false; the refresh animation methods check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before the refresh menu item existed. onCreateOptionsMenu
     * starts it then, and it is saved under "StartProgressWhenActionReady" so a spin survives
     * rotation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable and restored from "NeedRefreshAction".
     */
    private boolean needsRefresh;
    private boolean retainedForConfigChange;
    /**
     * True when the playlist comes from the playlist manager service rather than straight from
     * resources; it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or onServiceConnected starts index 0 once both a playlist and
     * the service are present, then clears it.
     */
    private boolean autoPlayFirst;

    /**
     * Set from the binder in playerConnection; it keeps its reference after unbind or disconnect
     * and is cleared only in onDestroy, so each use checks null rather than serviceBound.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection; while it is null, the download and delete menu actions fall
     * back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list shown in the adapter. It is replaced by the manager's playlist on load or expand
     * broadcasts, and by the service's own instance when onServiceConnected finds the same
     * playlist there.
     */
    private Playlist playlist;

    // Player controls
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet looked up; onCreate resolves it once, and the share actions use it for the
     * fallback "listening to" text naming the app.
     */
    int appNameResId = -1;

    /**
     * Carry a ringtone request across permission dialogs and the system settings screen; -1 in
     * both means none is pending. The type here is the menu group code 1, 2 or 3, not a
     * RingtoneManager constant.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneIndex = -1;

    /**
     * Each receiver is non-null only while registered, from onStart to onStop; the null checks in
     * onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop so a background pass cannot outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    // Fields to restore state after screen rotation
    boolean showingTrackInfo;
    /**
     * Root of the info dialog, inflated in onCreateDialog(2); onPrepareDialog fills its children
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while progress dialog 3 is up. A non-null value restored
     * after recreation makes onCreate load the playlist with no age delay.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Last text given to setTrackTitle; it is kept even when the view is missing so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    /**
     * Compared by isNewUrl to decide whether a live stream needs a fresh metadata fetch; it is
     * saved and restored under LAST_URL_KEY.
     */
    volatile String lastUrl;

    /**
     * Bundle key under which lastUrl is stored across recreation.
     */
    private static final String LAST_URL_KEY = "LastBad7Html";

    /**
     * Screen rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart; defaults to STREAM before that.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
     * bound, are ignored; any other position starts playback through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private Toast toast = null;
    /**
     * Each entry's group id encodes the action and its item id carries the row position;
     * onContextItemSelected switches on the group and uses the item id as the playlist index. Only
     * a present item gets the header title and the Track Info entry (group 6).
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        final AudioItem selectedItem = playlist.getItem(position);

        if (selectedItem != null) {
            contextMenu.setHeaderTitle(selectedItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // With the flag defaults declared below (ringtone, notification and alarm off, share on),
        // a default menu shows only Track Info and Share; the ringtone entry also needs a phone.
        if (showRingtoneOption && hasPhone()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * toolbarColor is set from the toolbar swatch. Both text colours start at 0xdfffffff: white
     * with alpha 0xdf, which is 223 of 255.
     */
    private int toolbarColor;
    private int accentTextColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;

    /**
     * A textColor of -1 means use the toolbar theme's text colour; if that theme attribute does
     * not resolve (0), accentTextColor keeps its previous value. toolbarTextColor is then derived
     * by tinting the accent through the same theme. The player icons and texts all take
     * accentTextColor.
     */
    private void applyToolbarColors(int textColor) {
        // Update the text color for the toolbar. If -1 it means user wants default
        if (textColor == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
                this.accentTextColor = textColor;
            }
        } else {
            this.accentTextColor = textColor;
        }
        this.toolbarTextColor = this.accentTextColor;

        // Change icon and text colors
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.toolbarTextColor = ThemeUtils.getTintColor(
                ThemeUtils.createThemedContext(this, themeRes), this.accentTextColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's shape (its alpha) and replaces its pixels with the accent
            // colour.
            playIcon.setColorFilter(accentTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentTextColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentTextColor);
        }

        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(accentTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A bgColor of -1 leaves the player bar background unchanged; the text colour is applied in
     * every case.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout playerBar = (LinearLayout)findViewById(R.id.music_controls);
            if (playerBar != null) {
                playerBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        return Radio155943.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio155943_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Order matters: the controls stub must be inflated before the buttons are looked up, because
     * the buttons live in radio_controls. The saved state must be read before deciding how to load
     * the playlist, because restoring the dialog or a lookup forces an immediate load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio155943_activity_title);

        // The stub is replaced by the radio_controls layout. With the inflated id set to NO_ID,
        // the inflated root keeps its own id instead of taking the stub's. If inflation yields no
        // view, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (null == inflatedView) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set, and given a listener only if found, so
        // a layout missing a button does not fail here.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean autoPlay = false;

        // pendingItem comes back non-null only when onSaveInstanceState stored one, meaning a
        // track-info lookup was in progress; autoPlay records that so the playlist load below
        // skips its one-day age check.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastUrl = savedInstanceState.getString(LAST_URL_KEY);
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            autoPlay = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the service is bound, so the player
            // bar does not flash empty after rotation.
            if (null != this.statusText) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, never on recreation, so rotating does not replay the
        // requested track; -1 means no track was requested.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;

        // Is playlist expandable?
        boolean isExpanding = Radio155943_PlaylistManager.isLoadingOrExpanding(this);
        if (!isExpanding) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio155943_track_types,
                                                             R.array.Radio155943_track_files);
            if (this.playlistExpandable) {
                needsRefresh = true;

                // Load the saved playlist, refreshing it if it is older than a day
                long maxDownloadAge = 24 * 3600 * 1000;
                // A maximum age of 0 makes the manager treat any saved copy as old, so the load
                // proceeds with no delay.
                if (showingTrackInfo || autoPlay) {
                    // We're restoring state after screen rotation. Don't delay anything.
                    maxDownloadAge = 0;
                }
                startPlaylistLoad(maxDownloadAge);
            } else {
                // Build the playlist from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio155943/radio_playlist_551366_260045_155943";

                Playlist.PlaylistExpander tracks = expander
                    .addTracks(this, R.array.Radio155943_track_files, R.array.Radio155943_track_titles,
                       R.array.Radio155943_track_descriptions, R.array.Radio155943_track_types);
                // These settings, and the same path and id in expandPlaylist, keep the locally
                // built playlist and the expanded one alike: same folder path, playback order,
                // repeat off, and the class name as id.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh create the flags are recomputed from the resources; after recreation they
            // were already restored from the bundle.
            if (null == savedInstanceState) {
                this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio155943_track_types,
                                                                                     R.array.Radio155943_track_files);
            }

            // If it's still going start the animation
            if (Radio155943_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager
            .loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Start with the theme's default toolbar text colour; onToolbarSwatchReady overrides it
        // once a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and their commas, then appends
     * the address for remote items. For example, title "Jazz", artist "Ann", no album and year
     * "1999" give "Jazz (Ann, 1999)". Without a title, the uri alone is used. The result is always
     * wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem playerItem) {
        String nowPlayingText = "";

        if (playerItem != null) {
            String title = playerItem.title;
            String artist = playerItem.artist;
            String album = playerItem.album;
            String year = playerItem.year;

            if (playerItem.title != null && playerItem.title.length() > 0) {
                nowPlayingText += title;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) nowPlayingText += artist;
                    if (hasAlbum) {
                        if (hasArtist) {
                            nowPlayingText += ", ";
                        }
                        nowPlayingText += album;
                    }
                    if (hasYear) {
                        if (hasArtist || hasAlbum) {
                            nowPlayingText += ", ";
                        }
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // Append the item's address for remote items
                if (playerItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += playerItem.uri;
                }
            } else {
                // No playerItem title. Use filename as title.
                String filename = playerItem.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = playerItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * True only when the service is present, this activity has a playlist, and the service's
     * current playlist isSame as it; most playback UI updates are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist =
            this.audioService != null && this.playlist != null && this.playlist
                .isSame(audioService.getPlaylist());
        return isPlayingThisPlaylist;
    }

    /**
     * Updates the player bar only while the service plays this playlist. The title is re-read from
     * the service only when trackTitleView is null, which onStop and playTrack arrange. The
     * progress ticker is removed before being reposted so repeated calls never stack more than one
     * one-second tick.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none, so "0:00" is shown; for example
                // 75000 ms goes through TimeFormat.format.
                String currentTime = currentPosition != -1
                    ? TimeFormat.format(
                    currentPosition)
                    : "0:00";

                setElapsedText(currentTime);

                if (audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(progressTicker);
                    this.timeCurrentView.postDelayed(progressTicker, 1000);
                }
            } else {
                setElapsedText("0:00");
            }

            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager service to load Radio155943_playlist.json with the given maximum age; it
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(long refreshMilliseconds) {
        Intent playlistIntent = new Intent("net.mivorio.dev260045.app551366.Radio155943.PlaylistManager.action.LOAD", null,
                                           this, Radio155943_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155943_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshMilliseconds);
        startService(playlistIntent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("net.mivorio.dev260045.app551366.Radio155943.PlaylistManager.action.SAVE", null, this,
                                           Radio155943_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155943_playlist.json");
        Radio155943_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Seeds the manager with a base playlist, set up the same way as in onCreate, and passes the
     * four resource array ids for the service to fill it from. SAVE_AFTER_EXPANDING makes the
     * service save the result itself. It then answers with PLAYLIST_EXPANDED or an ERROR status,
     * and either one stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("net.mivorio.dev260045.app551366.Radio155943.PlaylistManager.action.EXPAND", null,
                                           getApplicationContext(), Radio155943_PlaylistManager.class);

        // Prepare to expand. The playlist manager singleton carries the playlist to the service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio155943/radio_playlist_551366_260045_155943";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio155943_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio155943_track_files);
        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio155943_track_titles);
        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Radio155943_track_descriptions);
        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Radio155943_track_types);
        playlistIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155943_playlist.json");
        playlistIntent
            .putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row saved by savePlaybackState. An autoplay request is acted on only once both playlist
     * and service exist, and only if the service is stopped, or paused on a different playlist, so
     * ongoing playback is never interrupted.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) return;

        // Create the list view adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_radio155943));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Move list back to former list index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to row 0, the top, when no position has been saved yet.
            int firstVisibleTrack = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleTrack);
            }
        }

        if (playlist == null || audioService == null) return;

        if (autoPlayTrack >= 0) {
            // User requested to directly play a specified track
            final boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

            if (audioService.isStopped()) {
                // Service is playing nothing. User asked us to play something. Oblige.
                playTrack(autoPlayTrack);
            } else if (audioService.isPaused() && !samePlaylist) {
                // Service is paused on another playlist
                playTrack(autoPlayTrack);
            }

            // The requested track is consumed here whether or not it played, so it applies at most
            // once.
            autoPlayTrack = -1;
        } else if (!autoPlayFirst) {
            return;
        } else {
            final boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

            if (audioService.isStopped()) {
                // Service is playing nothing. Start playing from beginning
                playTrack(0);
            } else if (audioService.isPaused() && !samePlaylist) {
                // Service is paused on another playlist. Start playing from beginning
                playTrack(0);
            }
        }

        autoPlayFirst = false;
    }

    /**
     * The share item is forced into the action bar or removed according to showShareAction. The
     * refresh item is kept only for refreshable playlists, and a spin requested before the menu
     * existed starts now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (!needsRefresh) {
            // Not updatable playlist. No refresh button for you
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshAnimation();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the ad into the content ad slot, the same way onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager
            .loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    }

    /**
     * serviceBinding stops a second bindService while one is still pending. BIND_AUTO_CREATE
     * creates the service if it is not running. The extra carries player type 3, the same code
     * this activity assigns to audioService.playerType elsewhere.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);

            bindService(intent, this.playerConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from service
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Listen for broadcasts from SetRingtoneService to this activity
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Listen for broadcasts from PlaylistManagerService to this activity
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "net.mivorio.dev260045.app551366.Radio155943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "net.mivorio.dev260045.app551366.Radio155943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter
                .addAction("net.mivorio.dev260045.app551366.Radio155943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "net.mivorio.dev260045.app551366.Radio155943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155943.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // On a restart audioService still holds the reference from the earlier binding, so the bar
        // refreshes at once. On the first start it is null, and the refresh waits for
        // onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view only while the info dialog is showing;
     * otherwise no "TrackInfoScrollY" is stored and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Stored only when a lookup is in progress; a missing key reads back as null in onCreate,
        // which is how a running lookup is told apart from none.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString(LAST_URL_KEY, lastUrl);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        state.putBoolean("NeedRefreshAction", needsRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list position and playback state are saved on every pause, so they are current even if
     * the process is killed afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        this.retainedForConfigChange = false;
    }

    /**
     * A position of NO_POSITION (no fully visible row, such as an empty list) is stored as 0. The
     * current index and player state are written only when a playlist exists. commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleTrack == RecyclerView.NO_POSITION) {
                firstVisibleTrack = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();

                if (e != null) {
                    e.putInt("listIndex", firstVisibleTrack);

                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding one.
        if (playlistExpandable && !Radio155943_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only an established binding is unbound; both flags are cleared so the next onStart binds
        // again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            serviceBound = this.serviceBinding = false;
        }

        // Unregister the receivers until they're needed again
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The elapsed-time blink and one-second ticker stop here, since both post to views of an
        // activity that is no longer visible.
        stopTimeBlink();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(progressTicker);
        }

        // Clear pointers so they can't accidentally be used when cleared
        this.trackTitleView = null;
        this.seekBar = null;

        // Also resets refreshSpinning, so a stopped activity does not restore a spinner.
        stopRefreshAnimation();
    }

    /**
     * The lookup is cancelled before super.onDestroy so its listener cannot show a dialog on a
     * destroyed activity; dropping audioService ends this activity's hold on the service object.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Only for expandable playlists: the status the manager stored while the activity was stopped
     * decides the next step. EXPANDED leads to a fresh expansion, SAVED to a load refreshed if
     * older than a day, and any other status to nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // What was the status of the saved file while we were gone?
            PlaylistStatus s = Radio155943_PlaylistManager.readStatus(this);
            if (s == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (s == PlaylistStatus.SAVED) {
                long maxDownloadAge = 24 * 3600 * 1000;
                startPlaylistLoad(maxDownloadAge);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs: each is built once here and refilled by onPrepareDialog every time it is
     * shown. removeDialog(3) discards the progress dialog so the next showDialog(3) rebuilds it
     * and runs the lookup again. Closing dialog 2 clears showingTrackInfo so it is not reopened
     * after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the info
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            case 3:
                ProgressDialog getTrackDialog = new ProgressDialog(this);
                getTrackDialog.setMessage(getString(R.string.getting_track_info));
                getTrackDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and clears pendingItem, so a
                // later rotation does not restart it.
                getTrackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return getTrackDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Case 2 fills the info dialog only while showingTrackInfo is set. Each of the five fields
        // shows its heading, divider and text only when the value is non-empty; otherwise all
        // three are GONE. A missing title falls back to track_has_no_title.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleHeading = (TextView)trackInfoView
                        .findViewById(R.id.title_text);
                    if (titleHeading != null) {
                        String theTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                        titleHeading.setText(theTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTag = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTag != null) {
                            artistTag.setText(trackInfoArtist);
                            artistTag.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTag != null) artistTag.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTag = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTag != null) {
                            albumTag.setText(trackInfoAlbum);
                            albumTag.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTag != null) albumTag.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTag = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTag != null) {
                            yearTag.setText(trackInfoYear);
                            yearTag.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTag != null) yearTag.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTag = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTag != null) {
                            shoutcastTag.setText(trackInfoShoutcast);
                            shoutcastTag.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTag != null) shoutcastTag.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTag = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTag != null) {
                            descriptionTag.setText(trackInfoDescription);
                            descriptionTag.setVisibility(View.VISIBLE);
                            // Restoring the scroll is posted so it runs after the dialog has laid
                            // out its content; it runs only when a description is present.
                            final ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTag != null) descriptionTag.setVisibility(View.GONE);
                    }
                }
                break;
            // Case 3 starts the lookup each time the progress dialog is prepared. A live stream
            // with a URL not equal to lastUrl gets StreamInfoTask; a known URL shows the dialog
            // with empty metadata. Assets use AssetInfoTask on an opened file descriptor, and
            // anything else goes to MetadataFetchTask. Every task reports back through
            // showTrackInfo.
            case 3:
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata trackMetadata) {
                                    showTrackInfo(item, trackMetadata);
                                }
                            });

                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                            break;
                        }

                        // Address already known; show the info without stream metadata
                        this.showTrackInfo(item, TrackMetadata.empty());
                        break;
                    }

                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata trackMetadata) {
                            showTrackInfo(item, trackMetadata);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        pendingTask = task;
                        try {
                            String assetFilename = item.uri;
                            // The asset path is folder plus "/" plus the file name: folder "music"
                            // and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives
                            // plain "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder +
                                "/" + assetFilename : assetFilename;
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Read metadata
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed in a later main-thread step rather than from inside this prepare
                    // callback.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Clears the lookup state at once, then does all view work in a post to mainHandler, since the
     * listeners may call it off the main thread. Without metadata the title is the item's own and
     * the stream section is blank. Otherwise the song title follows two line breaks, and the
     * stream section lists status, listeners, peak, max and bitrate, one per line.
     * showingTrackInfo is set before showDialog(2) because onPrepareDialog fills the views only
     * when it is true.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        Handler uiHandler = mainHandler;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String icyMeta;
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        icyMeta = "";
                        trackInfoTitle = item.title;
                    } else {
                        // The platform line separator, such as "\n", joins the title parts and the
                        // stream status lines.
                        String delimiter = System.getProperty("line.separator");
                        String theTitle;
                        if (metadata.getSongTitle().length() > 0) {
                            theTitle = item.title + delimiter + delimiter + metadata.getSongTitle();
                        } else {
                            theTitle = item.title;
                        }

                        // Update the title
                        trackInfoTitle = theTitle;

                        // Build the description
                        icyMeta = getString(
                            metadata.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                            + delimiter + getString(R.string.metadata_current_listeners,
                                                    metadata.currentListeners, metadata.uniqueListeners) + delimiter + getString(
                            R.string.metadata_peak_listeners, metadata.peakListeners) + delimiter + getString(
                            R.string.metadata_max_listeners, metadata.maxListeners) + delimiter + getString(
                            R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = icyMeta;
                    // Artist, album and year are set empty, so onPrepareDialog hides those three
                    // sections for every looked-up item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Needed to restore state if screen rotated
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /** Ends the track info lookup (helpers call it before showing dialog 2). */
    void clearTrackInfoState() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /** New track info content starts at the top of the scroll view. */
    void refreshTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** Dialog 2 is filled by onPrepareDialog; nothing to do before it is shown. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Returns false for a null url; otherwise true when the url differs from lastUrl, so while
     * lastUrl is null every non-null url counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastUrl);
    }

    /**
     * The item id is the playlist index that onCreateItemContextMenu stored, and -1 goes to super.
     * Recognised groups end in true even when their guard fails; only unknown groups reach super.
     * Groups 1 to 3 first need permission to write system settings: if missing, the system
     * settings screen is opened, and the request resumes in onActivityResult.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        AudioItem selectedItem;

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // Set Ringtone
                if (this.showRingtoneOption) {
                    // Below API 23 canWriteSettings is always true, so older devices go straight
                    // to the storage-permission step.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2: // Set Notification Sound
                if (this.showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3: // Set Alarm Sound
                if (this.showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            case 4: // Share
                if (this.showShareOption) {
                    // Use selected item
                    Intent shareIntent = null;

                    // Sharing uses the long-pressed row, not what is playing; a missing playlist
                    // or item gets an error toast and no share intent.
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            String shareInfo = buildNowPlayingText(selectedItem);
                            if (shareInfo.length() == 0) {
                                shareInfo =
                                    getString(R.string.listening_to,
                                              AppInfo.getAppName(this, this.appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                        } else {
                            Toast
                                .makeText(this, R.string.error_could_not_get_selected_item,
                                          Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
            // choose and start the lookup.
            case 6: // Track Info
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(index);

                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play: a play intent for this index is wrapped in a PendingIntent for
            // the cache service to fire once the download is done. It carries the playlist id, the
            // manager's preference prefix, the title if non-empty and a second PendingIntent that
            // reloads the playlist file. Live streams and items that cannot be cached are skipped.
            case 11: // Download, then play
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(index);

                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type
                        .isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), because
                        // intents for the same service differing only in extras would otherwise be
                        // matched and reused by the system.
                        final int requestCode = RequestCodes.next();
                        final Playlist playlistContext = this.playlist;
                        final String title = selectedItem.title;
                        Intent playIntent =
                            new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                        if (playlistContext != null) {
                            playIntent
                                .putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", playlistContext.playlistId);
                        }

                        String playlistManagerPrefix =
                            Radio155943_PlaylistManager.getPreferencePrefix();
                        playIntent
                            .putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);

                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", title);
                        }

                        // Lets the service reload the playlist if it was restarted
                        Intent loadPlaylistService = Radio155943_PlaylistManager
                            .createLoadIntent(this, "Radio155943_playlist.json");
                        PendingIntent loadPlaylistIntent =
                            PendingIntent.getService(this, RequestCodes.next(),
                                                     loadPlaylistService, 0);

                        playIntent
                            .putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        PendingIntent pendingIntent =
                            PendingIntent
                                .getService(this, requestCode, playIntent, 0);

                        // When bound, the download is queued on the cache service; otherwise the
                        // same request goes as a DOWNLOAD intent with AUTOPLAY set and the play
                        // PendingIntent attached.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService
                                    .enqueueDownload(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent =
                                    new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                                downloadIntent
                                    .putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", selectedItem.uri);
                                downloadIntent
                                    .putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT",
                                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast
                                .makeText(this, R.string.error_unable_to_start_audio_service,
                                          Toast.LENGTH_LONG)
                                .show();
                            return true;
                        }
                    }
                }
                break;
            // Plain download: the same item checks as download-then-play, but with AUTOPLAY false
            // and no play intent.
            case 12: // Download
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(index);
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type
                        .isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                            return true;
                        } else {
                            Intent downloadIntent =
                                new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(), AudioCacheService.class);
                            downloadIntent
                                .putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", selectedItem.uri);
                            downloadIntent
                                .putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; unlike download and delete there is no
            // intent fallback.
            case 13: // Cancel download
                if ((this.playlist != null) && audioCacheService != null) {
                    selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15: // Play
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current item of the playlist the service
            // is playing; player type 3 and cache-off are set on the service before the action
            // intent is sent.
            case 16: // Pause
                if ((audioService != null) && (this.playlist != null)) {
                    if (this.playlist.isSame(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);

                        Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this,
                                       audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17: // Stop
                if ((audioService != null) && (this.playlist != null)) {
                    if (this.playlist.isSame(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);

                        Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                       audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // For the item now playing, playback stops before its cache size is reset to 0; for
            // any other row, only the size is reset, and only with a bound cache service. The list
            // is redrawn so the row's cache symbol changes.
            case 18: // Reset track
                boolean updated = false;
                if ((audioService != null) && (this.playlist != null)) {
                    if (this.playlist.isSame(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService
                                .setCacheSize(this.playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheSize(this.playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated) {
                        // Update the cache symbol in the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: // Delete from cache
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.uri);
                            return true;
                        } else {
                            Intent deleteIntent =
                                new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null,
                                           getApplicationContext(), AudioCacheService.class);
                            deleteIntent
                                .putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The track is taken from the adapter, so without an adapter, or before the service is bound,
     * nothing plays. The playlist is handed to the service before the play intent so the index
     * refers to this list. trackTitleView is cleared so updatePlaybackUi re-reads the title. An
     * unbound activity binds with the same play intent and lets onServiceConnected refresh the
     * bar.
     */
    private void playTrack(int trackIndex) {
        // Set the start track so when playlist is refreshed we'll start playing it
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (track != null && this.audioService != null) {
            // Start the player's service and tell it to play the selected track
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setCacheEnabled(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                                this.audioService.getClass());

            intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            trackTitleView = null;

            // If we aren't bound to the AudioService then bind to it
            if (!(serviceBound)) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; serviceBinding
     * marks a bind that is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The service object comes from the binder's reference. If the service already holds a
        // non-empty playlist that isSame as ours, its instance is adopted so index and state match
        // playback. If it holds none or an empty one, ours is handed over, and a different
        // non-empty playlist is left alone. A requested track then takes precedence over
        // autoPlayFirst, and both are cleared.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).reference.get();
            Radio155943.this.serviceBound = true;
            showsElapsedTime();
            Radio155943.this.updatePlaybackUi();

            // A service paused on this playlist makes the elapsed time blink as soon as the bar is
            // shown.
            if (audioService != null && Radio155943.this.isPlayingThisPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSame(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(usesAudioCache());
                        usesAudioCache();

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The service has no playlist yet; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(usesAudioCache());
                }
                usesAudioCache();

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio155943.this.serviceBound = false;
        }
    };

    /**
     * Play restarts the playlist's current index, or 0 with no playlist. Previous and next go
     * through the service only while it plays this playlist; otherwise they move the selection
     * locally and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE from the stored
     * order. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a null mode
     * counting as OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        Intent serviceIntent;
        int id = v.getId();

        if (id == R.id.play) {
            if (this.audioService != null) {
                // The playlist is handed over first so the play action starts this list and not
                // whatever the service held.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;

                serviceIntent = new Intent(this.audioService.getPlayAction(), null, this,
                                           this.audioService.getClass());
                serviceIntent
                    .putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX",
                              this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                           audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                           audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                           audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Step back in the playlist without playing
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                                           audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Step forward in the playlist without playing
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            String shuffleDescription = null;
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Turn on shuffle
                shuffleDescription = getString(R.string.audio_shuffle_is_on);
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, shuffleDescription);
            } else {
                // Turn off shuffle
                shuffleDescription = getString(R.string.audio_shuffle_is_off);
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, shuffleDescription);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null)
                ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    // Next state is repeat this track
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Next state is repeat all tracks
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Next state is turn off repeat
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The order is set on both this playlist and the service's, which can be different objects,
     * then stored by enum name under "PLAYLIST_MODE"; getPlaybackOrder reads it back. A null or
     * empty message shows no toast.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode playbackOrder, String toast) {
        if (this.playlist != null) {
            playlist.shuffleMode = playbackOrder;
        }
        Playlist p = null;
        if (this.audioService != null) {
            p = this.audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = playbackOrder;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The service is told through setRepeatMode and our playlist directly. The mode is stored by
     * name under "REPEAT_MODE", which PlaylistManagerReceiver applies to each loaded or expanded
     * playlist, defaulting to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * A stored order wins; it must be a ShuffleMode constant name, as setPlaybackOrder writes it.
     * Without one it falls back to this playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode result = null;
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedOrder != null) {
            result = Playlist.ShuffleMode.valueOf(savedOrder);
        }
        if (result == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * A named preferences file holding playback order and repeat mode, separate from the
     * activity-private getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        final String prefsName = "net.mivorio.dev260045.app551366.AudioActivity";
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Share what's currently playing
            String shareInfo = "";
            if (this.audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();

                if ((title != null) && (title.length() > 0) &&
                    !title.equals(getString(R.string.no_track))) {
                    shareInfo = getString(R.string.listening_to, title);
                }
                AudioItem item2 = this.audioService.getCurrentItem();
                if ((item2 != null) && item2.isRemote()) {
                    if (shareInfo.length() > 0) {
                        shareInfo += " ";
                    }
                    shareInfo += item2.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                AudioItem selectedItem = this.playlist.getCurrentItem();
                shareInfo = buildNowPlayingText(selectedItem);
            }

            if (shareInfo.length() == 0) {
                shareInfo =
                    getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaybackOrder(newOrder, null);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SHUFFLE;
            setPlaybackOrder(newOrder, null);
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this,
                                                  this.audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
        }

        // Pass anything not handled here up
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * WRITE_SETTINGS is checked at runtime only from API 23 (M) on; below that it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, means none.
     */
    private boolean hasPhone() {
        boolean hasPhone = false;
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasPhone = true;
        } else {
            int phoneType = telephonyManager.getPhoneType();
            hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    /**
     * Fixed switches for this screen: they decide which context-menu entries appear and whether
     * the share action stays in the menu.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * type here is a RingtoneManager constant. Checks run in order, each failure showing its own
     * toast: mounted external storage, a playlist, a valid index, a non-null item that is not a
     * live stream, and a phone for the ringtone type. The work is then handed to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String toastMessage =
                getString(R.string.unable_to_set_no_external_storage,
                          getRingtoneTypeLabel(type));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioTrack = null;
        if (playlist != null) {
            // Get the track index user selected
            if (playlist.isValidIndex(position)) {
                audioTrack = playlist.getItem(position);

                if (audioTrack != null) {
                    if (audioTrack.type.isLiveStream()) {
                        String toastMessage =
                            getString(R.string.unable_to_set_live_stream,
                                      getRingtoneTypeLabel(type));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast
                        .makeText(this, R.string.error_could_not_get_selected_item,
                                  Toast.LENGTH_LONG)
                        .show();
                    return;
                }
            } else {
                Toast
                    .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Disallow setting a ringtone on devices without a phone
        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast
                .makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                          Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

        // Set the ringtone through a service
        ringtoneIntent
            .putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", audioTrack);
        ringtoneIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", type);

        startService(ringtoneIntent);

    }

    /**
     * The menu code 1 to 3 is stored as pending and doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back. With storage permission already granted,
     * the code becomes the matching RingtoneManager type and the pending values are cleared.
     * Declining or cancelling the rationale clears them too.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingRingtoneIndex = itemIndex;

        int permission =
            ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest
                .permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        // pendingRingtoneType equals the type passed in,
                                                        // because it was stored just above and only clearing
                                                        // resets it.
                                                        ActivityCompat.requestPermissions(Radio155943.this,
                                                                                          new String[]
                                                                                              {Manifest
                                                                                                   .permission.WRITE_EXTERNAL_STORAGE},
                                                                                          pendingRingtoneType);

                                                        break;
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                    default:
                                                        pendingRingtoneType = pendingRingtoneIndex = -1;
                                                        break;
                                                }
                                            }
                                        },
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                pendingRingtoneType = pendingRingtoneIndex = -1;
                                            }
                                        });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = pendingRingtoneIndex = -1;
        }
    }

    /**
     * Records the request, then offers the system screen for changing settings write access for
     * this app's package. Request code 50 brings the outcome to onActivityResult, which resumes
     * through setRingtoneWithPermission and may then also ask for storage permission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemPosition) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = itemPosition;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                Intent permissionIntent =
                                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                permissionIntent.setData(Uri.parse(
                                                    "package:net.mivorio.dev260045.app551366"));
                                                startActivityForResult(
                                                    permissionIntent,
                                                    50);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                pendingRingtoneType = pendingRingtoneIndex = -1;
                                                break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingRingtoneType = pendingRingtoneIndex = -1;
                                    }
                                });
    }

    /**
     * Only the three RingtoneManager types are valid here; any other value, such as a menu code 1
     * to 3 passed by mistake, throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelRes = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelRes);
    }

    /**
     * An empty result array, as when the request is interrupted, counts as denied. Codes 1 to 3
     * map to ringtone, notification and alarm; the pending request is cleared for every code,
     * including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        boolean granted = grantResults.length > 0 &&
            PackageManager.PERMISSION_GRANTED == grantResults[0];

        switch (requestCode) {
            case 1:
                if (granted) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (granted) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (granted) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * The same listener handles both buttons, and its which argument tells BUTTON_POSITIVE from
     * BUTTON_NEGATIVE.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; the permission is checked again instead, because the
        // settings screen does not report whether access was turned on.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                int type = pendingRingtoneType;
                int position = pendingRingtoneIndex;
                if ((type != -1) && (position != -1)) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneIndex);
                }
            } else {
                // Reset pending set ringtone request
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * One Toast is reused, so quick successive messages replace the text on screen instead of
     * queueing one after another.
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
     * A ProgressBar as the action view replaces the refresh icon with a spinner. Without the menu
     * item the request is recorded in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean spinWhenReady;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            spinWhenReady = false;
        } else {
            // The menu item isn't there yet; start spinning once it is
            spinWhenReady = true;
        }
        refreshSpinning = spinWhenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    // Brings a new playlist in line with what the service is playing and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.isEqualTo(this.playlist)) {
                    if (!audioServicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int playerTrackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item matches what the service
                    // reports as current; -1 or a mismatch triggers the search.
                    if (playerTrackIndex == -1 || !AudioItem.areSame(
                        audioServicePlaylist.getItem(playerTrackIndex),
                        audioService.getCurrentItem())) {
                        // Look up what the service is playing in the new playlist
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            playerTrackIndex = newPlaylist.indexOf(current);
                            if (playerTrackIndex == -1) {
                                playerTrackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            playerTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playerTrackIndex)) {
                        newPlaylist.setCurrentIndex(playerTrackIndex);
                    }
                }

                // The playback state is copied whenever the service had a playlist, even when the
                // two lists were equal.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Fixed capability answers for this radio screen: not seekable, elapsed time and now-playing
     * text shown, audio cache not used.
     */
    private static boolean isSeekable() {
        return false;
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean usesAudioCache() {
        return false;
    }

    /**
     * Receives the ringtone service's result broadcasts; both the success and the error action are
     * accepted and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here

            } else if ("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here

            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's playlist with the stored repeat mode and
     * current playback order, sync it with the service, refresh the list and hand it to the
     * service when that service had none or the same one. LOADED also saves it and refreshes the
     * player bar; EXPANDED skips the save because the expansion request already saves. NOT_LOADED
     * falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app551366.Radio155943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service if it has none or the same one
                final boolean updateService =
                    audioService != null && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSame(playlist));

                // The stored name must be a RepeatMode constant, as setRepeatMode writes it;
                // without one, OFF is used.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playbackOrder = Radio155943.this.getPlaybackOrder();

                Playlist p = Radio155943_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    // The loaded list always gets the stored repeat mode and the current playback
                    // order, whatever it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Save the playlist so playback state is saved.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekable();
                    showsElapsedTime();
                    updatePlaybackUi();

                    if (audioService != null && Radio155943.this.isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    usesAudioCache();
                }

            } else if ("net.mivorio.dev260045.app551366.Radio155943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // So, expand it.
                expandPlaylist();

            } else if ("net.mivorio.dev260045.app551366.Radio155943.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                final boolean updateService =
                    audioService != null && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

                Playlist p = Radio155943_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesAudioCache();
                }

                // The spinner stops even when the manager had no playlist to give.
                stopRefreshAnimation();

            } else if ("net.mivorio.dev260045.app551366.Radio155943.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
                // Nothing to do here

            } else if ("net.mivorio.dev260045.app551366.Radio155943.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name; only a failed expansion needs a
                // reaction, stopping the spinner that expandPlaylist started.
                String readyState =
                    intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
                if (readyState != null) {
                    final PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(readyState);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Nothing to do here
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
     * Created with the thread that builds the activity, the main thread, so runnables posted to it
     * touch views safely.
     */
    private final Handler mainHandler = new Handler();

    /**
     * On connect it takes the cache service from the binder and makes it load this screen's cache
     * file if present. On disconnect only cacheBound and the artwork loader are cleared;
     * audioCacheService keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio155943_cache.dat");
            usesAudioCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            artworkLoader = null;
            usesAudioCache();
        }
    };

    private ArtworkLoader artworkLoader;

    /**
     * -1 means no requested track. Set from the launch intent and consumed by whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Flips on each timer tick, so the elapsed time alternates visible and invisible while paused.
     */
    private boolean blinkVisible = false;
    // Flashes the elapsed time while paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Needs the time view; after stopping it leaves the time visible, even if the last tick had
     * hidden it.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            // Stop flashing and leave the time display visible
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up here and cleared in onStop, so the ticker updates it only after a
     * reset.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedText("0:00");
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this activity's playlist,
     * play otherwise.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setElapsedText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Reads the position once a second and reposts itself only while the service is playing, so it
     * stops on pause or stop until updatePlaybackUi posts it again. It reposts on the seek bar
     * when present, else on the time view, so onStop's removal from the time view and the clearing
     * of seekBar end the chain.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Set the track progress time indicator
                int currentPosition;
                if (Radio155943.this.seekBar != null) {
                    currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        Radio155943.this.seekBar.setProgress(currentPosition);
                        setElapsedText(TimeFormat.format(currentPosition));
                    } else {
                        Radio155943.this.seekBar.setProgress(currentPosition);
                        setElapsedText("0:00");
                    }

                    // Post the next update in a second
                    if (audioService.isPlaying()) {
                        Radio155943.this.seekBar.postDelayed(Radio155943.this.progressTicker, 1000);
                    }
                } else {
                    showsElapsedTime();
                    currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        setElapsedText(TimeFormat.format(currentPosition));
                    } else {
                        setElapsedText("0:00");
                    }

                    // Post the next update in a second
                    if (audioService.isPlaying()) {
                        Radio155943.this.timeCurrentView.postDelayed(Radio155943.this.progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * A background pass that makes the cache records match the files on disk and the service's
     * playback. It returns whether any record changed, and onPostExecute redraws the list only
     * then and only if not cancelled. activity must be assigned before execute, since
     * doInBackground dereferences it with no null check. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio155943 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }

            } else {
                // Make the cache status match the files that are actually there
                boolean checkExistence = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem nowPlaying =
                        playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, end = activity.playlist.size(); i < end && !isCancelled();
                        i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSame(nowPlaying);

                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);

                                boolean expectedCached = item.cached;

                                // A record flagged cached whose file is gone is unflagged. A
                                // DOWNLOADED record not yet flagged is flagged if its file exists
                                // and reset to NONE if not.
                                if (expectedCached) {
                                    boolean cachedFileExists =
                                        checkExistence && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(
                                            activity.audioCacheService
                                                .getLocalPath(item.fileName)).exists();
                                    if (!cachedFileExists) {
                                        // Cached file has been deleted. Persist the change.
                                        activity.audioCacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists =
                                        checkExistence && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(
                                            activity.audioCacheService
                                                .getLocalPath(item.fileName)).exists();
                                    if (cachedFileExists) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = item.state;
                                // With auto-download on, QUEUED items that can be cached and are
                                // not live streams start downloading. A PLAYING or STREAMING
                                // record for anything but the service's current item is marked
                                // STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads
                                    if (audioItem.isCacheable() && !audioItem.type
                                        .isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isNowPlaying)) {
                                    // It can't still be playing if it isn't the service's current item
                                    activity.audioCacheService.setStatus(uri,
                                                                         CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item is stamped as STREAMING or PLAYING while playing
                            // and PAUSED while paused, so updated becomes true on every pass
                            // during playback; a stopped item is left unchanged.
                            if (playingThisPlaylist && isNowPlaying) {
                                // Ensure that the cache service knows what is playing
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState playingState =
                                        activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(uri,
                                                                         playingState);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                                                         CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service, so only check the cached files
                    for (int i = 0, end = activity.playlist.size(); i < end && !isCancelled();
                        i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);

                                boolean expectedCached = item.cached;

                                if (expectedCached) {
                                    boolean cachedFileExists =
                                        checkExistence && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(
                                            activity.audioCacheService
                                                .getLocalPath(item.fileName)).exists();
                                    if (!cachedFileExists) {
                                        // Cached file has been deleted. Persist the change.
                                        activity.audioCacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists =
                                        checkExistence && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(
                                            activity.audioCacheService
                                                .getLocalPath(item.fileName)).exists();
                                    if (cachedFileExists) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean updated = ((Boolean)result).booleanValue();

            if (!isCancelled() && updated) {
                // Update the cache symbol in the list
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // A class for monitoring AudioService playback
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, which
         * also covers a null audioService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows the new title and pause button and zeroes the progress. Stopped
                // resets progress, shows play and blanks the title unless it is the no_track
                // placeholder. Playing refreshes the bar, which restarts the ticker. Paused shows
                // play and blinks the time.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();

                        if (null != Radio155943.this.seekBar) {
                            Radio155943.this.seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekable();
                        showsElapsedTime();
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so each row's playing marker
                // follows the service.
                RecyclerView.Adapter adapter = Radio155943.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {

                if (null != Radio155943.this.seekBar) {
                    // A missing position extra reads as 0 and shows "0:00".
                    int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);

                    Radio155943.this.seekBar.setProgress(position);
                    setElapsedText(TimeFormat.format(position));
                } else {
                    showsElapsedTime();
                    int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormat.format(position));
                }

            } else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String title = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. With the service stopped, any other
                // text is blanked, unless the title already shows that placeholder.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);

            } else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here

            } else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
                // Show the error in place of the track title
                String error = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
                // Only a present error message replaces the title; a broadcast without one changes
                // nothing.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
        }
    }

}
