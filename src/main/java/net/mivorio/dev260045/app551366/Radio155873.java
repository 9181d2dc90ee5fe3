/*
 * Shows a radio playlist in a RecyclerView and drives a bound audio playback service and an audio
 * cache service from its buttons, list rows and menus. At startup the playlist is either built at
 * once from resource arrays or requested from a playlist manager service, whose LOADED, NOT_LOADED
 * and EXPANDED broadcasts install the list, sync it with the playback service and refresh the
 * adapter. onStart binds the playback service and registers local receivers, and onStop undoes
 * both, so service state broadcasts only reach the screen while it is visible. Playback state
 * reaches the screen through those broadcasts, which update the play/pause buttons, the
 * elapsed-time text (blinking while paused) and the row states. Row context menus lead to a track
 * info dialog, sharing, cache actions and a ringtone flow that chains the write-settings screen, a
 * storage permission request and a ringtone service.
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
import android.graphics.Color;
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
 * Acts as its own button click listener and as the adapter's row click and row context-menu
 * listener; updateAdapter passes this same instance to PlaylistAdapter for all three roles.
 */
public class Radio155873 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Stays -1 until onCreate resolves it through AppInfo.getAppNameResId; it is later passed to
     * AppInfo.getAppName to build the fallback share text when no track text is available.
     */
    int appStyle = -1;

    /**
     * Decided in onCreate by Playlist.isExpandable over the track type and file arrays, or
     * restored from saved state; it gates the playlist save in onStop and the reload in onRestart.
     */
    private boolean playlistIsExpandable;
    private MenuItem refreshItem;
    /**
     * Set when a refresh starts before the options menu has created refreshItem, so
     * onCreateOptionsMenu can show the progress spinner once the item exists; it is also carried
     * across recreation in the saved state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu; it
     * is true whenever the playlist is expandable on a fresh start.
     */
    private boolean needRefreshAction;
    /**
     * serviceConnected is only set by the connection callback, while serviceBinding is set just
     * before bindService; onStart checks both so a bind that is still in flight is not started a
     * second time.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Asks for track 0 to be played once both the playlist and the service are available;
     * onServiceConnected and updateAdapter consume it and reset it to false.
     */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retaining;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton, pauseButton, stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private Playlist playlist;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Together with pendingTrackIndex this holds the ringtone request across the confirm dialog,
     * the system settings screen and the permission callback; -1 in either field means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PendingLoader pendingLoader;
    private CacheSyncTask cacheSyncTask;

    /**
     * Replaced in onStart with the value read from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only caller here.
     */
    private static ParentChecker featureChecker = new ParentChecker();

    /**
     * Created lazily and reused by showToast, so repeated shuffle or repeat toggles replace the
     * shown text instead of queuing new toasts.
     */
    private Toast toast = null;

    private int baseColor = Color.WHITE & ~0x20000000;
    private int adjustedColor = Color.WHITE & ~0x20000000;

    /**
     * Passed to the playlist manager for LOAD, EXPAND and SAVE and to the load intent attached to
     * cache downloads, so every path reads and writes the same stored playlist.
     */
    private final String playlistFileName = "Radio155873_playlist.json";

    /**
     * These three codes double as the runtime-permission request codes and as pendingRequestCode;
     * onRequestPermissionsResult and requestStoragePermission map them back to the ringtone,
     * notification and alarm types of RingtoneManager.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /** Toggles the visibility of the current time view while paused. */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A white primary colour is ignored for the controls background, leaving the previous colour
     * in place, while the adjusted colour is always passed on to applyToolbarTheme where -1 means
     * derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int adjusted)
    {
        if (primaryColor != Color.WHITE)
        {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(adjusted);
    }

    private void applyToolbarTheme(int adjusted)
    {
        // -1 means no swatch colour: the base colour comes from the text colour of the toolbar
        // theme, and if that theme attribute resolves to 0 baseColor keeps whatever value it
        // already had.
        if (adjusted == -1)
        {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                baseColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        }
        else
        {
            baseColor = adjusted;
        }
        adjustedColor = baseColor;

        // adjustedColor starts as the base colour and becomes the theme's tint of it only when the
        // toolbar theme attribute resolves; the icons and texts below are all coloured with
        // baseColor.
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            adjustedColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, theme), baseColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
        {
            // SRC_IN keeps the icon's shape from its alpha and replaces its colour, so the
            // drawable shows in baseColor whatever its own colour was.
            playImageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(baseColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(baseColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null)
        {
            stopImageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks the view up only while the cached reference is null; onStop does not clear
     * timeCurrentView, so the lookup normally happens once per activity instance.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is stored before the view lookup so it is kept even when the view is missing;
        // it is saved in onSaveInstanceState and compared against the no_track string when
        // playback stops.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    @SuppressWarnings("UnusedParameters")
    @Override
    public void onClick(View v)
    {
        // A null view has no id to dispatch on, so the click is ignored.
        if (v == null)
        {
            return;
        }

        int id = v.getId();
        if (id == R.id.play)
        {
            /* Start playing the current track. */
            if (audioService != null)
            {
                // The service is given this activity's playlist first so the track index sent
                // below refers to this list; without a playlist the index falls back to 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.currentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                String eventName = getEventName();
                String category = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            /* Pause playback. */
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            /* Stop playback. */
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            /* Change to the previous track. */
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                // If not active, move back in the playlist locally.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            /* Change to the next track. */
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                // If not active, advance the playlist locally.
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored preference rather than the playlist field, so it always
            // flips between the two modes: SEQUENTIAL becomes SHUFFLE and any other value becomes
            // SEQUENTIAL.
            if (getPlayOrderPreference() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a null
            // repeat mode counts as OFF, so the first press then selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The mode is written to three places: the activity playlist, the service's playlist (which
     * may be another object) and the shared preferences, so the service, the list and the next
     * start all agree.
     */
    private void setPlayOrder(Playlist.ShuffleMode order, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = order;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = order;
        }

        // The labelled block lets either null check skip the preference write with one break while
        // still reaching the toast below.
        pref:
        {
            SharedPreferences prefs = getPrefs();
            if (prefs == null)
            {
                break pref;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null)
            {
                break pref;
            }
            editor.putString(PREF_PLAYLIST_MODE, order.name());
            //noinspection deprecation
            editor.commit();
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sources are tried in order: the stored preference name, then the activity playlist, then the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlayOrderPreference()
    {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getPrefs();
        String stored = (prefs != null) ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
        if (stored != null)
        {
            order = Playlist.ShuffleMode.valueOf(stored);
        }

        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                order = audioService.getPlayOrder();
            }
            else
            {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Unlike setPlayOrder, the service receives the mode through its setRepeatMode method; the
     * playlist field and the preference are then updated in the same way.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        pref:
        {
            SharedPreferences prefs = getPrefs();
            if (prefs == null)
            {
                break pref;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null)
            {
                break pref;
            }
            editor.putString(PREF_REPEAT_MODE, mode.name());
            //noinspection deprecation
            editor.commit();
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * A null or empty message shows nothing; otherwise the single cached toast gets the new text
     * and is shown again.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() <= 0)
        {
            return;
        }
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast == null)
        {
            return;
        }

        toast.setText(message);
        toast.show();
    }

    /**
     * Only RingtoneManager's ringtone, notification and alarm types have names; any other type
     * throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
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

    private void updatePlayButtons(boolean isPlaying)
    {
        // Pause is shown only when the service is playing and holds this playlist; if another
        // playlist is playing the play button stays visible, since playing from here would switch
        // lists.
        boolean mine = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (mine)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (mine)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failure shows a toast and returns: storage
     * mounted, playlist present, valid index, not a live stream, then device type.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType)
    {
        // Check that external storage is available first.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // ready
        }
        else
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        // Have we got a playlist?
        AudioItem item = null;
        if (playlist != null)
        {
            // Is the current index valid?
            if (playlist.isValidIndex(trackIndex))
            {
                // OK, get the playlist item.
                item = playlist.itemAt(trackIndex);
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Start ringtone service with this playlist item as its wanted ringtone.
        if (item.streamInfo.isLive())
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, typeName),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        else if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
        {
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE
     * is treated as non-phone.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return  telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M no runtime check is needed, so the answer is always true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the pending request first so it survives the trip to the system settings screen;
     * onActivityResult with request code 50 continues the chain, while the negative button and a
     * cancelled dialog clear it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case Dialog.BUTTON_POSITIVE:
                    // Let the user grant the permission in the system settings.
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI asks the system screen to show this app's write-settings
                    // toggle directly instead of the full list of apps.
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), positive, cancelListener);
    }

    /**
     * There are three paths: an explanation dialog when the system advises one, a direct
     * permission request, or, when the permission is already granted, an immediate
     * startRingtoneService call followed by clearing the pending request.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested once they accept.
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // Request permission from the user.
                                ActivityCompat.requestPermissions(Radio155873.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), positive, cancelListener);
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                case REQUEST_RINGTONE:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share the positive listener: the negative button arrives as BUTTON_NEGATIVE,
     * falls into that listener's default branch and clears the pending request, while the cancel
     * listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message,
           DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, positive)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Returns false without a cache service or with a null or empty name; otherwise it checks for
     * the file at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /** Brings the cache states of the playlist items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Radio155873 owner;

        @Override
        protected Boolean doInBackground(Object... arr)
        {
            boolean updated = false;
            if (owner.playlist != null && owner.cacheService != null)
            {
                // isWifi holds CacheSettings.isCacheEnabled() and isConnected holds
                // CacheSettings.isAutoDownloadEnabled(); when isWifi is false every kept entry
                // loses its keep flag and every downloaded entry is reset to NONE.
                boolean isWifi = CacheSettings.isCacheEnabled();
                boolean isConnected = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    // When the service holds a different playlist, playableItem becomes
                    // AudioItem.empty(), so no row is treated as the current service track.
                    boolean isSamePlayable = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem playableItem = isSamePlayable ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.itemAt(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String id = item.url;
                        boolean isSameItem = item.isSame(playableItem);
                        if (owner.cacheService.isLoaded(id))
                        {
                            CacheItem cached = owner.cacheService.getCacheItem(id);
                            // A kept entry keeps its flag only while caching is enabled and its
                            // file still exists; either failure clears the flag.
                            if (cached.keep)
                            {
                                // If the file doesn't actually exist, then remove keep flag.
                                if (!isWifi || !owner.isCachedFilePresent(cached.fileName))
                                {
                                    owner.cacheService.setFlag(id, false);
                                    updated = true;
                                }
                            }
                            else if (cached.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (isWifi && owner.isCachedFilePresent(cached.fileName))
                                {
                                    owner.cacheService.setFlag(id, true);
                                }
                                else
                                {
                                    owner.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // State sanity check, if out of sync.
                            CacheItem.CacheState state = cached.state;
                            // A QUEUED entry restarts its download only when auto download is on
                            // and the item is cacheable and not live; a PLAYING or STREAMING entry
                            // that is not the service's current item is marked STOPPED.
                            if (isConnected && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.streamInfo.isLive())
                                {
                                    owner.cacheService.download(item.url);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if (!isSamePlayable || !isSameItem)
                                {
                                    owner.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The service's current item gets its state from the live player:
                        // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                        // player leaves the entry unchanged. This runs even when the item has no
                        // loaded cache entry.
                        if (isSamePlayable && isSameItem)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                {
                                    owner.cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    owner.cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.itemAt(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String id = item.url;
                        if (owner.cacheService.isLoaded(id))
                        {
                            // If entry is set to keep, but doesn't exist,
                            //  then change status from keep to no longer keep.
                            CacheItem cached = owner.cacheService.getCacheItem(id);
                            if (cached.keep)
                            {
                                if (!isWifi || !owner.isCachedFilePresent(cached.fileName))
                                {
                                    owner.cacheService.setFlag(id, false);
                                    updated = true;
                                }
                            }
                            else if (cached.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (isWifi && owner.isCachedFilePresent(cached.fileName))
                                {
                                    owner.cacheService.setFlag(id, true);
                                    updated = true;
                                }
                                else
                                {
                                    owner.cacheService.setStatus(id, CacheItem.CacheState.NONE);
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
        protected void onPostExecute(Boolean updated)
        {
            // A cancelled task skips the redraw; onStop cancels the running task so it cannot
            // touch the list after the screen has stopped.
            if (!isCancelled())
            {
                // Update cache status for any out of date items.
                if (updated && owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * On connect, the binder is a ServiceBinder holding a reference to the service; the screen is
     * refreshed and the time display blinks if this playlist is paused.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceConnected = true;
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.playbackState() == AudioService.PlaybackState.Paused)
                {
                    // Start blinking the time display while paused.
                    if (blinkController != null)
                    {
                        blinkController.start();
                    }
                }
            }

            // An empty service gets this playlist with auto play off; a service already holding a
            // matching list keeps its copy, and the activity and adapter adopt that object so both
            // sides change the same playlist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // No playlist in the service, so set one from the activity.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // The service already holds this playlist, so use its copy.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launching intent wins over playFirstPending; both are
                // cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            // The current cache file name is set before the activity-specific cache data is
            // requested, in that order.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio155873_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Dropping pendingLoader on disconnect means nothing keeps using it once the cache
            // service is gone.
            pendingLoader = null;
        }
    };

    @Override
    public void onItemClick(int index)
    {
        // A negative index selects no track, so the click is ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        String eventName = getEventName();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * The index is set on the playlist first, then the item is read back through the adapter,
     * which holds the same playlist after updateAdapter; with no item or no service nothing plays.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                /* Start playing the selected track. */
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Clearing the reference makes updateNowPlayingUi set the title again, since it
                // only writes the title while trackTitleView is null.
                trackTitleView = null;
                // If the service is not yet bound, the play intent is also used to bind it, and
                // onServiceConnected then refreshes the screen; otherwise the screen is refreshed
                // at once.
                if (!serviceConnected)
                {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Each item's id carries the track index and its group id carries the action, which
     * onContextItemSelected reads back; the ringtone entry needs both the ringtoneEnabled flag and
     * a phone device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem item = playlist.itemAt(itemIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice())
            {
                menu.add(GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(GROUP_SHARE_TRACK, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        // Items without a track index belong to the superclass menu.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem clicked = playlist.itemAt(index);
                    if (clicked != null)
                    {
                        clicked.streamInfo.isLive();
                        // pendingItem is read by onPrepareDialog when the progress dialog is
                        // shown, and that is what starts the track info lookup.
                        pendingItem = clicked;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            }
            case GROUP_SHARE_TRACK:
            {
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.itemAt(index);
                        if (item2 != null)
                        {
                            String text = buildNowPlayingText(item2);
                            // buildNowPlayingText wraps its text in the listening_to string, so
                            // this fallback to the app name applies only when that formatted
                            // result is empty.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appStyle));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                // A share that produced no intent falls through to the final return true, so the
                // item still counts as handled.
                break;
            }
            case GROUP_RINGTONE:
            {
                if (!ringtoneEnabled)
                {
                    break;
                }
                // The write-settings permission is checked first; when it is missing, the storage
                // step is resumed from onActivityResult after the user returns from the settings
                // screen.
                if (canWriteSettings())
                {
                    requestStoragePermission(REQUEST_RINGTONE, index);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                }
                return true;
            }
            case GROUP_NOTIFICATION:
            {
                if (!notificationEnabled)
                {
                    break;
                }
                if (canWriteSettings())
                {
                    requestStoragePermission(REQUEST_NOTIFICATION, index);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                }
                return true;
            }
            case GROUP_ALARM:
            {
                if (!alarmEnabled)
                {
                    break;
                }
                if (canWriteSettings())
                {
                    requestStoragePermission(REQUEST_ALARM, index);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_ALARM, index);
                }
                return true;
            }
            // Builds an AudioService PLAY intent for this track, wraps it in a PendingIntent and
            // hands it to the cache service to fire once the download finishes, so playback starts
            // automatically.
            case GROUP_CACHE_NEW:
            {
                if (playlist == null)
                {
                    break;
                }
                AudioItem item2 = playlist.itemAt(index);
                if (item2 == null || !item2.isCacheable() || item2.streamInfo.isLive())
                {
                    break;
                }
                // requestId comes from RequestCodes.next, and the load PendingIntent below takes
                // another value from it, so the two PendingIntents get separate request codes.
                int requestId = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = item2.title;
                Intent enqueueIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                enqueueIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
                enqueueIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null)
                {
                    enqueueIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                enqueueIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio155873_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                {
                    enqueueIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", title);
                }
                // The nested load intent reads the same playlist file this activity saves, and
                // travels inside the play intent as an extra.
                Intent loadIntent = Radio155873_PlaylistManager.createLoadIntent(this, playlistFileName);
                PendingIntent loadPendingIntent = PendingIntent.getService(
                        this,
                        RequestCodes.next(),
                        loadIntent,
                        0);
                enqueueIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                PendingIntent pendingIntent = PendingIntent.getService(
                        this,
                        requestId,
                        enqueueIntent,
                        0);
                if (pendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // Add to download queue, and auto-play when done.
                if (cacheService != null)
                {
                    cacheService.enqueueDownload(item2.url, false, true, pendingIntent);
                }
                else
                {
                    Intent playIntent = new Intent(
                            "net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", item2.url);
                    playIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                    playIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", pendingIntent);

                    startService(playIntent);
                }
                String eventName = getEventName();
                String category = getActivityTitleForAnalytics();
                return true;
            }
            case GROUP_CACHE_SAVE:
            {
                if (playlist == null)
                {
                    break;
                }
                AudioItem item2 = playlist.itemAt(index);
                if (item2 == null || !item2.isCacheable() || item2.streamInfo.isLive())
                {
                    break;
                }
                // Download only: a bound cache service gets a direct call, otherwise a DOWNLOAD
                // intent with autoplay set to false.
                if (cacheService != null)
                {
                    cacheService.download(item2.url);
                }
                else
                {
                    Intent downloadIntent = new Intent(
                            "net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    // Download only, without playing afterwards.
                    downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", item2.url);
                    downloadIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case GROUP_CACHE_CANCEL:
            {
                // Cancelling needs a bound cache service; there is no intent fallback, so without
                // one the selection falls through as handled with no effect.
                if (playlist == null || cacheService == null)
                {
                    break;
                }
                AudioItem item2 = playlist.itemAt(index);
                if (item2 == null)
                {
                    break;
                }
                cacheService.cancelDownload(item2.url);
                return true;
            }
            // Play later and play now both start the track at once through playTrack.
            case GROUP_CACHE_PLAY_LATER:
            case GROUP_CACHE_PLAY_NOW:
            {
                playTrack(index);
                String eventName = getEventName();
                String category = getActivityTitleForAnalytics();
                return true;
            }
            case GROUP_CACHE_PAUSE:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the row is the current track of this same
                    // playlist in the service; any other row breaks out and still reports handled.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);

                        return true;
                    }
                }
                break;
            }
            case GROUP_CACHE_STOP:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);

                        return true;
                    }
                }
                break;
            }
            case GROUP_CACHE_RESET:
            {
                if (audioService == null || playlist == null)
                {
                    break;
                }
                boolean needRefresh = false;
                // For the service's current track playback is stopped before the cache size is set
                // to zero; other rows only have their cache size reset. Either way the list is
                // redrawn when a cache service is present.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (cacheService != null)
                    {
                        cacheService.setCacheSize(playlist.getUri(index), 0);
                    }
                    needRefresh = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setCacheSize(playlist.getUri(index), 0);
                    needRefresh = true;
                }
                if (needRefresh)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            case GROUP_CACHE_REMOVE:
            {
                if (playlist == null)
                {
                    break;
                }
                AudioItem item2 = playlist.itemAt(index);
                if (item2 == null)
                {
                    break;
                }
                if (cacheService != null)
                {
                    cacheService.deleteCached(item2.url);
                }
                else
                {
                    Intent deleteIntent = new Intent(
                            "net.mivorio.dev260045.app551366.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", item2.url);
                    startService(deleteIntent);
                }
                return true;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every group that breaks out of the switch lands here and still reports the selection as
        // handled.
        return true;
    }

    /**
     * The first call creates the adapter with this activity as its listener for all three
     * callbacks; later calls only swap in the new playlist, keeping the existing adapter and its
     * view state.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio155873));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore playlist view position from shared preferences.
        int index = 0;
        // getPreferences is a file private to this activity, separate from the named file behind
        // getPrefs that holds the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // If there is a pending track to play, then play it.
                Playlist plist = audioService.getPlaylist();
                boolean sameList = playlist.matches(plist);
                // A pending track plays only when the service is stopped, or paused on a different
                // list, so an active session of this playlist is not interrupted; the pending
                // index is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstPending)
            {
                // Play the first track if requested.
                Playlist plist = audioService.getPlaylist();
                boolean sameList = playlist.matches(plist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            // playFirstPending is cleared only when both playlist and service exist, so a request
            // made before the service connects stays for onServiceConnected.
            playFirstPending = false;
        }
    }

    /**
     * maxAgeMillis goes to the manager unchanged: onCreate passes 0 or 24*60*60*1000 = 86,400,000
     * ms (one day) and onRestart passes one day. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.action.LOAD",
                null,
                this,
                Radio155873_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a descriptor playlist (path, source, stored shuffle mode, repeat OFF, class name as
     * id) and sets it as the manager's current playlist before starting EXPAND; the stored repeat
     * mode is applied again when PLAYLIST_EXPANDED arrives.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio155873_PlaylistManager.class);

        // Set current playlist in manager.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio155873/radio_playlist_551366_260045_155873";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrderPreference();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist plist = builder.build();
        Radio155873_PlaylistManager.setCurrentPlaylist(plist);

        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio155873_track_files);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio155873_track_titles);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio155873_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio155873_track_types);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", playlistFileName);

        // Save the playlist once it has been expanded.
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner right away; hideRefreshItem removes it on PLAYLIST_EXPANDED or on an
        // ERROR_EXPANDING status.
        updateRefreshItem();
    }

    /**
     * Named preferences file for the repeat and shuffle modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private void savePreferences()
    {
        if (layoutManager == null)
        {
            return;
        }
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
        // example with an empty list, and that is stored as 0 so updateAdapter scrolls to the top.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
        {
            index = 0;
        }

        pref:
        {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs == null)
            {
                break pref;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null)
            {
                break pref;
            }
            editor.putInt("listIndex", index);
            if (playlist != null)
            {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.currentIndex());
            }
            //noinspection deprecation
            editor.commit();
        }
    }

    /**
     * The playlist is not put in the intent; it is handed over through setCurrentPlaylist, so that
     * call must come before the SAVE service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.action.SAVE",
                null,
                this,
                Radio155873_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", playlistFileName);
        Radio155873_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Hands the given playlist to the audio service, carrying over its current track and state. */
    private void syncWithService(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
        {
            return;
        }
        Playlist current = audioService.getPlaylist();
        if (current != null)
        {
            Playlist.prepare();
            // If the service already holds the playlist this activity had, the index search is
            // skipped and only the player state is copied.
            if (!current.isEqualTo((Object) playlist))
            {
                if (!current.matches(newPlaylist))
                {
                    return;
                }
                int index = current.currentIndex();
                // The service list's current index is kept when its item is the service's current
                // item; otherwise the item is looked up in the new list by item and then by URL.
                // Example: service item X at index 3 and X at index 5 of the reordered new list
                // gives 5.
                if (index == -1 || !AudioItem.areSame(current.itemAt(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                        {
                            index = newPlaylist.indexOf(currentItem.url);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                // An index of -1 or one beyond the new list leaves its current index unchanged.
                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playerState = audioService.playbackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Uses matches rather than reference equality, so a reloaded copy of the same playlist still
     * counts as this playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service holds this playlist; the title is written only when
     * trackTitleView was cleared, and a position of -1 shows as 0:00.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormat.format(pos) : "0:00");
                // Schedule the next time update.
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing pending callbacks first keeps at most one progress update queued,
                    // even when this runs several times in a row.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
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
     * Reschedules itself every 1000 ms only while the service is playing, so updates stop by
     * themselves after a pause or stop; it posts on the seek bar when there is one, otherwise on
     * the time view.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Update the current play time, and reschedule next update.
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // Request the next progress update in one second.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormat.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                // Request the next progress update in one second.
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Example: title Song, artist Band, album Live, no year and URL x gives "Song (Band, Live) x",
     * wrapped in listening_to; without a title the URL is used alone, and with neither the wrapped
     * text is empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.url;
                }
                text = title;
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenActionReady and
     * onCreateOptionsMenu calls this method again once refreshItem exists.
     */
    private void updateRefreshItem()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenActionReady = false;
        }
        else
        {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a later onCreateOptionsMenu does not bring the spinner
     * back.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        startProgressWhenActionReady = false;
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so events from another
     * list never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action))
            {
                String stringValue = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlaybackState
                // constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stringValue);
                switch (state)
                {
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        if (blinkController != null && timeCurrentView != null)
                        {
                            blinkController.stop();
                            // Make sure not hidden.
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkController != null && timeCurrentView != null)
                        {
                            blinkController.stop();
                            // Make sure it's not hidden.
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // After a normal stop the title is cleared, but a no_track message is left
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Normal stop.
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayButtons(true);
                        if (blinkController != null && timeCurrentView != null)
                        {
                            blinkController.stop();
                            // Make sure it's not hidden.
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Paused keeps the last time text and makes it blink; the next Playing,
                    // Stopped or Preparing broadcast stops the blinking.
                    case Paused:
                    {
                        updatePlayButtons(false);
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;
                    }
                }
                // The list is redrawn after every state change so each row can show its new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is moved only when it has been looked up; the time text is updated
                // either way.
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
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track; a text that arrives while the service is
                // stopped is blanked unless the title already shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.playbackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Normal stop.
                            nowPlayingText = "";
                        }
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's answers to LOAD, EXPAND and SAVE requests and installs any
     * new playlist into the activity, the adapter and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playCurrent is worked out before the playlist field is replaced, so it compares
                // the service against the playlist that was shown until now.
                boolean playCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The stored repeat and shuffle modes override whatever the loaded file held;
                // valueOf throws if the stored repeat name is not a RepeatMode constant.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode order = getPlayOrderPreference();
                Playlist plist = Radio155873_PlaylistManager.getCurrentPlaylist();
                if (plist != null)
                {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    syncWithService(playlist);

                    updateAdapter();

                    // Save the playlist right away, because it was just loaded.
                    savePlaylist();

                    // If this playlist is currently playing, update the audio service with
                    //  current playlist copy.
                    if (playCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    // If this playlist is paused in the service, then start blinking.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.playbackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkController != null)
                            {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist, so expand the current one.
                refreshPlaylist();
            }
            else if ("net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same install steps as PLAYLIST_LOADED, but no save is started here because the
                // expand request already asked the manager to save after expanding.
                boolean playCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode order = getPlayOrderPreference();
                Playlist plist = Radio155873_PlaylistManager.getCurrentPlaylist();
                if (plist != null)
                {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    syncWithService(playlist);

                    updateAdapter();

                    // If this playlist is currently playing, update the audio service with
                    //  current playlist copy.
                    if (playCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist came back, so a failed expansion
                // cannot leave it running.
                hideRefreshItem();
            }
            else if ("net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stringValue = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
                if (stringValue != null)
                {
                    // valueOf throws for a status string that is not a PlaylistStatus constant; of
                    // the three handled statuses only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio155873_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared featureChecker for the "material" key.
        return featureChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Last text given to setTrackTitle; it is saved across recreation and checked against no_track
     * when playback stops.
     */
    private String statusText;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private View trackInfoView;
    /**
     * Scroll offset of the description area, saved while the info dialog is showing and restored
     * when it is prepared again.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info lookup is running or about to start; it is saved in the bundle so a lookup
     * cut short by recreation restarts in onPrepareDialog.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;

    /**
     * True while the info dialog should be showing; the OK button and cancelling clear it, and
     * onPrepareDialog leaves the dialog unfilled when it is false.
     */
    boolean showingTrackInfo;

    /** Stream address compared against before fetching stream info again. */
    volatile String lastBadHtml;

    /** Ends the lookup: the track info helpers call this before they fill the fields. */
    void clearTrackInfoState()
    {
        currentTask = null;
        pendingItem = null;
    }

    /** New content: the dialog opens at its top. */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /** The info dialog is filled by onPrepareDialog, so nothing needs preparing here. */
    void prepareTrackInfoDialog()
    {
    }

    /**
     * May be called from a task listener outside the main thread, so the pending state is cleared
     * at once and all view and dialog work is posted to handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result)
    {
        currentTask = null;
        pendingItem = null;

        if (handler == null)
        {
            return;
        }

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // removeDialog, rather than dismissing, discards the managed progress dialog, so
                // the next lookup builds a new one through onCreateDialog.
                removeDialog(DIALOG_GET_TRACK_INFO);

                // A null result, or the object TrackMetadata.empty() returns, leaves only the item
                // title and an empty stream section, which onPrepareDialog then hides.
                if (result != null && result != TrackMetadata.empty())
                {
                    String cr = System.getProperty("line.separator");

                    if (result.getSongTitle().length() > 0)
                    {
                        // A non-empty song title is placed below the item title after one blank
                        // line.
                        trackInfoTitle = item.title + cr + cr + result.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // The status line reads online when streamStatus is non-zero; listener counts,
                    // peak, maximum and bitrate follow on their own lines.
                    String online = getString(result.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                    String info = online + cr;
                    info += getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners) + cr;
                    info += getString(R.string.metadata_peak_listeners, result.peakListeners) + cr;
                    info += getString(R.string.metadata_max_listeners, result.maxListeners) + cr;
                    info += getString(R.string.metadata_bitrate, result.bitrate);

                    trackInfoShoutcast = info;
                }
                else
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are set empty here, so those sections are always hidden
                // in the dialog this method opens.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                differsFromLastBad(item.url);
            }
        });
    }

    /**
     * A null address never differs, so a live item without a URL does not start a stream query.
     */
    private boolean differsFromLastBad(String address)
    {
        return (address != null && !address.equals(lastBadHtml));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_NAME = "net.mivorio.dev260045.app551366.AudioActivity";

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling only does something while a task is running: the task is cancelled
                // with interruption and the dialog removed so a later request recreates it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (currentTask != null)
                        {
                            // Cancel the outstanding query, forget current item.
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can find its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        // Clearing the flag stops onPrepareDialog from refilling the dialog and
                        // keeps it from being restored after recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Managed dialogs run this on every show, including the re-show after recreation, which is how
     * a restored pendingItem restarts its lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_GET_TRACK_INFO:
            {
                final AudioItem item = pendingItem;
                // Without a pending item there is nothing to look up, so the progress dialog is
                // removed on a later pass of the handler rather than inside this callback.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                // Live streams query StreamInfoTask only when the URL differs from lastBadHtml;
                // otherwise the dialog is filled at once with an empty result.
                if (item.streamInfo.isLive())
                {
                    // Streaming station; only query again for a different address.
                    if (differsFromLastBad(item.url))
                    {
                        pendingItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackMetadata result)
                            {
                                showTrackInfo(item, result);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
                        task.execute(item.url);
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                    break;
                }

                // Local playback, maybe from an asset.
                pendingItem = item;

                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(TrackMetadata result)
                    {
                        showTrackInfo(item, result);
                    }
                };

                // Assets are opened under the playlist folder when there is one: folder radio with
                // URL a.mp3 opens radio/a.mp3.
                if (item.isAsset())
                {
                    AssetInfoTask localTask = new AssetInfoTask(listener);
                    currentTask = localTask;
                    try
                    {
                        String path = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                        {
                            path = folder + "/" + path;
                        }
                        localTask.execute(getAssets().openFd(path));
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Error with local asset.
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                    break;
                }

                // Any other item is fetched by URL through MetadataFetchTask.
                MetadataFetchTask task = new MetadataFetchTask(listener);
                currentTask = task;
                task.execute(item.url);
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                // Returns early when the dialog is not meant to be showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or missing title shows the track_has_no_title string instead.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text are shown or hidden together, depending on
                // whether its text is non-empty; artist, album, year, stream info and description
                // all follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistRule != null)
                    {
                        artistRule.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistRule != null)
                    {
                        artistRule.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumRule = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumRule != null)
                    {
                        albumRule.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumRule != null)
                    {
                        albumRule.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearRule = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearRule != null)
                    {
                        yearRule.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearRule != null)
                    {
                        yearRule.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRule != null)
                    {
                        shoutcastRule.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastRule != null)
                    {
                        shoutcastRule.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRule != null)
                    {
                        descriptionRule.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionRule != null)
                    {
                        descriptionRule.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Menu group ids: onCreateItemContextMenu adds items with them and onContextItemSelected
     * switches on them, so the values must stay distinct.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_SHARE_TRACK = 4;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;

    private static final int GROUP_CACHE_NEW = 11;
    private static final int GROUP_CACHE_SAVE = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_CACHE_PLAY_NOW = 14;
    private static final int GROUP_CACHE_PLAY_LATER = 15;
    private static final int GROUP_CACHE_PAUSE = 16;
    private static final int GROUP_CACHE_STOP = 17;
    private static final int GROUP_CACHE_RESET = 18;
    private static final int GROUP_CACHE_REMOVE = 19;

    /** Handler for posting dialog updates. */
    private final Handler handler = new Handler();

    /** Last display rotation. */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none, and it is consumed by whichever of onServiceConnected or updateAdapter first has
     * both playlist and service.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio155873_activity_title);

        // Inflate the radio controls into the music controls stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // With no inflated id set, the inflated root keeps the id given in its own layout; if
        // inflation returns null, the stub is hidden.
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is dereferenced without a null check here and in several handlers, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appStyle == -1)
        {
            appStyle = AppInfo.getAppNameResId(this);
        }

        boolean confirmed = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // confirmed records that a track info lookup was still pending when the activity was
            // recreated.
            confirmed = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist, and the spinner is shown if it is expanding.
        if (Radio155873_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                // Only if we're not restoring.
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio155873_track_types, R.array.Radio155873_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Radio155873_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }
        else
        {
            // Build playlist from array.
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio155873_track_types, R.array.Radio155873_track_files);
            if (playlistIsExpandable)
            {
                long maxAge = 0L;
                needRefreshAction = true;
                // The maximum age is one day (86,400,000 ms) in the normal case and 0 while the
                // track info dialog is showing or a lookup was pending.
                if (!showingTrackInfo && !confirmed)
                {
                    // While the track info dialog is involved, load regardless of age.
                    maxAge = 24*60*60*1000L;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio155873/radio_playlist_551366_260045_155873";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio155873_track_files,
                        R.array.Radio155873_track_titles,
                        R.array.Radio155873_track_descriptions, R.array.Radio155873_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayOrderPreference();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // A non-expandable playlist is built at once from the resource arrays; the service
                // is not bound yet at this point, so any auto play waits for onServiceConnected.
                playlist = resourceBuilder.build();

                updateAdapter();
            }
        }

        // Hardware volume keys now adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Remember this orientation.
            displayRotation = display.getRotation();
        }

        // -1 takes the toolbar colours from the theme until a swatch colour arrives in
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding, so no
        // second write starts on top of one already running.
        if (playlistIsExpandable && !Radio155873_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when connected leaves serviceBinding set for a bind that is still in
        // flight.
        if (serviceConnected)
        {
            unbindService(playbackConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // Receivers are unregistered and set to null so onStart registers fresh ones; broadcasts
        // sent while stopped are not received.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking and progress updates stop and the time is left visible, so no runnables keep
        // firing on a hidden screen.
        if (blinkController != null && timeCurrentView != null)
        {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Cached views are dropped so they are looked up again; a null trackTitleView also makes
        // the next updateNowPlayingUi write the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy()
    {
        // If there is a pending track info task, cancel it.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return, the manager status decides what happens: EXPANDED starts another expansion,
        // SAVED reloads with a one-day maximum age, and any other status changes nothing.
        if (playlistIsExpandable)
        {
            /* Refresh ad(s). */
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio155873_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(24*60*60*1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
        // type 3 are carried in the binding intent.
        if (!serviceConnected && !serviceBinding)
        {
            serviceBinding = true;
            Intent binderIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            binderIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
            bindService(binderIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null, which onStop restores, so no
        // receiver is registered twice.
        if (audioReceiver == null)
        {
            // Create a local receiver for the audio service events.
            IntentFilter ifilter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
            ifilter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifilter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
            ifilter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
            ifilter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, ifilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Create a local receiver for the set-ringtone service events.
            IntentFilter ifilter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
            ifilter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ifilter);
            }
        }

        if (playlistReceiver == null)
        {
            // Create a local receiver for the playlist manager local events.
            IntentFilter ifilter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ifilter.addAction("net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ifilter.addAction("net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifilter.addAction("net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ifilter.addAction("net.mivorio.dev260045.app551366.Radio155873.PlaylistManager.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, ifilter);
            }
        }

        // Brings the controls up to date at once when the service is already connected; otherwise
        // onServiceConnected does it.
        updateNowPlayingUi();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position, player state and current track on every pause, so
        // updateAdapter can restore the position later.
        savePreferences();
        retaining = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Called with the results of the storage permission request
     * made in {@link #requestStoragePermission}.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
            {
                // The track index comes from pendingTrackIndex, since the callback does not carry
                // it; a denied permission starts nothing, and the pending fields are cleared in
                // every case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called when the user returns from the write settings screen
     * opened in {@link #requestWriteSettingsPermission}.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            // Request code 50 is the one used when opening the write-settings screen; the result
            // code is ignored and the permission is checked again, since that screen does not
            // report the user's choice.
            case 50:
                if (canWriteSettings())
                {
                    // After write access is granted, the chain continues with the storage
                    // permission for the same pending request.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // Inflate the main options specific to this type of activity
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured only when refresh is wanted, and a spinner deferred by
        // updateRefreshItem is applied now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                updateRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The list position is saved before the playlist is replaced by the expansion.
                savePreferences();
                refreshPlaylist();
                String eventName = getEventName();
                String category = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share:
            {
                // Share what is currently playing.
                String text = "";
                // The share text prefers the service's current track: its title, unless it is the
                // no_track string, followed by its URL; otherwise the playlist's current item is
                // used, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += item2.url;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                {
                    AudioItem track = playlist.getCurrentItem();
                    text = buildNowPlayingText(track);
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appStyle));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                setPlayOrder(order, null);
                // The shuffle items leave handled false, so the superclass also receives the
                // selection after the mode is set.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayOrder(order, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keys match those read in onCreate; a pending lookup item is saved only when one exists,
        // so the restored value is null otherwise.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv =  trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

}
