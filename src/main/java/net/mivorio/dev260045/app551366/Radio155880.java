/*
 * Shows a fixed audio playlist in a RecyclerView and controls playback through a bound
 * AudioService, sending it start-service intents and updating the screen from its local
 * broadcasts. The playlist is either built directly from four string-array resources or, when it
 * is expandable, loaded and expanded by the PlaylistManager service, which reports back through
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters them; most methods share state through the playlist,
 * audioService and serviceBound fields. Setting a track as a sound runs as a chain: the
 * write-settings check, then the storage permission, then SetRingtoneService, with
 * pendingPermissionType and pendingPermissionTarget carrying the request across dialogs and
 * callbacks. Track info uses two dialogs: progress dialog 3 starts an async lookup, and its result
 * fills fields that dialog 2 displays.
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
 * Implements the button click listener and the adapter's item-click and context-menu callbacks, so
 * the adapter passes taps and long-presses back to onItemClick and onCreateItemContextMenu with
 * the row position.
 */
public class Radio155880 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * in onSaveInstanceState, and compared with the no_track string so that a Stopped state clears
     * only a real title.
     */
    private String statusText;
    /**
     * Set only from onToolbarSwatchReady when a swatch colour is supplied, and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;

    private boolean cacheBound;
    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy; nearly every playback
     * path null-checks it before use.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection connects; the context-menu cache actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a background cache pass started for this screen does not
     * outlive its visible period.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * True when the playlist comes through the PlaylistManager instead of being built in place.
     * Computed in onCreate, kept across recreation, and used to gate saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * onCreate resets it, so only code that later sets it can trigger this.
     */
    private boolean autoPlayPending;

    /**
     * Dropped when the cache service disconnects.
     */
    private ArtworkLoader nowPlayingHelper;
    /**
     * The list shown by the adapter. It can be replaced by the service's own instance on
     * connection, or by a freshly loaded or expanded list in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    // UI references
    private TextView titleView;
    /**
     * Looked up lazily only in the Stopped branch of AudioServiceReceiver; progressUpdater and the
     * POSITION_CHANGED branch update just the elapsed-time text while it is null.
     */
    private SeekBar progressBar;
    private TextView elapsedTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Starts at -1 and is filled once in onCreate from AppInfo; it names the app in the fallback
     * share text when no track text is available.
     */
    int defaultNameRes = -1;
    /**
     * Set when the activity hands over a retained instance for a configuration change, and reset
     * in onPause.
     */
    private boolean configChanging;

    /**
     * The refresh action item, or null while the menu does not exist or the refresh action is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu item existed, so onCreateOptionsMenu
     * can show it once the menu is built; it is also saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only for expandable
     * playlists.
     */
    private boolean refreshNeeded;

    /**
     * Together with pendingPermissionTarget, describes a sound request waiting on a permission:
     * the type is 1, 2 or 3 for ringtone, notification or alarm, the target is the playlist
     * position, and -1 in both means nothing pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTarget = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyThemeColor, which onCreate calls before the screen is
     * shown.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * The trackInfo fields hold what dialog 2 displays. showTrackInfo writes them, onPrepareDialog
     * reads them, and onSaveInstanceState and onCreate carry them across recreation so the dialog
     * can be refilled.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is running. It is set before dialog 3 is shown, cleared when the
     * lookup ends or is cancelled, and saved as GettingTrackInfo so a recreated screen knows a
     * lookup was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task; cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream URL whose last lookup returned no metadata; a later request for the same URL
     * skips the network and shows empty info. Volatile because the task listener writes it.
     */
    volatile String lastFailedUrl;

    /**
     * serviceBound turns true on connection; serviceBindRequested turns true as soon as
     * bindService is called, so onStart and playTrack do not bind twice while a connection is
     * pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags choose which entries onCreateItemContextMenu adds and are checked again in
     * onContextItemSelected; with these values only the share entry is offered among the sound and
     * share actions.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Flipped by each blinkTimer tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity; task callbacks post dialog work through
     * it so the dialogs change after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Read once in onCreate from the default display.
     */
    private int initialRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when none. It is consumed once, by
     * updateTrackList or by playbackConnection, whichever has both playlist and service first, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Static, so both values are shared by every instance of this activity; parentChecker backs
     * isParentReachable.
     */
    private static boolean ready = true;
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Second stage of setting a sound, reached once system settings are writable. It stores the
     * request, and if storage permission is missing either explains and asks, or asks directly
     * with requestType as the request code so onRequestPermissionsResult can map it back. With the
     * permission already granted it calls setAsSound at once; for example requestType 2 and id 5
     * lead to setAsSound(5, TYPE_NOTIFICATION).
     */
    private void setPermissionRequest(final int requestType, final int id)
    {
        pendingPermissionType = requestType;
        pendingPermissionTarget = id;

        if (ContextCompat.checkSelfPermission(Radio155880.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the request is made only after the user
            // accepts the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio155880.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show a dialog explaining to the user what we need
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // Uses the stored field as the request code; it equals
                                    // requestType, since it was set at the top of this method.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request user authorization
                                        ActivityCompat.requestPermissions(Radio155880.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    // Declining, or any other button, drops the pending request so
                                    // a later grant result does not act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTarget = -1;
                                        break;
                                }
                            }},
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionTarget = -1;
                        }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio155880.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);

                // requestType is a unique int for the permission request
                // this method's result is handled in the callback method.
            }
        }
        else
        {
            // We already have the permission
            switch (requestType)
            {
                // Maps the request type to the RingtoneManager constant; any other type does
                // nothing here but still clears the pending request below.
                case 1:
                    setAsSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The sound request has been handed on, so nothing remains pending.
            pendingPermissionType = -1;
            pendingPermissionTarget = -1;
        }
    }

    /**
     * Asks the PlaylistManager to load the saved playlist file if it is no older than maxAge
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * Callers pass 0 to force a fresh result or 86400000, which is 24 hours.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.action.LOAD", null,
                this, Radio155880_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME",
                "Radio155880" + "_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds share text for an item. With a title, any of artist, album and year follow in
     * brackets, joined by commas; for example title Song, artist A and year 1999 with no album
     * give Song (A, 1999). A linked item then gets a space and its URL. Without a title the URL is
     * used alone, and the result is always wrapped in the listening_to string, even when empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            String title = item.title;
            boolean haveTitle = title != null && title.length() > 0;
            if (haveTitle)
            {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear)
                {
                    nowPlaying += " (";

                    if (haveArtist)
                    {
                        nowPlaying += artist;

                        if (haveAlbum)
                            nowPlaying += ", " + album;

                        if (haveYear)
                            nowPlaying += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        nowPlaying += album;

                        if (haveYear)
                            nowPlaying += ", " + year;
                    }
                    else if (haveYear)
                        nowPlaying += year;

                    nowPlaying += ")";
                }

                // The link is appended only in the titled case; an untitled item already shows its
                // URL as the whole text.
                if (item.hasLink())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.url;
                }
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                    nowPlaying = item.url;
            }
        }

        return getString(R.string.listening_to,nowPlaying);
    }

    /**
     * Caches the view on first use and does nothing if the layout has no time_current view.
     */
    private void setElapsedText(String text)
    {
        if (elapsedTimeView == null)
            elapsedTimeView = (TextView) findViewById(R.id.time_current);
        if (elapsedTimeView != null)
            elapsedTimeView.setText(text);
    }

    /**
     * statusText is updated before the view lookup, so saved state and the Stopped checks see the
     * newest text even without a title view.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Shows exactly one of play and pause. The flag is forced false when the service holds a
     * different playlist, so playback started elsewhere, such as from the notification, leaves
     * this screen offering play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Support playing from notification
        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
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
     * False for a null URL or one equal to lastFailedUrl; dialog 3 uses it to skip a stream lookup
     * that already failed.
     */
    private boolean isNotLastFailedUrl(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Copies the field first so the null check and the call use the same reference. True only with
     * a bound cache service, a non-empty name and an existing file at the service's local path;
     * CacheSyncTask passes a cache item's file name here.
     */
    private boolean isLoadedOrCached(String url)
    {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null &&
                url != null && url.length() > 0 &&
                new File(cacheService.getLocalPath(url)).exists();
    }

    /**
     * First stage of setting a sound: if system settings are already writable, which
     * canWriteSettings reports for every release before API 23, go straight to the storage stage;
     * otherwise ask the user to grant write-settings access.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position)
    {
        // Determine whether or not we already have the ability to change the settings
        if (canWriteSettings())
        {
            setPermissionRequest(ringtoneType, position);
            return;
        }

        // Otherwise run through the Settings screen to get the Manage Write Settings permission
        requestWriteSettingsPermission(ringtoneType, position);
    }

    /**
     * Stores the request, then on OK opens the system write-settings screen for this package with
     * request code 50, which onActivityResult uses to resume the chain. Cancel or back clears the
     * stored request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionTarget = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                                break;
                        }
                    }},
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionTarget = -1;
                }
                });
    }

    /**
     * Ignores null or empty messages. The toast is created once with empty text and then
     * retargeted with setText on each call.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the order to this screen's playlist and to the service's current list, which may be
     * a different object, then stores its name under PLAYLIST_MODE so getPlaybackOrder and the
     * playlist receivers can restore it on a newly loaded list.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = order;

        Playlist current = (audioService != null)
                ? audioService.getCurrentPlaylist()
                : null;

        if (current != null)
            current.shuffleMode = order;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes before returning, so a getPlaybackOrder call right after this sees
                // the new value.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode through the service and on this screen's list, then stores it under
     * REPEAT_MODE, the key getSavedRepeatMode reads when a loaded list replaces the current one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * A colour of -1 takes the text colour of the toolbar theme attribute, keeping the previous
     * theme colour if that attribute is missing; any other value is used as given. The accent
     * becomes the theme's tint of that colour, or the colour itself without the attribute. The
     * play, pause and stop icons are tinted with SRC_IN, and the title and elapsed texts are
     * recoloured.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        }
        else
        {
            themeColor = color;
        }
        accentColor = themeColor;

        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeRes), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Passes the same listener for both buttons, so the listener must switch on which; the cancel
     * listener covers back and outside taps, which call no button listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream and, for a ringtone, that the device has telephony.
     * Each failed check shows a long toast and stops. The item, folder and type then go to
     * SetRingtoneService, which does the download and setting.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        // If we are unable to access the external media store, then ringtones can't be set
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null)
            {
                // Live streams can't be set as sounds
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Check if the device supports telephone calls
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Use a service to download as necessary and set the ringtone
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                // The result comes back as a RINGTONE_SET or ERROR local broadcast to
                // SetRingtoneReceiver.
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts in setAsSound; any other type
     * throws IllegalArgumentException, and the callers pass only the three mapped types.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int nameRes;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameRes);
    }

    /**
     * Marks the position current on this screen's list, takes the item from the adapter, and only
     * when both the item and the service exist hands the playlist to the service and sends its
     * play action with the track index. startService keeps playback running independently of the
     * binding; the method then binds if not yet bound, or refreshes the controls.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // recyclerView is set in onCreate and is used here without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? (AudioItem) adapter.getItem(position)
                : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio155880.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi rewrite the title from the
            // service on its next run.
            titleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds an empty base playlist with the same path, id and playback order as onCreate,
     * publishes it through the manager's static setCurrentPlaylist, then asks the manager to
     * expand it from the four resource arrays and save the result. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio155880_PlaylistManager.class);

        // Create a basic playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path        = "Radio155880" + "/" + "radio_playlist_551366_260045_155880";
        expander.source      = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode  = Playlist.RepeatMode.OFF;
        expander.id          = this.getClass().getName();

        Playlist baseList = expander.build();

        // Published before startService so the base list is in place when the EXPAND request runs.
        Radio155880_PlaylistManager.setCurrentPlaylist(baseList);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio155880_track_files);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio155880_track_titles);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio155880_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio155880_track_types);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME",
                "Radio155880" + "_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
     * listIndex saved by savePlaybackState. A pending auto-play is honoured only if the service is
     * stopped, or paused on another playlist; for example AutoPlayTrack 4 with the service paused
     * on this same list plays nothing, yet autoPlayTrack is still reset to -1.
     */
    private void updateTrackList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio155880));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is private to this activity, separate from the shared audio preferences
        // that hold the playback modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());
                boolean notPlaying = audioService.isStopped() ||
                                        (audioService.isPaused() && !samePlaylist);
                if (notPlaying)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());
                boolean notPlaying = audioService.isStopped() ||
                                        (audioService.isPaused() && !samePlaylist);
                if (notPlaying)
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE; the file name is fixed, so every screen that opens this
     * file reads the same settings.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException on a name
     * that is not a RepeatMode constant; setRepeatMode writes only constant names.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        String name = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Uses the stored order first, then this screen's list, then the service's mode, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        SharedPreferences prefs = getAudioPreferences();
        String name = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode order = (name != null) ? Playlist.ShuffleMode.valueOf(name) : null;

        if (order == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Saves the first fully visible row, falling back to 0 when none is fully visible, such as an
     * empty list or a row taller than the screen, together with the list's player state and
     * current index. Called from onPause and before a manual refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's current playlist is the same as this screen's by Playlist.isSameAs,
     * whatever the playback state; AudioServiceReceiver and the prev and next buttons use it to
     * tell whether the service is working on this list.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getCurrentPlaylist());
    }

    // Toggles the elapsed time view to make it blink while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (elapsedTimeView != null)
            {
                if (titleBlinkVisible)
                    elapsedTimeView.setVisibility(View.VISIBLE);
                else
                    elapsedTimeView.setVisibility(View.INVISIBLE);
                // The flag flips after each tick, so successive ticks alternate visible and
                // invisible; onStop and the non-paused states stop the timer and force the view
                // visible.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Shows the service position and reposts itself every 1000 ms while the service plays. A
     * position of -1 shows 0:00. refreshPlaybackUi removes pending posts before starting a new
     * chain, and onStop removes them, so only one chain runs at a time.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setElapsedText(TimeFormat.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setElapsedText("0:00");
                    }

                    // If we're playing, schedule the next update
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setElapsedText(TimeFormat.format(position));
                    }
                    else
                    {
                        setElapsedText("0:00");
                    }

                    // If we're playing, schedule the next update
                    if (audioService.isPlaying())
                        elapsedTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the cache service through ServiceBinder, selects the shared cache file, then loads
     * this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio155880" + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Losing the cache service also drops nowPlayingHelper; audioCacheService itself stays
            // referenced.
            cacheBound = false;
            nowPlayingHelper = null;
        }
    };

    /**
     * On connection, stores the service, refreshes the controls and restarts blinking if it is
     * paused on this list. It then reconciles playlists: a service with no list or an empty one
     * gets this screen's list; a service holding the same list has its instance adopted here so
     * both share one current position; a different non-empty list is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Restart blinking if the service is paused
            if (audioService != null && isPlaylistPlaying() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                // Unlike updateTrackList, the auto-play below plays without checking whether the
                // service is already busy.
                Playlist current = audioService.getCurrentPlaylist();

                if (current == null || current.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(current))
                {
                    // Use this list so we share the saved position
                    playlist = current;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(current);
                }

                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService stays referenced until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Puts share on the action bar with its own icon when showShareAction is set, and keeps
     * refresh only when refreshNeeded. A spinner asked for before the menu existed is shown now
     * that refreshMenuItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem((R.id.share));

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem((R.id.refresh));
        }

        // Hands the inflater and menu to the base class overload with false as its last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Asks the static ParentChecker whether the parent is reachable, passing material as its
     * argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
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

    /**
     * Menu items set handled when they are consumed here; anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position and player state before the playlist is rebuilt from its
            // resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                                           null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // While the service is active, uses its title unless it is empty or equals the
            // no_track string, wrapped in listening_to, then appends the current item's URL if it
            // has a link. Otherwise the text comes from the playlist's current item, and finally
            // from the app name. The text goes out as a plain-text ACTION_SEND.
            case R.id.share:
            {
                String text = "";

                if (audioService != null && audioService.isActive())
                {
                    // Get title for basic listening status
                    text = audioService.getTitle();
                    boolean haveText = text != null && text.length() > 0;
                    boolean invalidText = haveText &&
                            text.equals(getString(R.string.no_track));
                    if (!haveText || invalidText)
                        text = "";
                    else
                        text = getString(R.string.listening_to, text);

                    // Now include URL if there is one
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.url;
                    }
                }
                // If nothing is playing, create a message from the playlist
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = buildNowPlayingText(playlist.getCurrent());

                // If the text is still not available, create a message using the app name
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameRes));

                // Initiate sharing
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the spinner and the pending flag, so a later menu build does not bring the spinner
     * back.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        refreshInProgress = false;
    }

    /**
     * With the refresh item present, replaces its view with a ProgressBar spinner; without it,
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Acts only when the service holds this playlist. The title is taken from the service only
     * while titleView is null, which playTrack and onStop arrange. The progress chain is removed
     * before being reposted so two chains never stack.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.isActive())
            {
                if (titleView == null)
                    setTrackTitle(audioService.getTitle());

                int position = audioService.getPosition();
                if (position != -1)
                    setElapsedText(TimeFormat.format(position));
                else
                    setElapsedText("0:00");

                if (audioService.isPlaying() && elapsedTimeView != null)
                {
                    elapsedTimeView.removeCallbacks(progressUpdater);
                    elapsedTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setElapsedText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A colour of -1 means no swatch, leaving the controls bar as it was; the accent goes to
     * applyThemeColor, where -1 selects the theme-derived colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(accentColor);
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                // If access was granted and a request is stored, the chain continues to the
                // storage stage; otherwise the stored request is dropped.
                boolean canWrite = canWriteSettings();
                if (canWrite)
                {
                    if (pendingPermissionType != -1 &&
                        pendingPermissionTarget != -1)
                    {
                        setPermissionRequest(pendingPermissionType, pendingPermissionTarget);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTarget = -1;
                }
            }
            // break; - Don't break so we process other actions if needed
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Treats a missing TelephonyManager as having telephony; only a phone type of NONE reports
     * false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager service = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases grant write access at install,
     * so this reports true for them.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = (Build.VERSION.SDK_INT >= 23)
                ? Settings.System.canWrite(this)
                : true;
        return canWrite;
    }

    /**
     * Each entry uses the row position as its item id so onContextItemSelected can find the track
     * again; the group id picks the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as the -1 a recycler row reports when it has no position, are
     * ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        // Tapping selects the track and starts playing it
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lowercases Radio and appends _event, giving radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The item id carries the row position set in onCreateItemContextMenu, and the group id
     * selects the action. An id of -1 or an unknown group goes to the superclass; every handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Groups 1 to 3 reuse their number as the request type, so the permission callbacks
            // map them back to ringtone, notification and alarm.
            case 1:
                if (showRingtoneMenu)
                    setRingtoneWithPermission(1, id);
                break;

            case 2:
                if (showNotificationMenu)
                    setRingtoneWithPermission(2, id);
                break;

            case 3:
                if (showAlarmMenu)
                    setRingtoneWithPermission(3, id);
                break;

            case 4:
                // Either a toast or a share intent results, never both; the text comes from
                // buildNowPlayingText for the chosen row, not the current track.
                if (showShareMenu)
                {
                    Intent intent = null;

                    int errorResId = 0;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameRes));

                            // Initiate sharing
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            errorResId = R.string.error_could_not_get_selected_item;
                    }
                    else
                        errorResId = R.string.error_no_playlist;

                    if (errorResId != 0)
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Deletes the cached copy directly when the cache service is bound, and otherwise
            // sends it a DELETE intent with the URL.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCached(audioItem.url);
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the actual
            // lookup.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Downloads only cacheable items that are not live streams, directly when bound or
            // with a DOWNLOAD intent that does not auto-play.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.url);
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.url);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Download then play: builds a PLAY intent for AudioService with the track index,
            // player type, playlist id, manager prefix and title, plus a pending intent that
            // reloads the saved playlist file first. The PLAY intent is wrapped in a PendingIntent
            // that the cache service fires once the download completes.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent here takes its own request code from
                        // RequestCodes.next, keeping the reload and play intents apart.
                        int requestCode = RequestCodes.next();

                        // Build the operation that should be performed once the audioItem is downloaded
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent startIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null,
                                this, AudioService.class);
                        startIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", id);
                        startIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            startIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", playlist.id);
                        startIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio155880_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            startIntent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", title);

                        // Have the playlist reloaded before playing
                        Intent restoreIntent = Radio155880_PlaylistManager.createLoadIntent(this,
                                "Radio155880" + "_playlist.json");
                        PendingIntent restorePendingIntent = PendingIntent.getService(
                                this, RequestCodes.next(), restoreIntent, 0);
                        startIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT",
                                restorePendingIntent);
                        PendingIntent startPendingIntent = PendingIntent.getService(
                                this, requestCode, startIntent, 0);
                        if (startPendingIntent != null)
                        {
                            // When bound, the download is queued on the service with the pending
                            // play intent; otherwise the same request goes as an AUTOPLAY DOWNLOAD
                            // intent.
                            if (audioCacheService != null)
                            {
                                // Start the download immediately
                                audioCacheService.enqueueDownload(audioItem.url,
                                        false, true, startPendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.url);
                                intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", startPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            // Returns early after the toast, skipping the shared return at the end
                            // of the switch.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getCurrentPlaylist()) &&
                        playlist.isCurrent(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getCurrentPlaylist()) &&
                        playlist.isCurrent(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Cancelling needs a bound cache service; without one the request is dropped.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // If the chosen row is the track playing, playback stops before its cache size is
            // reset to 0; otherwise only the size is reset, and only when the cache service is
            // bound. Any change redraws the whole list.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean forceUpdate = false;
                    boolean isPlaying = playlist.isSameAs(audioService.getCurrentPlaylist()) &&
                            playlist.isCurrent((id));
                    if (isPlaying)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setCacheSize(playlist.getUrl(id), 0);
                        }
                        forceUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setCacheSize(playlist.getUrl(id), 0);
                        forceUpdate = true;
                    }
                    if (forceUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Marks that a configuration change is in progress before the base class returns the retained
     * object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running lookup and drops the pending item before releasing the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Publishes the current playlist through the manager's static setter, then asks it to save to
     * this screen's JSON file; the PLAYLIST_SAVED broadcast is received but changes nothing here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.action.SAVE", null,
                this, Radio155880_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME",
                "Radio155880" + "_playlist.json");
        Radio155880_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Keeps the loaded playlist in step with the playlist the service is playing
    private void restoreServicePlaylistState(Playlist loadedList)
    {
        // Compares the service's list with the playlist field, which the receivers point at
        // loadedList before calling. If the lists are not equal but are the same playlist, the
        // loaded list's index is realigned to the service's current item, found by item and then
        // by URL. A service holding an unrelated list returns early untouched; otherwise the
        // player state is copied and the loaded list is handed to the service.
        if (audioService != null && loadedList != null)
        {
            Playlist current = audioService.getCurrentPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                if (!current.isEqualTo((Object) playlist))
                {
                    if (!current.isSameAs(loadedList))
                        return;

                    int index = current.getCurrentIndex();
                    // Realigns when the service's list has no current index or its current entry
                    // is not the item being played; for example index 3 holding a different track
                    // than the service plays, found at 5 in the loaded list, sets index 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = loadedList.indexOf(currentItem);
                            if (index == -1)
                                index = loadedList.indexOfUrl(currentItem.url);
                        }
                        else
                            index = -1;
                    }
                    if (loadedList.isValidIndex(index))
                        loadedList.setCurrentIndex(index);
                }
                loadedList.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Stores the lookup item, last failed URL, dialog fields and refresh flags so onCreate can
     * restore them; the dialog's scroll offset is read only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Inflates the controls stub, wires the buttons and list, restores saved fields and reads the
     * auto-play extra, then obtains the playlist. If the manager is idle, an expandable playlist
     * is requested from it and a fixed one is built from resources and shown at once; if the
     * manager is busy, its result arrives as a broadcast once onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Remember the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio155880_activity_title);

        // The controls are a ViewStub whose layout is chosen here; a missing stub leaves the
        // screen without controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
            // stub's.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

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

        // The audio_main layout must contain the recycler; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));

        // Save the resource id for the default name
        if (defaultNameRes == -1)
            defaultNameRes = AppInfo.getAppNameResId(this);

        // If we have a saved instance, pick up "to do" actions left from the earlier instance
        boolean gettingTrackInfo = false;
        // A saved state means the screen is being recreated, so the dialog fields and refresh
        // flags are restored and the last title is shown again.
        if (savedInstanceState != null)
        {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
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

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // attempt to get intent parameters
        Intent intent = getIntent();
        // Read only on a fresh start, so recreation after rotation does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always set "autoplay" to false here
        autoPlayPending = false;

        // The manager is idle, so this screen starts the work itself.
        if (!Radio155880_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio155880_track_types, R.array.Radio155880_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A maximum age of 0 forces a reload while track info is showing or being fetched;
                // otherwise a saved file up to 24 hours old is accepted.
                requestPlaylistLoad((trackInfoShowing || gettingTrackInfo)
                        ? 0L
                        : 86400000L);
            }
            else
            {
                // Create a playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown without waiting for the manager.
                expander.path = "Radio155880" + "/" + "radio_playlist_551366_260045_155880";
                expander = expander.withResources(this,
                        R.array.Radio155880_track_files,
                        R.array.Radio155880_track_titles,
                        R.array.Radio155880_track_descriptions,
                        R.array.Radio155880_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();

                updateTrackList();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed here; after recreation the restored
            // values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio155880_track_types, R.array.Radio155880_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows the spinner while an expansion is already running.
            if (Radio155880_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Make sure that the hardware volume controls control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content layout; onDelayedAdLoad repeats this.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();

        // -1 selects the theme-derived colours until onToolbarSwatchReady supplies real ones.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio155880_activity_title);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields: the title falls back to track_has_no_title,
     * and each of the artist, album, year, stream and description sections is hidden when its text
     * is empty. Preparing dialog 3 starts the lookup, choosing the task from the item type; every
     * path ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (trackInfoShowing && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (visible)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (visible)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                visible = trackInfoYear != null && trackInfoYear.length() > 0;
                if (visible)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (visible)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (visible)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll is applied after the text has been laid out;
                            // before that the view cannot scroll to the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream)
                {
                    // A stream whose last lookup failed is shown with empty metadata instead of
                    // being fetched again.
                    if (!isNotLastFailedUrl(item.url))
                    {
                        // done with no track info
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener trackInfo = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata)
                            {
                                if (metadata != null)
                                {
                                    showTrackInfo(item, metadata);
                                }
                                else
                                {
                                    // A null result records the stream URL, so the next request
                                    // for it skips the network.
                                    lastFailedUrl = item.url;
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(trackInfo);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener trackInfo = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata)
                        {
                            if (metadata != null)
                            {
                                showTrackInfo(item, metadata);
                            }
                            else
                            {
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        }
                    };
                    // Assets are opened from the app's assets, prefixed with the playlist folder
                    // when it is non-empty; for example folder radio and url a.mp3 open
                    // radio/a.mp3.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(trackInfo);
                        trackInfoTask = task;
                        try
                        {
                            String url = item.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the state is cleared and empty info
                            // is posted, so the dialog change runs after onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        MetadataFetchTask task = new MetadataFetchTask(trackInfo);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else
            {
                // The dialog was shown, but our pending info is gone for whatever reason
                if (handler != null)
                {
                    // With no pending item the progress dialog has nothing to show, so its removal
                    // is posted to run after this preparation finishes.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /** Ends the lookup: the track info helpers call this before they fill the fields. */
    void clearTrackInfoState()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** New content: the dialog opens at its top. */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /** Dialog 2 is filled by onPrepareDialog, so nothing needs preparing here. */
    void prepareTrackInfoDialog()
    {
    }

    /**
     * Clears the lookup state at once, then on the handler removes the progress dialog, fills the
     * fields and shows dialog 2. Any metadata object other than the one TrackMetadata.empty()
     * returns adds the song title after two line separators, plus a stream block of status,
     * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are cleared, which hides those sections.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcastText = "";
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String delimiter = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + delimiter + delimiter + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        shoutcastText = getString(metadata.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) +
                                delimiter + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                                delimiter + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) +
                                delimiter + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) +
                                delimiter + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNotLastFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * Dialog 2 inflates the track info layout and keeps the view so onPrepareDialog and
     * onSaveInstanceState can reach it; OK or cancel marks it no longer showing. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Only a running task is cancelled here; with no task the dialog is left
                        // for showTrackInfo to remove.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
     * Request codes 1 to 3 are the types sent by setPermissionRequest; on a grant the stored
     * position gets the matching sound. The pending request is cleared afterwards for every code,
     * including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * For an expandable playlist, refreshes the ad and re-syncs with the manager: an EXPANDED
     * status triggers a fresh expansion, and a SAVED status loads the file if it is under 24 hours
     * old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio155880_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
        }
    }

    /**
     * Reads the player type, binds the service unless a bind is already done or pending, and
     * registers the three local receivers once per start; onStop unregisters them and nulls the
     * fields so the next start registers them again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Updates the controls right away when the service is still referenced from an earlier
        // connection.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * pass, unbinds, unregisters the receivers, stops blinking with the time left visible, and
     * ends the progress chain.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio155880_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinkTimer != null && elapsedTimeView != null)
        {
            blinkTimer.stop();
            elapsedTimeView.setVisibility(View.VISIBLE);
            elapsedTimeView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes them be looked up again, and lets refreshPlaybackUi
        // rewrite the title on the next start.
        titleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles the cache service's per-URL states with the files on disk
     * and with what the service is playing; it returns whether anything changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio155880 activity;

        @Override
        protected final Object doInBackground(Object[] oparams)
        {
            boolean itemsChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Caching disabled counts the same as a missing file, so pinned items are unpinned
                // and downloaded items reset.
                boolean cacheLoaded = CacheSettings.isCacheEnabled();
                boolean autoDownloading = CacheSettings.isAutoDownload();

                AudioItem currentItem = null;
                if (activity.audioService != null)
                {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the playing item.
                    currentItem = isPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;
                        boolean isCurrent = item.isSameTrack(currentItem);

                        if (activity.audioCacheService.isLoaded(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A pinned item is unpinned when caching is off or its file is gone;
                            // an unpinned DOWNLOADED item is pinned if its file exists and
                            // otherwise reset to NONE.
                            if (cacheItem.pinned)
                            {
                                // Make sure state reflects currently loaded status
                                if (!(cacheLoaded && activity.isLoadedOrCached(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setFlag(url, false);
                                    itemsChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheLoaded && activity.isLoadedOrCached(cacheItem.fileName))
                                    activity.audioCacheService.setFlag(url, true);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                itemsChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, queued items that are cacheable and not live
                            // streams start downloading; an item marked PLAYING or STREAMING that
                            // is not the current track of this playlist is set to STOPPED.
                            if (autoDownloading && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.url);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                     state == CacheItem.CacheState.STREAMING)
                            {
                                // Make sure that we are not still "playing" items other than the current item
                                if (!isPlaying || !isCurrent)
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                        }

                        // Make sure the current item has the correct state
                        if (isPlaying && isCurrent)
                        {
                            // The current track takes STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other state continue skips the
                            // change count.
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setStatus(url, activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING);
                            }
                            else if (activity.audioService.isPaused())
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            else continue; // don't set this state!
                            itemsChanged = true;
                        }
                    }
                }
                else
                {
                    // Without a service, only the pinned and downloaded states are reconciled;
                    // items already consistent are skipped by continue.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;

                        if (activity.audioCacheService.isLoaded(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.pinned)
                            {
                                // Make sure state reflects currently loaded status
                                if (cacheLoaded && activity.isLoadedOrCached(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setFlag(url, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheLoaded && activity.isLoadedOrCached(cacheItem.fileName))
                                    activity.audioCacheService.setFlag(url, true);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            else
                                continue; // don't set this state!
                            itemsChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean is passed to onPostExecute.
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the pass was not cancelled and reported changes.
         */
        @Override
        protected final void onPostExecute(Object oparams)
        {
            boolean updated = false;
            Boolean params = (Boolean) oparams;
            if (!isCancelled() && params != null && params.booleanValue())
            {
                updated = true;
            }

            if (updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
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
     * Handles the manager's results: a loaded or expanded list replaces the current one, a failed
     * load falls back to expansion, and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The loaded-playlist branch decides updateService before playlist is replaced, so the
            // check compares the service's list with the list this screen showed until now.
            // Evaluating it after the assignment would compare the service against the new list
            // instead.
            if ("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service if it has none or is using this one
                boolean updateService = false;
                if (audioService != null)
                {
                    Playlist currentList = audioService.getCurrentPlaylist();
                    if (currentList == null || currentList.isSameAs(playlist))
                        updateService = true;
                }

                // Remember user playback prefs because they are lost in serialization
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Both modes are read from the shared preferences before the loaded list replaces
                // this one, then applied to it.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist loadedList = Radio155880_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is reconciled first, then the list is redrawn and saved back to
                    // its file.
                    restoreServicePlaylistState(playlist);

                    updateTrackList();
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Restart blinking if the service is paused
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // Restarts blinking when the service is paused on this list.
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list can be loaded, the playlist is expanded from its resources
                // instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Hand the new playlist to the service if it has none or is using this one
                boolean updateService = false;
                if (audioService != null)
                {
                    Playlist currentList = audioService.getCurrentPlaylist();
                    if (currentList == null || currentList.isSameAs(playlist))
                        updateService = true;
                }

                // Remember user playback prefs because they are lost in serialization
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist loadedList = Radio155880_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restoreServicePlaylistState(playlist);

                    updateTrackList();

                    // Same as the loaded branch but without saving, since expandPlaylist already
                    // asks the manager to save after expanding; the spinner is hidden either way.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if ("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app551366.Radio155880.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException on a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the service's broadcasts, ignoring all of them while the service
     * holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
                return;

            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(playerStateName))
                {
                    // Stopped resets the bar and time, shows play, stops blinking with the time
                    // visible, and blanks the title unless it already shows no_track.
                    case Stopped:
                        if (progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);

                        if (progressBar != null)
                            progressBar.setProgress(0);

                        setElapsedText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && elapsedTimeView != null)
                        {
                            blinkTimer.stop();
                            // Make element solid
                            elapsedTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Preparing shows the service title and the pause button, and resets the time
                    // before playback starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && elapsedTimeView != null)
                        {
                            blinkTimer.stop();
                            // Make element solid
                            elapsedTimeView.setVisibility(View.VISIBLE);
                        }

                        if (progressBar != null)
                            progressBar.setProgress(0);

                        setElapsedText("0:00");
                        break;

                    // Paused shows play and starts the blinking elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && elapsedTimeView != null)
                        {
                            blinkTimer.stop();
                            // Make element solid
                            elapsedTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                // Each state change redraws the rows so their per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setElapsedText(TimeFormat.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormat.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes no_track. While stopped, a new text is blanked unless the
                // title currently shows no_track.
                String text = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
                // Use the no track text for an empty string
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // Don't show the text when stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title area.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next go through the service when it holds this list, and otherwise only
     * move the local position and redraw. Shuffle toggles between its two modes, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Radio155880.this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio155880.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio155880.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.prev:
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, Radio155880.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.next:
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Radio155880.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode mode = getPlaybackOrder();
                String text;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
                setPlaybackOrder(mode, text);
            }
            break;

            // The cycle starts from the stored mode, not the list's own; for example a stored
            // ONE_TRACK moves to ALL_TRACKS.
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                String text;
                switch (mode)
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        text = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }

                setRepeatMode(mode, text);
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
