/*
 * Lists radio tracks, plays them through a bound AudioService, and keeps the transport controls,
 * seek bar, track title and a blinking time display in step with that service. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio155803_PlaylistManager.
 * The manager hands the result back through a static field and announces it with a local
 * broadcast, which PlaylistManagerReceiver applies to the adapter and the service.
 * AudioServiceReceiver and the playerConnection callbacks update the views only while the service
 * holds a playlist that isSameAs this one. Receivers and the player binding are set up in onStart
 * and torn down in onStop, so broadcastManager from onCreate must already exist. Row context menus
 * start track info lookups, ringtone setting behind storage and write-settings permission steps,
 * sharing, and cache downloads or deletions.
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
 * The activity is its own click listener for the transport buttons and its own row click and
 * context menu listener for PlaylistAdapter, which is why setupAdapter passes this three times.
 * Row positions travel as menu item ids, and actions travel as group ids.
 */
public class Radio155803 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not yet set; onCreate replaces it with AppInfo.getAppNameResId, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int themeColor = -1;
    private static boolean initialFlag = true;

    /**
     * Shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Lower-cases a constant, so the result is always "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on the first call and, on later calls, swaps the new playlist into the
     * existing adapter so scroll state and view holders survive a reload. It then restores the
     * saved list position and decides whether to start playback. It is called both from onCreate
     * for resource-built playlists and from PlaylistManagerReceiver after a load or an expansion.
     */
    private void setupAdapter() {
        // Before onCreate has found the RecyclerView there is nothing to bind or scroll.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio155803));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity-private file, not the named file from getPrefs;
        // savePreferences writes "listIndex" into this same file, so the two keys must stay equal.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved yet, the list starts at row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play wins over a plain sync. Playback starts only when the service is stopped, or
        // paused on a different playlist, so a paused session of this same playlist is not
        // restarted. With no service yet, both flags stay set and onServiceConnected consumes them
        // instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed even when the state check refused to play, so a later
                // reload does not replay it.
                autoPlayTrack = -1;
            }
            else if (needsPlaylistSync) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            else {
                // No request is pending, so return before touching needsPlaylistSync.
                return;
            }

            // Reached after either request was handled, so a later call within this activity does
            // not repeat it.
            needsPlaylistSync = false;
        }
    }

    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog; the progress dialog is
     * removed, not dismissed, so the next lookup builds a fresh one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Matched in onActivityResult when the user returns from the system write-settings screen.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Holds one of the PERMISSION_REQUEST_* codes while a permission dialog, a system request or
     * the settings screen is open, and -1 when nothing is pending. Every exit path, granted or
     * not, puts it back to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The row position to apply once permission arrives; -1 pairs with an empty
     * pendingPermissionRequest.
     */
    private int pendingPermissionValue = -1;

    /**
     * Menu group ids. The group selects the action and the item id carries the row position, so
     * onContextItemSelected needs no extra lookup to know which row was pressed.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;

    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_FILE = 19;

    /**
     * Assigned in onStart from PodcastPreferences; the service calls in this file pass the literal
     * player type 3 rather than this field.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Radio components
    private static final String PLAYLIST_FILENAME = "Radio155803_playlist.json";

    /**
     * Joined after "Radio155803/" to form the expander path in both expandPlaylist and onCreate.
     */
    private static final String PLAYLIST_ID = "radio_playlist_551366_260045_155803";

    /**
     * Name of the preference file read through getPrefs, which stores the shuffle and repeat
     * modes.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app551366.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String LIST_INDEX_PREF = "listIndex";

    /**
     * Keys that savePreferences writes into the activity-private preferences beside the list
     * position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Each flag gates both adding its entry in onCreateItemContextMenu and acting on it in
     * onContextItemSelected; of the four, only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * True when the resource track list has to be expanded by the playlist manager; it decides
     * whether the activity loads, expands and saves through the manager. It is saved and restored
     * with the instance state.
     */
    private boolean playlistExpandable;

    // Data model
    private Playlist playlist;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is read only on a
     * fresh start and consumed by whichever of setupAdapter or onServiceConnected first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start the first track once playlist and service are both available; onCreate
     * starts it at false.
     */
    private boolean needsPlaylistSync;

    // Audio cache
    private AudioCacheService audioCacheService;
    /**
     * Set true and false by cacheConnection.
     */
    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop so a sweep does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;

    // Audio player
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound;
    /**
     * Marks a bind already requested, so onStart and playTrack do not start a second bind while
     * the first is still connecting; onStop clears it.
     */
    private boolean serviceBinding;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it, onStop unregisters and nulls it, which is how onStart avoids registering
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; every receiver here is registered with it, so only local broadcasts
     * from inside the app reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These codes serve as both the sound type selector in setSoundFromPermission and the
     * requestCode checked in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;

    // Components
    protected RecyclerView recyclerView;
    /**
     * Read by savePreferences for the first fully visible row and used by setupAdapter to scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Action bar stuff
    private boolean blinkVisible = false;
    /**
     * Whether the options menu keeps the refresh item; refreshItem is non-null only while it is
     * kept.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it
     * through updateRefreshAction.
     */
    private boolean startProgressWhenReady;

    /**
     * True from showTrackInfo until the track dialog is confirmed or cancelled; onPrepareDialog
     * fills the dialog only while it is set, and it survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched; onPrepareDialog starts the lookup for it, and it
     * is saved as a Parcelable so a recreated activity can restart the lookup.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Compared with a live stream's url by isNewHtml; when they match, the stream lookup is
     * skipped and empty metadata is shown. volatile makes a write from one thread visible to the
     * next read on another.
     */
    volatile String lastBadHtml;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the share item is promoted to the bar or removed.
     */
    private boolean shareActionVisible = true;

    /**
     * Inflated once when the track info dialog is first created; onPrepareDialog looks up its
     * children on every show.
     */
    private View trackInfoView;
    /**
     * The trackInfo* strings are the dialog content; a null or empty value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Transport controls
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText; the blinker and progress updater both act on it.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last title text set through setTitleText; saved across recreation and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Found in onCreate; updatePlayPauseButtons looks play and pause up again if they are null.
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread, which is where showTrackInfo does its dialog work.
     */
    private final Handler handler = new Handler();

    /**
     * Cleared when the cache service disconnects.
     */
    private ArtworkLoader sharedHelper;

    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Each tick applies the current blinkVisible value and then flips it, so the time alternates
     * between shown and hidden. It is started on pause and stopped with the time forced visible on
     * stop, preparing, playing and onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Before API 23 there is no runtime check for writing system settings, so the result is true;
     * from 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean success = true;

        if (Build.VERSION.SDK_INT >= 23) {
            success = Settings.System.canWrite(this);
        }

        return success;
    }

    /**
     * True when the phone type is anything other than PHONE_TYPE_NONE; a missing TelephonyManager
     * also counts as true. It hides the ringtone menu entry and refuses ringtones on devices
     * without a phone radio.
     */
    private boolean hasTelephony() {
        boolean success = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            success = true;
        }

        return success;

    }

    /**
     * Example: title "Song", album "A", artist "B", no year and url "u" give "Song (A, B) u", then
     * formatted into R.string.listening_to. With no title the url alone is used; with neither, an
     * empty string is formatted.
     */
    private String buildTrackDescription(AudioItem currentItem) {
        String trackDescription = "";

        if (currentItem != null) {
            String trackTitle = currentItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackDescription = trackTitle;

                String albumTitle = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;

                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is added only if at least one of album, artist or year is
                // present, and the first present one opens it without a leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription += " (";

                    if (hasAlbum) {
                        trackDescription += albumTitle;

                        if (hasArtist) {
                            trackDescription += ", " + artist;
                        }

                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDescription += artist;

                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }

                    trackDescription += ")";
                }

                // A title was found in this branch, so the description is non-empty and the url is
                // always preceded by a space.
                if (currentItem.hasUrl()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }

                    trackDescription += currentItem.url;
                }
            }
            else {
                String url = currentItem.url;
                if (url != null && url.length() > 0) {
                    trackDescription = currentItem.url;
                }
            }
        }

        // Even an empty description is passed through the format string, so the caller always
        // receives the formatted text.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Records type and position first so the dialog callbacks and onRequestPermissionsResult can
     * finish the job later. When storage permission is already granted it applies the sound at
     * once and clears the pending state; otherwise it shows a rationale dialog or requests
     * permission directly, using type as the request code.
     */
    private void setSoundFromPermission(final int type, final int position) {

        pendingPermissionRequest = type;
        pendingPermissionValue = position;

        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, which equals type
                                        // here, so onRequestPermissionsResult dispatches on the
                                        // same value.
                                        ActivityCompat.requestPermissions(Radio155803.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // The negative button and any other button both drop the
                                    // pending request, as does cancelling the dialog.
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // A type other than the three PERMISSION_REQUEST_* codes sets nothing and only clears
            // the pending state.
            switch (type) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this app after the user confirms. The answer
     * comes back through onActivityResult, which checks canWriteSettings again and then continues
     * into setSoundFromPermission with the stored type and position.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        // Ask the user to go to the system app settings screen and enable this app
        // to change system settings, such as ringtones.

        pendingPermissionRequest = type;
        pendingPermissionValue = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri names this app's own package, so the settings
                                // screen opens on its entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                    }
                });

    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * unchanged. onCreate passes 0 or 86,400,000 ms (24 h), and onRestart passes 24 h. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app551366.Radio155803.PlaylistManager.action.LOAD", null, this, Radio155803_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and telephony is present for the ringtone type. Each failure
     * shows its own toast. When all checks pass, SetRingtoneService receives the item, the
     * playlist folder and the sound type.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;

                if (selectedItem != null) {

                    // Live streams are refused with a toast naming the sound type before any
                    // service is started.
                    if (selectedItem.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds skip the telephony check; only the ringtone
                    // type on a device without a phone radio is refused.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {

                        Intent intent1 = new Intent(this, SetRingtoneService.class);
                        intent1.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent1.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent1.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent1);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /** Ends the track info lookup; the helpers call it before filling the dialog. */
    void clearTrackInfoState() {
        pendingTask = null;
        pendingAudioItem = null;
    }

    /** New dialog content starts at the top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** onPrepareDialog fills the dialog when it is shown; nothing to do before. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Clears the pending lookup on the calling thread, then posts the dialog work to the UI
     * thread. Example: metadata with song title "X" for an item titled "Name" gives "Name", two
     * line separators, then "X"; streamStatus 0 selects the offline string and any other value
     * selects online.
     */
    void showTrackInfo(final AudioItem selectedItem, final TrackMetadata metadata) {
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newDescription;

                    String lineEnding = System.getProperty("line.separator");

                    // A null result, or the very instance returned by TrackMetadata.empty(), shows
                    // only the item title and leaves the stream section empty, which
                    // onPrepareDialog then hides.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        newDescription = "";
                        trackInfoTitle = selectedItem.title;
                    } else {
                        String extraItemText = metadata.getSongTitle();
                        if (extraItemText.length() > 0) {
                            extraItemText = lineEnding + lineEnding + extraItemText;
                        }

                        trackInfoTitle = selectedItem.title + extraItemText;

                        String descrip = getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        newDescription =
                                descrip +
                                        lineEnding +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                        lineEnding +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        lineEnding +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        lineEnding +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = newDescription;

                    // Artist, album and year are always cleared here, so the dialog shows no such
                    // sections after a lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    
                    // A managed dialog calls onPrepareDialog on every showDialog, which copies
                    // these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(selectedItem.url);
                }
            });
        }
    }

    /**
     * The pause button is shown only when prepare is true and the service holds this playlist; in
     * every other case play is shown. Both buttons are looked up again if their fields are null.
     */
    private void updatePlayPauseButtons(boolean prepare) {
        boolean playing = prepare && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null url counts as new.
     */
    private boolean isNewHtml(String currHtml) {
        return (currHtml != null && !currHtml.equals(lastBadHtml));
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which after
     * onServiceConnected may be the same object. It then persists the mode name under
     * PLAYLIST_MODE_PREF, where getPlaylistMode reads it first. A null or empty message suppresses
     * the toast, which the options menu items rely on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the service through its setter and the local playlist directly, then stores the mode
     * name under REPEAT_MODE_PREF, which a later PLAYLIST_LOADED or PLAYLIST_EXPANDED applies to
     * the new playlist.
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
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused and only its text replaced, so repeated mode taps update the toast on
     * screen instead of creating a new one each time.
     */
    private Toast statusToast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Looks the time view up lazily, because onCreate does not fetch it and the blinker needs the
     * same field.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Both colors start at the same fixed value until applyToolbarColor replaces them.
     */
    private int baseColor = -536870913;
    private int tintedColor = -536870913;
    /**
     * Primary swatch color painted behind the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * A color of -1 means the toolbar theme's text color. tintedColor is derived from baseColor
     * through the same theme and kept in its field, while play, pause, stop, the title and the
     * time are all colored with baseColor. onCreate calls it with -1 and onToolbarSwatchReady with
     * the swatch text color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // Figure out what the default color should be by applying the default themed
            // resources and looking up the toolbar_theme attribute
            final int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // When the theme has no toolbar_theme attribute, resolveAttr gives 0 and baseColor
            // keeps its previous value.
            if (toolbarThemeAttr != 0) {
                final Context toolbarThemeResId = ThemeUtils.createThemedContext(this, toolbarThemeAttr);
                baseColor = ThemeUtils.getTextColor(toolbarThemeResId);
            }
        } else {
            baseColor = color;
        }

        // Now figure out what the tinted color will be
        tintedColor = baseColor;

        final int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            final Context toolbarThemeResId = ThemeUtils.createThemedContext(this, toolbarThemeAttr);
            tintedColor = ThemeUtils.getTintColor(toolbarThemeResId, baseColor);
        }

        ImageView p = (ImageView) findViewById(R.id.play);
        if (p != null) {
            p.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(baseColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(baseColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A primaryColor of -1 leaves the controls background unchanged; the text color is always
     * forwarded, so -1 there falls back to the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Moves the playlist's current index, takes the item from the adapter, hands the playlist to
     * the service and sends the play action with TRACK_INDEX. Without a connected service or an
     * adapter item, only the index moves. The play intent also serves as the bind intent when no
     * binding exists; otherwise the views are synced straight away.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Relies on recyclerView set in onCreate; the adapter must already hold the playlist for
        // position to resolve.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Dropping the cached view makes syncPlaybackState look the title view up again and
            // set it from the service.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the action as its group id and the row as its item id. Track info is
     * offered only when the row has an item, and the ringtone entry additionally needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Throws for any other type; the callers in this file pass only the three RingtoneManager
     * constants.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * True whenever the service's playlist isSameAs this one, whatever the playback state; it is
     * the guard that keeps another playlist's events and state off this screen.
     */
    private boolean isPlayingThisPlaylist() {
        AudioService service = audioService;

        return (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()));
    }

    /**
     * On connect: takes the service from the binder, syncs the views, restarts the blinker when
     * paused, and reconciles playlists. An empty service playlist receives this one; a matching
     * one replaces this activity's instance so both share index and state. Finally a pending
     * autoplay or first-track request is consumed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;

            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            syncPlaybackState();

            AudioService service = audioService;

            // Restart blinker if needed.
            if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's object means the current index and state the service
                    // updates are what the adapter draws.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike setupAdapter, this path plays whatever state the service is in.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistSync = false;
                } else if (needsPlaylistSync) {
                    playTrack(0);
                    needsPlaylistSync = false;
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect it records the service, sets "audio_cache.dat" as the current file and asks the
     * service to load this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            String filename = "Radio155803_cache.dat";

            audioCacheService.loadIfNotMissing(filename);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            sharedHelper = null;
        }
    };

    /**
     * Reads the service position each run; -1 shows "0:00". It reposts itself after 1000 ms only
     * while the service is playing, so the chain ends on its own after a pause or stop. It posts
     * on the seek bar when present and otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormat.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app551366.Radio155803.PlaylistManager.action.SAVE", null, this, Radio155803_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio155803_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Everything below applies only when the service already has a playlist; otherwise
                // newPlaylist is handed over unchanged.
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service holding an unrelated playlist is left alone: returning here
                        // skips setPlaylist entirely.
                        return;
                    }

                    // Sync the current track
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index is -1 or no longer points at its current item, the
                    // item is searched in the new playlist, first as an item and then by url.
                    // Example: found at 4 sets index 4; not found gives -1, and an invalid index
                    // leaves newPlaylist's own current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                // The service's playback state is copied onto the new playlist before it is handed
                // over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so it is still saved with
     * the instance state.
     */
    private void setTitleText(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Acts only while the service holds this playlist. The title is set from the service only when
     * trackTitleView is null, which playTrack and onStop arrange; otherwise broadcasts keep it
     * current. The time and buttons are refreshed, and the progress updater is restarted while
     * playing.
     */
    private void syncPlaybackState() {
        AudioService service = audioService;

        if (service != null) {
            if (isPlayingThisPlaylist()) {
                if (service.hasTrack()) {
                    int seekPosition;

                    if (trackTitleView == null) {
                        String title = audioService.getTitle();
                        setTitleText(title);
                    }

                    seekPosition = service.getPosition();

                    if (seekPosition != -1) {
                        setTimeText(TimeFormat.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (service.isPlaying() && timeCurrentView != null) {
                        // Removing first keeps a single updater chain; a second post would double
                        // the update rate.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(service.isPlaying());
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every action unless the service holds this playlist. STATE_CHANGED drives buttons,
     * blinker, seek bar and title; POSITION_CHANGED updates the time; NOW_PLAYING_TEXT_CHANGED
     * sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
                String st = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(st);

                switch (state) {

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

                        // After a stop the title is cleared, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;

                    // Preparing shows the service title and the pause button, and resets the time
                    // to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTitle());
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

                    case Playing:
                        syncPlaybackState();

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // A paused player shows play and blinks the time until another state stops the
                    // blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start the timer which will make the time display blink
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormat.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;
                String str = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown, except that a stopped service clears it unless the
                // title already shows no_track; empty or missing text shows no_track.
                if (str != null && str.length() != 0) {
                    text = str;

                    AudioService service = audioService;
                    if (service != null && service.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    // There is no text to display, so set it to a default
                    text = getString(R.string.no_track);
                }

                setTitleText(text);
            } else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Receives both the ringtone-set and the error action and takes no further step for either.
     */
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
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's playlist with the stored
     * repeat mode and getPlaylistMode's shuffle mode, then sync the service and adapter. Only
     * LOADED saves the playlist and refreshes the playback views; only EXPANDED hides the spinner.
     * PLAYLIST_NOT_LOADED starts an expansion; of the errors, only ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app551366.Radio155803.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service with the
                // previous playlist; a service with no playlist also takes the new one.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // A loaded playlist always starts with the stored repeat mode and the shuffle mode
                // from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The result travels through a static field on the manager, not through the
                // intent; a null there leaves the current playlist untouched.
                final Playlist loadedPlaylist = Radio155803_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    // The loaded playlist is written back with the modes just applied.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackState();

                    // Restart blinker if needed.
                    AudioService service = audioService;
                    // A paused service on this playlist gets its blinking time back after the
                    // reload.
                    if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            }
            else if ("net.mivorio.dev260045.app551366.Radio155803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app551366.Radio155803.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist = Radio155803_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("net.mivorio.dev260045.app551366.Radio155803.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("net.mivorio.dev260045.app551366.Radio155803.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the menu item present, a ProgressBar replaces its icon; before the menu exists, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a remembered request, so a menu created later does not start the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio155803_activity_title);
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
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Named, app-private preference file for the shuffle and repeat modes; separate from the
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored mode name wins; without one, the playlist's mode is used, then the service's,
     * then SEQUENTIAL. Enum.valueOf throws if the stored name matches no mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        String modeName = (prefs != null) ? prefs.getString(PLAYLIST_MODE_PREF, null) : null;
        if (modeName != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Builds an empty playlist carrying the path, AUTOMATIC source, the current shuffle mode,
     * repeat OFF and this class's name as id, and hands it to the manager statically. The intent
     * names the four resource arrays the manager fills it from and asks it to save afterwards. The
     * result arrives as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        // Built with the application context, so the intent does not hold this activity.
        Intent expandIntent = new Intent("net.mivorio.dev260045.app551366.Radio155803.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio155803_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio155803/" + PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio155803_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio155803_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio155803_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio155803_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio155803_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        updateRefreshAction();
    }

    /**
     * Stores the first fully visible row, using 0 for NO_POSITION, together with the playlist's
     * player state and current index. Nothing is written before onCreate has created the layout
     * manager.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, index);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action, as set in
     * onCreateItemContextMenu. Example: long-pressing row 3 and choosing share arrives with group
     * 4 and id 3. An id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();

            if (groupId == CONTEXT_MENU_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.stream.isLive();

                        pendingAudioItem = selectedItem;
                        // Showing the progress dialog runs onPrepareDialog, which starts the
                        // lookup for pendingAudioItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;
            }

            boolean logEvent = false;

            switch (groupId) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        // Without write-settings access the settings screen comes first;
                        // onActivityResult then resumes here through setSoundFromPermission.
                        if (canWriteSettings()) {
                            setSoundFromPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        }
                        // Reported as handled at once even though the permission steps finish
                        // later.
                        return true;
                    }

                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundFromPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                        }
                        return true;
                    }

                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundFromPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                        }
                        return true;
                    }

                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareAllowed) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String message = buildTrackDescription(selectedItem);

                                // Falls back to a listening_to message built from the app name.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                            return true;
                        }
                    }

                    break;

                // Builds a play PendingIntent that carries the row, player type 3, the playlist
                // id, the manager's action prefix, the title, and a nested PendingIntent that
                // reloads the playlist file. It is queued with the connected cache service, or
                // sent in a DOWNLOAD intent with AUTOPLAY when none is connected.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.stream.isLive()) {
                            // Each PendingIntent gets its own RequestCodes.next() value, so the
                            // two created here are not merged with each other or with earlier
                            // ones.
                            int code = RequestCodes.next();

                            Playlist itemPlaylist = playlist;

                            String trackTitle = selectedItem.title;

                            // Play the track once the download completes
                            Intent playIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);

                            if (itemPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX", Radio155803_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio155803_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(selectedItem.url, false, true, pendingIntent);
                                } else {
                                    Intent enqueueIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    enqueueIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", selectedItem.url);
                                    enqueueIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                                    enqueueIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(enqueueIntent);
                                }

                                logEvent = true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        // Downloads only downloadable, non-live items; the cache service is used
                        // directly when connected, otherwise a DOWNLOAD intent without autoplay
                        // starts it.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.stream.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url);
                                return true;
                            }

                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", selectedItem.url);
                            downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;

                // Cancelling needs a connected cache service; otherwise this falls through to the
                // generic true.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                            return true;
                        }
                    }
                    break;

                case CONTEXT_MENU_PLAY:
                // Play and stream share playTrack; the player decides between them.
                case CONTEXT_MENU_STREAM:
                    playTrack(position);
                    logEvent = true;
                    break;

                // Pause and stop act only on the row that is the current track of the service's
                // playlist.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);

                        return true;
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);

                        return true;
                    }
                    break;

                // When the row is the playing track, playback stops before its cache size is set
                // to 0. The list is redrawn, but only when something was removed and an adapter
                // exists.
                case CONTEXT_MENU_REMOVE_FROM_CACHE:
                    if (audioService != null && playlist != null) {

                        boolean removed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setCacheSize(playlist.urlAt(position), 0);
                            }

                            removed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.urlAt(position), 0);

                            removed = true;
                        }

                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;

                // The connected cache service deletes directly; otherwise a DELETE intent with the
                // item url starts it.
                case CONTEXT_MENU_DELETE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(selectedItem.url);
                                return true;
                            }

                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", selectedItem.url);

                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Computes the analytics names only for actions that started playback or a download.
            if (logEvent) {
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }

            // Groups that break without acting still report the item as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * False without a cache service or with a null or empty path; otherwise the service maps the
     * stored path and the file's existence decides.
     */
    private boolean cachedFileExists(String localPath) {
        return audioCacheService != null && localPath != null && localPath.length() > 0
                && new File(audioCacheService.getLocalPath(localPath)).exists();
    }

    /**
     * Background sweep that reconciles cache entries with files on disk and with playback. The
     * activity field must be set before execute. It returns true when any entry changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {

        Radio155803 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;

            // Without a playlist or a cache service the sweep changes nothing and returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays a different playlist, currentItem is
                    // AudioItem.empty() and no row is treated as current.
                    AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0; i < size; ++i) {
                        // Checked per row so onStop's cancel ends the sweep promptly, returning
                        // whatever was changed so far.
                        if (isCancelled()) return updated;

                        AudioItem testItem = activity.playlist.getItem(i);
                        if (testItem == null) continue;

                        String uri = testItem.url;
                        boolean testIsCurrent = testItem.isSameTrack(currentItem);

                        if (activity.audioCacheService.isLoaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // A pinned entry loses its flag when the cache is disabled or its file
                            // is gone.
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.localPath))) {
                                    // The file has been erased
                                    activity.audioCacheService.setFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.localPath)) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only with auto-download on, and
                            // only for downloadable, non-live items.
                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (testItem.isDownloadable() && !testItem.stream.isLive()) {
                                    activity.audioCacheService.download(testItem.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !testIsCurrent)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current row takes its state from the service; a service that is
                        // neither playing nor paused leaves it as it is.
                        if (isCurrentPlaylist && testIsCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.audioCacheService.setStatus(uri, newState);
                            updated = true;
                        }
                    }
                }
                else {
                    // Without a player service only the pinned and downloaded checks run; no
                    // playback states are touched.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) return updated;

                        AudioItem testItem = activity.playlist.getItem(i);
                        if (testItem == null) continue;

                        String uri = testItem.url;

                        if (activity.audioCacheService.isLoaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.pinned) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.localPath)) {
                                    continue;
                                }

                                // The file has been erased
                                activity.audioCacheService.setFlag(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.localPath)) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Play resumes at the playlist's current index, or 0 without a playlist. Prev and next go to
     * the service only while it holds this playlist; otherwise they move the local index and
     * redraw the rows without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            // Toggles against the stored mode from getPlaylistMode, not the playlist field.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            case R.id.indicator_repeat:
                Playlist.RepeatMode current = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (current) {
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

    /**
     * The track info dialog keeps its inflated view in trackInfoView, and both OK and cancel clear
     * showingTrackInfo. Cancelling the progress dialog cancels the running lookup and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling leaves the pending state unchanged.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingAudioItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

        }

        return super.onCreateDialog(id);
    }

    /**
     * For the track info dialog, each of five sections shows heading, divider and text only when
     * its string is non-empty, and the title falls back to track_has_no_title. For the progress
     * dialog it starts the lookup: a stream query for live items, an asset read for packaged
     * items, otherwise a metadata fetch on the url.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    title.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posted, so the scroll runs after the view has been laid out with the new
                        // text.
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem pendingItem = pendingAudioItem;
            if (pendingItem != null) {
                if (pendingItem.stream.isLive()) {
                    // A live url equal to lastBadHtml skips the network query and shows empty
                    // metadata right away.
                    if (isNewHtml(pendingItem.url)) {
                        pendingAudioItem = pendingItem;

                        StreamInfoTask.Listener callback = new Radio155803$15(this, pendingAudioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(pendingItem.url);
                    }
                    else {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                }
                else {
                    pendingAudioItem = pendingItem;

                    TrackInfoListener callback = new Radio155803$16(this, pendingAudioItem);

                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;

                        try {
                            String path = pendingItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "a" and url "b.mp3" open "a/b.mp3"; a null or empty
                            // folder leaves the url unchanged.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);

                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;

                            if (handler != null) {
                                handler.post(new Radio155803$17(this, pendingItem));
                            }
                        }
                    } else {
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        pendingTask = fetchTask;
                        fetchTask.execute(pendingItem.url);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Radio155803$18(this));
                }
            }
        }
    }

    /**
     * The share item is promoted to the bar with its icon; the refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier is started. The base class
     * receives the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share builds its text from the service's title and url, or from the playlist's current item,
     * or from the app name. Refresh saves the list position, then expands. Items that leave
     * handled false, including the two shuffle entries, are also offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String trackTitle = "";

                // Example: service title "Morning" and url "u" give listening_to("Morning")
                // followed by " u"; a title equal to no_track leaves only the url.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    trackTitle = buildTrackDescription(currentItem);
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sharingIntent);

                handled = true;
                break;

            case R.id.refresh:
                savePreferences();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;


            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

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

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        if (handled) {
            return true;
        }
        else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type chosen in setSoundFromPermission; a grant applies it to
     * the stored position, a denial does nothing. The pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same content layout that onCreate uses.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * On return from the write-settings screen, access that is now granted continues into the
     * storage permission step with the stored type and position; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionValue != -1) {
                    setSoundFromPermission(pendingPermissionRequest, pendingPermissionValue);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and player state are saved each time the activity leaves the
        // foreground.
        savePreferences();

        retainingInstance = false;
    }

    /**
     * Applies only to expandable playlists: refreshes ads, then re-expands when the manager's
     * status is EXPANDED, or reloads with a 24 h (86,400,000 ms) limit when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio155803_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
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

    /**
     * Saves the pending lookup item, the track info fields, the spinner flags and the status text
     * for onCreate to read back. The scroll offset is read from the live view only while the
     * dialog is showing. Each key here must match the one onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds to AudioService with the START action and player type 3 unless already bound or
     * binding, registers the three local receivers, and syncs the views. The sync has an effect
     * only once a service reference exists.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);

            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // broadcastManager was set in onCreate, which always runs before onStart.
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155803.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("net.mivorio.dev260045.app551366.Radio155803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("net.mivorio.dev260045.app551366.Radio155803.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("net.mivorio.dev260045.app551366.Radio155803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("net.mivorio.dev260045.app551366.Radio155803.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        syncPlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it, cancels the cache
     * sweep, unbinds and unregisters everything onStart set up, stops blinking and progress
     * updates, drops cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio155803_PlaylistManager.isSaving(this)) {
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

        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Dropping these views makes the next syncPlaybackState set the title from the service and
        // lets the seek bar be found again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the radio controls, wires the buttons and list, restores dialog and spinner state,
     * and reads the autoplay row only on a fresh start. Then it obtains the playlist: nothing new
     * is started while the manager is already loading; an expandable list is loaded from its file;
     * any other list is built from resources and bound at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio155803_activity_title);

        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id from its own root.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Wire up radio controls
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending = false;

        // A recreated activity restores the track info content and the flags that shape the
        // refresh action.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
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
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistSync = false;

        // While a load is already in progress no new one is started; a fresh start only works out
        // expandability, and a running expansion gets its spinner.
        if (Radio155803_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio155803_track_types, R.array.Radio155803_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio155803_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }

        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio155803_track_types, R.array.Radio155803_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // Example: a restored or pending track info dialog passes 0 ms, otherwise
                // 86,400,000 ms (24 h).
                loadPlaylist((showingTrackInfo || trackInfoPending) ? 0 : (24L * 60L * 60L * 1000L));
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with repeat OFF and the stored shuffle mode, and bound straight away without the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio155803/" + PLAYLIST_ID;
                expander = expander.fromResources(this, R.array.Radio155803_track_files, R.array.Radio155803_track_titles, R.array.Radio155803_track_descriptions, R.array.Radio155803_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();

                setupAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's text color until a swatch color arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
