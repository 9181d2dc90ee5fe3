/*
 * Runs a radio-style playlist screen: it shows the tracks in a RecyclerView and drives a bound
 * AudioService by sending it play, pause, stop, previous and next intents. When the playlist is
 * not expandable it is built from resource arrays. When it is expandable,
 * Radio155916_PlaylistManager loads, expands or saves it and reports back through local
 * broadcasts, passing the list through its static current-playlist slot. The service is bound in
 * onStart and unbound in onStop. autoPlayTrack and startPlaybackPending hold back playback until
 * both the service and the playlist exist. The track context menu leads to ringtone setup behind
 * two permission steps, sharing, cache actions, and a track-info lookup that runs behind progress
 * dialog 3 and shows its result in dialog 2.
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

public class Radio155916 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady only when a real base color (not -1) arrives, and used to paint
     * the music controls background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" so the title comes back after
     * recreation, and the stop handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

    /**
     * Taken from the binder's serviceRef when playbackConnection connects and set to null in
     * onDestroy; each use checks it for null first, because clicks and broadcasts can arrive
     * before the connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection. audioCacheService is null until that connection arrives,
     * so cache actions fall back to sending intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; it is
     * null until dialog 2 has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. New content resets it to 0,
     * onSaveInstanceState captures it from the live ScrollView, and onPrepareDialog scrolls back
     * to it after layout.
     */
    int trackInfoScrollY;

    /**
     * Track-info strings filled by showTrackInfo, saved and restored with the instance state, and
     * rendered by onPrepareDialog(2); a null or empty string hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. Context menu group 6 sets it before showDialog(3),
     * onPrepareDialog(3) reads it to choose a lookup, and it is kept across recreation under
     * "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task; cancelling dialog 3 or destroying the activity cancels it, and
     * showTrackInfo drops it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live item's uri with this value. When they match, onPrepareDialog skips
     * the network lookup and shows empty metadata at once. It is saved under "LastBad7Html" and is
     * volatile because lookup callbacks may touch it from other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays describe a playlist that Radio155916_PlaylistManager manages. It
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist; onServiceConnected and
     * refreshTrackList consume and clear it.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshAnimating records a spinner request made before the options menu existed, so
     * onCreateOptionsMenu can replay it; needRefresh decides whether the refresh item stays in the
     * menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and it is
     * saved so the dialog content survives rotation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private ArtworkLoader artworkLoader;

    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not looked up yet; onCreate fills it once through AppInfo and the share text falls
     * back to that app name.
     */
    int appNameResId = -1;
    /**
     * The pending ringtone request: the type code (1 ringtone, 2 notification, 3 alarm) and the
     * track index. They are kept across the write-settings screen and the runtime permission
     * prompt, and -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick successive messages replace its text instead of
     * stacking.
     */
    private Toast toast = null;

    /**
     * Starting values that applyToolbarColor overwrites on its first call from onCreate.
     */
    private int baseColor = -536870913;
    private int themedColor = -536870913;

    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags gate the context menu entries and their handlers; while a flag is false its
     * entry is not added and a matching selection is ignored.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread; showTrackInfo uses it
     * to move task callbacks onto that thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means no automatic playback.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding. It refreshes the controls and makes the activity and the
     * service share one playlist object, then starts any playback that was waiting for the
     * service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            // A paused service that is playing this screen's playlist makes the elapsed time blink
            // straight away, as the Paused broadcast would.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's instance so that current index and player state are read from the
                    // object the service really plays, and the adapter is pointed at it too.
                    if (playlist.sameAs(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setPausedOnStart(false);
                        final PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(p);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one is given this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPausedOnStart(false);
                }
                // An auto-play index from the launching intent takes precedence over
                // startPlaybackPending, and both requests are cleared so reconnecting does not
                // replay them.
                if (autoPlayTrack >= 0) {
                    Radio155916.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                    return;
                }
                if (startPlaybackPending) {
                    Radio155916.this.playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // later calls still go to that object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Gets the cache service the same way playbackConnection gets the player, then tells
            // it which cache data files to use; the second file is loaded only if it exists.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio155916_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Drops the artwork loader together with the cache binding.
            artworkLoader = null;
        }
    };

    // Toggles the elapsed time text to make it blink while paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it. Starting from false, the first tick
        // hides the time, the second shows it, and so on until stopBlinking makes it visible
        // again.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays and reposts itself on the seek bar,
     * or on the time view when there is no seek bar. When playback stops it does not repost, so
     * the loop ends until updatePlaybackUi schedules it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the label then shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(getPlayingLabel(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Radio155916.this.progressRunnable, 1000L);
                    }
                    return;
                }
                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(getPlayingLabel(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio155916.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text "title (album, artist, year)" from whichever parts are non-empty, then
     * wraps it in the listening_to string. Example: title "A", no album, artist "B", year "1999"
     * gives "A (B, 1999)"; a title with no other parts is used alone. URL items get a space and
     * their uri added, and an item without a title falls back to its uri.
     */
    private String describeTrack(final AudioItem item) {
        String description = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String description2 = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasDescription = description2 != null && description2.length() > 0;
                if (hasAlbum || hasArtist || hasDescription) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }
                        if (hasDescription) {
                            description = description + ", " + description2;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasDescription) {
                            description = description + ", " + description2;
                        }
                    } else if (hasDescription) {
                        description += description2;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (item.isUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                final String location = item.uri;
                if (location != null && location.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request as pending, then makes sure storage can be written. Without the
     * permission it shows a rationale dialog or asks directly, using the type code as the request
     * code so onRequestPermissionsResult can match it. With the permission it sets the ringtone
     * and clears the pending request.
     */
    private void setRingtoneWithPermission(final int type, final int which) {
        permissionRequestCode = type;
        permissionTrackIndex = which;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The listener reads permissionRequestCode from the field, which
                                // still holds the type stored at the top of this method.
                                ActivityCompat.requestPermissions(Radio155916.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // The type codes match the context menu group ids 1, 2 and 3 and are mapped here to
        // RingtoneManager constants.
        switch (type) {
            case 1:
                setTrackAsRingtone(which, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsRingtone(which, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the allowed age.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155916.PlaylistManager.action.LOAD", null,
                this, Radio155916_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155916_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel; it tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Completion point of every track-info lookup; task callbacks call it, so all dialog work is
     * posted to the handler. Inside the post it closes progress dialog 3, builds the text fields,
     * resets the scroll, and opens dialog 2, whose content onPrepareDialog fills from these
     * fields.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    final String extraTrackInfo;
                    // The check is by reference against what TrackMetadata.empty() returns, so
                    // only metadata from a real live-stream lookup adds the status and listener
                    // lines.
                    if (info != null && info != TrackMetadata.empty()) {
                        final String newline = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Tune" give "Station", a
                        // blank line, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                item.title + newline + newline + info.getSongTitle() : item.title;
                        extraTrackInfo =
                                getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners,
                                                info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        extraTrackInfo = "";
                    }

                    trackInfoShoutcast = extraTrackInfo;
                    // Artist, album and year are cleared each time, so those sections of dialog 2
                    // stay hidden and only the title, stream status and item description can show.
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

    /**
     * The pause button shows only while the service is playing this activity's playlist; in every
     * other case play shows. Each button is looked up lazily because onStop does not clear these
     * references.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingPlaylist();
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
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri counts as new.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's, which may be the
     * same object. It then writes the mode name under PLAYLIST_MODE with a synchronous commit, so
     * getPlaylistMode reads it back straight away. A toast follows only when info is non-empty,
     * which the options menu paths avoid by passing null.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String info) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor writer = prefs.edit();
            if (writer != null) {
                writer.putString("PLAYLIST_MODE", mode.name());
                writer.commit();
            }
        }
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat. The service is changed through setRepeatMode
     * rather than a field, and the mode is stored under REPEAT_MODE, which the playlist receivers
     * read when a new list arrives.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String info) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor writer = prefs.edit();
            if (writer != null) {
                writer.putString("REPEAT_MODE", mode.name());
                writer.commit();
            }
        }
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. Callers
     * have already assigned newPlaylist to this.playlist, so the isEqualTo test compares the
     * service's list with the new one. A differing list is handed over only if sameAs accepts it,
     * and then the current index is carried across.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo((Object) this.playlist)) {
                    if (!current.sameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is reused only if it still points at the item the service is
                    // playing. Otherwise the item is looked up in the new list by object, then by
                    // uri. Example: the service plays the item stored at old index 4, which is now
                    // at 2, so indexOf gives 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so savePlaybackState and the UI
                // see the real player state.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(final int which) {
        // Negative positions, such as the -1 RecyclerView reports for a row that is gone, are
        // ignored.
        if (which < 0) {
            return;
        }
        this.playTrack(which);
        Radio155916.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * True only when the cache service is bound and a file exists at the local path it maps this
     * string to.
     */
    private boolean isSelectedSong(final String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getLocalPath(uri)).exists();
    }

    private static String getPlayingLabel(final int time) {
        return TimeFormat.format(time);
    }

    private void showToast(final String info) {
        if (info != null && info.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(info);
                this.toast.show();
            }
        }
    }

    /**
     * Covers the first step of the ringtone flow on devices that need the write-settings grant. OK
     * opens the system screen for this package with request code 50, which onActivityResult
     * handles by retrying setRingtoneWithPermission; Cancel or dismissing clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int type, final int which) {
        permissionRequestCode = type;
        permissionTrackIndex = which;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void setTimeText(final String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * -1 means derive the color from the toolbar theme's text color; if that theme attribute
     * resolves to 0, the previous baseColor stays. themedColor is computed as a tint of the base,
     * but only baseColor is applied to the buttons and text. onCreate passes -1 and
     * onToolbarSwatchReady passes the palette color.
     */
    private void applyToolbarColor(int baseColor) {
        if (baseColor == -1) {
            final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                baseColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                this.baseColor = baseColor;
            }
        } else {
            this.baseColor = baseColor;
        }
        this.themedColor = this.baseColor;
        final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.themedColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarThemeId), this.baseColor);
        }
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.baseColor);
        }
        final TextView time = (TextView) this.findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.baseColor);
        }
        final ImageView stop = (ImageView) this.findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackAsRingtone(final int which, final int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state stops
        // here with a message naming the requested sound type.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            final String description =
                    this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, description, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(which)) {
                item = this.playlist.getItem(which);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            // Live streams cannot become a sound file, so they are refused before the service is
            // started.
            if (item.type.isLive()) {
                final String description2 = this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                Toast.makeText(this, description2, Toast.LENGTH_LONG).show();
                return;
            }
            // Devices without phone hardware cannot set a ringtone, but notification and alarm
            // sounds still go ahead.
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // The work runs in SetRingtoneService, which reports back through the RINGTONE_SET
                // and ERROR broadcasts that SetRingtoneReceiver listens for.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(final String info) {
        this.statusText = info;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(info);
        }
    }

    /**
     * Plays a track by index. It moves the playlist cursor, reads the item through the adapter,
     * hands the playlist to the service and sends a play intent carrying the index. Without an
     * adapter item or a service only the cursor moves. recyclerView must already exist, which
     * onCreate ensures.
     */
    private void playTrack(final int track) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(track) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setPausedOnStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", track);
            this.startService(intent);
            // Dropping the cached title view makes updatePlaybackUi look it up again and set the
            // new now-playing title, since it only writes the title when the reference is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                // serviceBindPending stops onStart from binding a
                // second time before the connection callback arrives, and that callback refreshes
                // the UI.
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must map their codes first.
     */
    private String getRingtoneTypeName(final int type) {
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
        return this.getString(resId);
    }

    /**
     * Works out to "radio_event": "Radio" lowercased, then the suffix added.
     */
    private static String getAnalyticsEventName() {
        String analyticsEventName = "Radio";
        analyticsEventName = analyticsEventName.toLowerCase();
        analyticsEventName += "_event";
        return analyticsEventName;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A seed playlist
     * carrying the path, automatic source, current shuffle mode, repeat off and this class name as
     * id goes into the manager's static slot first, so the service reads those settings.
     * SAVE_AFTER_EXPANDING asks it to store the result. The spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155916.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio155916_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio155916/radio_playlist_551366_260045_155916";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio155916_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio155916_track_files);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio155916_track_titles);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio155916_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio155916_track_types);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155916_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist: the first call creates the adapter with this
     * activity as click and context-menu listener, and later calls swap the playlist in. It
     * restores the saved scroll position, then starts any pending auto-play.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio155916));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // listIndex is the first fully visible row stored by savePlaybackState; 0 when nothing was
        // saved.
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without both a playlist and a service the pending flags stay set, so onServiceConnected
        // can act on them later.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.sameAs(this.audioService.getPlaylist());
                // The requested track starts only when the service is stopped, or paused on a
                // different playlist. A playing or same-list paused service is left alone, but the
                // request is still cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.startPlaybackPending) {
                return;
            } else {
                final boolean sameAs = this.playlist.sameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(0);
                }
            }
            this.startPlaybackPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. The list position and player
     * state use the activity's own getPreferences(MODE_PRIVATE) file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; otherwise the activity's playlist, then the service, then
     * SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a stored name that matches no
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = this.getPrefs();
        final String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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

    /**
     * Stores the first fully visible row (0 when none, which
     * findFirstCompletelyVisibleItemPosition reports as -1) plus the playlist's player state and
     * current index in the activity's own preferences. Nothing is written before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            final int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listIndex = (firstVisible != -1) ? firstVisible : 0;
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor writer = prefs.edit();
                if (writer != null) {
                    writer.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        writer.putString("playerState", this.playlist.playerState.name());
                        writer.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    writer.commit();
                }
            }
        }
    }

    /**
     * True only when this screen's playlist is the one the service holds by sameAs; most UI
     * updates and broadcasts are ignored otherwise.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null &&
               this.playlist.sameAs(this.audioService.getPlaylist());
    }

    private void stopBlinking() {
        // Needs the time view; without it the blink timer is left as it is.
        if (this.blinkTask != null && this.timeCurrentView != null) {
            this.blinkTask.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // From API 23 changing system sounds needs the user's write-settings grant; on earlier
        // versions the check passes.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only tablet, returns false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts an indeterminate ProgressBar in the refresh item's slot. If the menu has not been
     * created yet, refreshAnimating records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }

    /**
     * Resets the seek bar, looked up lazily because onStop clears it, and shows "0:00".
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.refreshAnimating = false;
    }

    /**
     * Brings the controls in line with the service, but only while it plays this screen's
     * playlist. The pending progress callback is removed before posting, so repeated calls keep
     * just one once-a-second loop running instead of stacking them.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingTitle());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Places the playlist in the manager's static slot before starting the SAVE action, because
     * the service reads it from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155916.PlaylistManager.action.SAVE", null,
                this, Radio155916_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155916_playlist.json");
        Radio155916_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Each entry's group id is the action code that onContextItemSelected switches on, and its
     * item id is the track index. Only the track-info entry depends on the item; the ringtone,
     * sound and share entries are added for any valid index when their flags allow.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int which) {
        if (this.playlist != null && this.playlist.isValidIndex(which)) {
            final AudioItem item = this.playlist.getItem(which);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, which, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone hardware, the same test setTrackAsRingtone
            // applies.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, which, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio155916_activity_title);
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
        // Delegates to the shared helper with this activity and the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code that requestWriteSettingsPermission used to open the system
        // screen. If the grant now holds and a request is still pending, the flow continues with
        // the storage permission step; otherwise the pending request is dropped. super always
        // receives the result as well.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and indicators. Play, pause and stop are sent to the service as
     * intents. Previous and next go to the service when it is playing this playlist; otherwise
     * they only move the local cursor and redraw the list without starting playback.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                // Play resumes at the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX",
                        (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                Radio155916.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this,
                        this.audioService.getClass()));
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
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE using the stored mode, which
            // getPlaylistMode returns ahead of the playlist's own.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // null mode counts as OFF, so the first tap turns on single-track repeat.
            Playlist.RepeatMode mode = (this.playlist != null && this.playlist.repeatMode != null) ?
                    this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id the action, as set when the menu
     * is built. Group ids not listed here, and an id of -1, go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 4:
                if (!this.shareEnabled) {
                    break;
                }
                String shareText;
                Intent shareIntent = null;
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(which);
                    if (track != null) {
                        shareText = this.describeTrack(track);
                        // An empty description falls back to "listening to" plus the app name.
                        if (shareText.length() == 0) {
                            shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    // Every ringtone-type action checks the write-settings grant first; only with
                    // it does the flow go on to the storage permission and then to
                    // SetRingtoneService.
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, which);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, which);
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, which);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, which);
                }
                break;
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, which);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, which);
                }
                break;
            // Group 19 removes the cached copy of the track, directly when the cache service is
            // bound and otherwise with a DELETE intent to AudioCacheService.
            case 19:
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(which);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(track.uri);
                        } else {
                            final Intent intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", track.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean clearCache;
                    // If the track is the one the service is playing from this playlist, playback
                    // stops before its cache size is set to 0. The list is redrawn only when a
                    // cache entry was changed, which needs the bound cache service.
                    if (this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(which)) {
                        this.audioService.playerType = 3;
                        this.audioService.setPausedOnStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setCacheSize(this.playlist.getUri(which), 0);
                        }
                        clearCache = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setCacheSize(this.playlist.getUri(which), 0);
                        clearCache = true;
                    } else {
                        clearCache = false;
                    }
                    if (clearCache) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Stop (17) and pause (16) act only when the chosen row is the current track of the
            // playlist the service holds; selecting another row does nothing.
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    final boolean ok = this.playlist.sameAs(this.audioService.getPlaylist()) &&
                                       this.playlist.isCurrentIndex(which);
                    if (ok) {
                        this.audioService.playerType = 3;
                        this.audioService.setPausedOnStart(false);
                        final Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            case 16:
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                final boolean ok = this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(which);
                if (ok) {
                    this.audioService.playerType = 3;
                    this.audioService.setPausedOnStart(false);
                    final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // Groups 14 and 15 both start playback of the chosen row through playTrack.
            case 14:
            case 15:
                this.playTrack(which);
                Radio155916.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Cancelling a download needs the bound cache service; without it the request is
            // dropped.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem track = this.playlist.getItem(which);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Group 12 caches a non-live, cacheable track without playing it, falling back to a
            // DOWNLOAD intent with AUTOPLAY false when the cache service is not bound.
            case 12:
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(which);
                    if (track != null && track.isCacheable() && !track.type.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(track.uri);
                        } else {
                            final Intent intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", track.uri);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            // Group 11 downloads the track and then plays it. It builds a PLAY intent for
            // AudioService with the track index, playlist id, manager action prefix, title and a
            // PendingIntent that reloads the saved playlist, wraps it as the PendingIntent done,
            // and gives that to the download to fire when it finishes.
            case 11:
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(which);
                    if (track != null && track.isCacheable() && !track.type.isLive()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist activityPlaylist = this.playlist;
                        final String title = track.title;
                        final Intent playIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", which);
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                        if (activityPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", activityPlaylist.playlistId);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX", Radio155916_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio155916_PlaylistManager.createLoadIntent(this, "Radio155916_playlist.json");
                        // Each PendingIntent gets its own RequestCodes.next() value, so the reload
                        // and play PendingIntents stay distinct even when created close together.
                        playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent done = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (done == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(track.uri, false, true, done);
                            } else {
                                final Intent intent2 = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", track.uri);
                                intent2.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                                intent2.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", done);
                                this.startService(intent2);
                            }
                            Radio155916.getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Group 6 remembers the track and opens progress dialog 3; onPrepareDialog(3) chooses
            // and starts the lookup from pendingTrackItem.
            case 6:
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(which);
                    if (track != null) {
                        track.type.isLive();
                        this.pendingTrackItem = track;
                        this.showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen. It inflates the control bar, wires the buttons, sets up the list and
     * restores dialog and refresh state. It then either asks the playlist manager for the playlist
     * or builds it directly from resources, and finally sets the music volume stream, loads the ad
     * and applies the theme colors.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio155916_activity_title);
        final ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            controls.setInflatedId(-1);
            final View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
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
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was interrupted, so it counts as restoring track
            // info and the playlist load below uses an age of 0.
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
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
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start; after a rotation the saved state has
        // no such value, so the track is not started twice.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startPlaybackPending = false;
        // When the manager is already loading, that load's broadcast will deliver the playlist, so
        // only the refresh state is set up here.
        if (!Radio155916_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio155916_track_types, R.array.Radio155916_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 is 24 hours in milliseconds, used for a normal start; 0 is passed when
                // the track-info dialog is showing or its lookup was interrupted.
                this.loadPlaylist((!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio155916/radio_playlist_551366_260045_155916";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio155916_track_files,
                        R.array.Radio155916_track_titles, R.array.Radio155916_track_descriptions,
                        R.array.Radio155916_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                // Non-expandable lists are built synchronously from the resource arrays, so the
                // list can be filled straight away.
                this.playlist = resourceExpander.build();
                this.refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio155916_track_types,
                        R.array.Radio155916_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio155916_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        this.applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int which) {
        switch (which) {
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position; OK and cancel both mark the dialog as closed.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                final ProgressDialog dialog2 = new ProgressDialog(this);
                dialog2.setMessage(this.getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the spinner stops the running lookup and removes the dialog,
                        // so the next showDialog(3) builds a fresh one and its prepare step starts
                        // a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog2;
            }
            default: {
                return super.onCreateDialog(which);
            }
        }
    }

    /**
     * Builds the options menu. Share stays as an always-visible action (2 is
     * MenuItem.SHOW_AS_ACTION_ALWAYS) when shareMenuVisible is set. The refresh item is kept only
     * for a managed playlist, and a spinner requested earlier is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (this.needRefresh) {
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

    @Override
    protected void onDestroy() {
        // Stops any lookup so its callback does not open dialogs on a finished activity; the
        // service binding itself is released in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The repeat items count as handled only when there is a playlist. The shuffle items leave
     * handled false, so super also receives them after the mode has changed.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved before the manager rebuilds the playlist, so
                // refreshTrackList can scroll back to it afterwards.
                this.savePlaybackState();
                this.expandPlaylist();
                Radio155916.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Share prefers the service's now-playing title, skipping the no_track
                // placeholder, and adds the stream URL for URL items. Without a loaded track it
                // describes the playlist's current item, and as a last resort uses the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String text = this.audioService.getNowPlayingTitle();
                    if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, text);
                    }
                    final AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the scroll position and player state here means they are stored each time the
        // screen leaves the foreground.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int which, final Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        if (which != 2) {
            if (which == 3) {
                final AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // Live streams with a new uri get a StreamInfoTask whose result is passed
                        // through; a uri equal to lastBadHtml gets empty metadata at once.
                        if (this.isNewHtml(item.uri)) {
                            this.pendingTrackItem = item;
                            final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final TrackMetadata info) {
                                    Radio155916.this.showTrackInfo(item, info);
                                }
                            };
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                            return;
                        }
                        this.showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    this.pendingTrackItem = item;
                    // For non-live items the listener discards what the task returns and passes
                    // empty metadata, so the dialog shows only the title and description.
                    final TrackInfoTask.Listener callback2 = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackMetadata info) {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(callback2);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String name = item.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3" directly.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                            assetInfoTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    final MetadataFetchTask fetchTask = new MetadataFetchTask(callback2);
                    this.trackInfoTask = fetchTask;
                    fetchTask.execute(new String[] {item.uri});
                    return;
                }
                // With no pending item there is nothing to look up, so the spinner is removed in a
                // posted call rather than during its own prepare step.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            // Each section (artist, album, year, stream stats, description) shows its heading,
            // divider and text only when its string is non-empty; a missing title uses the
            // track_has_no_title string.
            final TextView trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (trackInfoText != null) {
                trackInfoText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
                        this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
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
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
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
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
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
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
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
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved offset is applied after the new description text has
                        // been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio155916.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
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
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Radio155916_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // The flag is true from a configuration-change retain until the next onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // no offset is written and restore falls back to 0.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindPending prevents a second bind while the first one has not connected. The
        // START action with BIND_AUTO_CREATE creates the service if needed.
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            final Intent startService = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this, AudioService.class);
            startService.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
            this.bindService(startService, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155916.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio155916_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.stopBlinking();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        this.trackTitleView = null;
        this.progressBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A real base color (not -1) repaints the controls background, then the swatch color recolors
     * the buttons and text through applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(final int baseColor, final int swatchColor) {
        if (baseColor != -1) {
            this.toolbarColor = baseColor;
            final LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace the activity's
     * playlist, get the stored repeat and shuffle modes, and are synced to the service. A failed
     * load leads to an expansion from resources, and expansion results or errors stop the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameAsService = false;
            if ("net.mivorio.dev260045.app551366.Radio155916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameAsService is computed before playlist is replaced, so it tells whether the
                // service held no list or the old one, which means it should follow the new one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist))) {
                    sameAsService = true;
                }
                // A loaded playlist always starts with the repeat mode stored under REPEAT_MODE and
                // takes the shuffle mode from getPlaylistMode, whatever was stored with it.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(
                        Radio155916.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffle = Radio155916.this.getPlaylistMode();
                Playlist p = Radio155916_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    Radio155916.this.syncServicePlaylist(playlist);
                    Radio155916.this.refreshTrackList();
                    // A loaded list is saved again straight away, along with the modes just
                    // applied.
                    Radio155916.this.savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    Radio155916.this.updatePlaybackUi();
                    if (audioService != null && Radio155916.this.isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio155916.this.startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app551366.Radio155916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio155916.this.expandPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app551366.Radio155916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist))) {
                    sameAsService = true;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(
                        Radio155916.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffle = Radio155916.this.getPlaylistMode();
                Playlist p = Radio155916_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    Radio155916.this.syncServicePlaylist(playlist);
                    Radio155916.this.refreshTrackList();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                Radio155916.this.stopRefreshAnimation();
                return;
            }
            if (!"net.mivorio.dev260045.app551366.Radio155916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app551366.Radio155916.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only an expansion error
                // changes the UI, by stopping the spinner.
                String status = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio155916.this.stopRefreshAnimation();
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
     * Turns player broadcasts into UI changes, but only while the service plays this screen's
     * playlist. State changes update the buttons, blink and title, then redraw the list rows.
     * Position, now-playing text and error messages update the time and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio155916.this.isPlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(status)) {
                    // Preparing already shows the pause button and resets the time, so a second
                    // tap on play cannot be sent while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            Radio155916.this.setTrackTitle(audioService.getNowPlayingTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, unless it shows the no_track placeholder,
                        // which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio155916.this.updatePlaybackUi();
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
                final RecyclerView.Adapter adapter = Radio155916.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio155916.this.progressBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    Radio155916.this.progressBar.setProgress(position);
                    Radio155916.this.setTimeText(getPlayingLabel(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                Radio155916.this.setTimeText(getPlayingLabel(position));
                return;
            }
            if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. When the service is stopped and a
                // real title is on screen, the new text is replaced with an empty string, so late
                // text does not overwrite the cleared stop state.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                Radio155916.this.setTrackTitle(status);
                return;
            }
            if (!"net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
                if (status != null) {
                    Radio155916.this.setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Matches cache entries with the playlist on a background thread, reading the activity's
     * fields through the activity reference, which must be set before execute. It returns whether
     * any entry changed, and onPostExecute then redraws the list on the main thread unless the
     * task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio155916 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean flagChanged = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrent = this.activity.playlist.sameAs(this.activity.audioService.getPlaylist());
                    // When the activity's playlist is not the service's, items are compared with
                    // AudioItem.empty(), so no row counts as the current one.
                    AudioItem current = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(current);
                            if (this.activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // Pinned entries lose the pin unless caching is on and the local
                                // file exists; downloaded entries that are not pinned get pinned
                                // under the same condition, and otherwise go back to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && this.activity.isSelectedSong(cacheItem.localPath))) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        flagChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isSelectedSong(cacheItem.localPath)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    flagChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries start downloading if
                                // cacheable and not live; entries still marked PLAYING or
                                // STREAMING for a track that is not current become STOPPED.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !sameItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    flagChanged = true;
                                }
                            }

                            // The current track's entry takes the service state: STREAMING or
                            // PLAYING while it plays, PAUSED while paused.
                            if (isCurrent && sameItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    flagChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    flagChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and download state is matched; any entry
                    // present in the cache and not skipped marks the result as changed.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && this.activity.isSelectedSong(cacheItem.localPath)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isSelectedSong(cacheItem.localPath)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                flagChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(flagChanged);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean built in doInBackground is unboxed here; true means at least one entry
            // changed and the rows need redrawing.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
