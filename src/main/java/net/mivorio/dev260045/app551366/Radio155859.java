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
 * Acts as the click listener for the player buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls for each row, so a row tap ends in onItemClick and a long
 * press ends in onCreateItemContextMenu.
 */
public class Radio155859 extends MivorioActivity
        implements View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener
{
    /**
     * Resource id of the app name, -1 until onCreate resolves it with AppInfo.getAppNameResId. The
     * share actions pass it to AppInfo.getAppName to build the fallback text when no track text is
     * available.
     */
    int appLabelIndex = -1;
    /**
     * pendingSoundType holds a sound type (1 ringtone, 2 notification, 3 alarm) and
     * pendingItemIndex a playlist index while a permission request is open. -1 means none.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity uses the same checker; only isParentReachable
     * reads it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private String statusText;
    private int toolbarColor;
    private int playerColor = 0xdfffffff;
    private int playerColorAdjusted = 0xdfffffff;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop. playTrack
     * binds only while this is false, and otherwise refreshes the player UI directly.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call so that onStart does not request a second binding
     * while one is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * The ringtone, notification and alarm entries of the row context menu are added only when the
     * matching flag is true, and onContextItemSelected checks the flag again before it acts.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareIcon = true;
    /**
     * Flipped by the blinkTimer runnable on each tick; the time text is made visible when this is
     * true and invisible when it is false, which makes the position flash while playback is
     * paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. startTrackInfo
     * and the asset error path use it to run dialog work on that thread.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Row to play once both the playlist and the service are available, taken from the
     * "AutoPlayTrack" intent extra on a fresh start; -1 means none. Whichever of refreshList and
     * onServiceConnected uses it first resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play the first row once the playlist and the service are both ready. onCreate
     * sets it to false, and each consumer clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * True while cacheServiceConnection is connected.
     */
    private boolean cacheBound;
    private ArtworkLoader playlistLoader;
    private TextView trackTitleText;
    private TextView timeCurrentText;
    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
     * expandable, and it is kept across recreation as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Means a spinner was requested while the refresh menu item did not exist yet, so
     * onCreateOptionsMenu shows it once the item is created. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * True when Playlist.isExpandable reports that the track types and files arrays must be
     * expanded by the playlist manager. onCreate, onRestart and onStop use it to decide whether to
     * load, expand or save the playlist through that service.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog should be visible. Its OK button or cancelling it clears
     * the flag, and it is saved so that a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved with the instance state, applied
     * again after the dialog is filled, and reset to 0 for each new track info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose track info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog reads it to start the fetch. It is saved as "GettingTrackInfo" so that
     * onCreate can tell a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is kept so that cancelling the progress dialog, or onDestroy,
     * can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URI equal to this value skips the stream metadata fetch in onPrepareDialog. The
     * field is volatile, so a write from another thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Runs off the main thread and compares the cache service's entry for each playlist row with
     * the files on disk and with the audio service's current item. doInBackground returns whether
     * any entry changed, and onPostExecute then redraws the list. The activity field must be
     * assigned before execute, because doInBackground reads it directly.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio155859 activity;

        /**
         * Does nothing unless both the playlist and the cache service exist. It checks isCancelled
         * before each row, so a cancel from onStop ends the scan between rows. With the audio
         * service bound it also rewrites playing, streaming and paused states; without it, only
         * pinned and downloaded entries are checked.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;

            if (activity.playlist != null &&
                    activity.audioCacheService != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
                // Both settings are read once per run, so a change made while the scan runs is
                // seen only by the next run.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean cacheQueuedTracks = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays another list, hasPlaylist is false and the current
                    // item is AudioItem.empty(), so no row takes its state from the live player
                    // below.
                    boolean hasPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem currentItem = hasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    CacheItem.CacheState status;

                    int size = activity.playlist.size();
                    String key;
                    CacheItem cacheItem;
                    AudioItem item;
                    boolean keep;

                    for (int index = 0; index < size; index++)
                    {
                        if (isCancelled())
                            break;

                        item = activity.playlist.getItem(index);

                        if (item == null)
                            continue;

                        // Cache entries are keyed by the item URI.
                        key = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // Rows with no cache entry skip the pinned and downloaded checks, but they
                        // can still get a live state below if they are the current item.
                        if (cacheService.isLoaded(key))
                        {
                            cacheItem = cacheService.getCacheItem(key);

                            // A pinned entry stays pinned only if caching is enabled, its file
                            // name is non-empty and the file exists at the local path. For
                            // example, with caching turned off in settings, keep is false and the
                            // flag is cleared.
                            if (cacheItem.pinned)
                            {
                                keep = cacheEnabled && cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getLocalPath(cacheItem.fileName)).exists();

                                if (!keep)
                                {
                                    cacheService.setFlag(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded but unpinned entry is flagged again when its file
                                // is still on disk, or reset to NONE when it is not. Either way
                                // the row counts as changed.
                                keep = cacheEnabled && cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getLocalPath(cacheItem.fileName)).exists();

                                if (keep)
                                    cacheService.setFlag(key, true);
                                else
                                    cacheService.setStatus(key, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            status = cacheItem.status;

                            // With auto-download enabled, a QUEUED entry starts its download when
                            // the item is downloadable and not a stream. In every other case, an
                            // entry still marked PLAYING or STREAMING that is not the service's
                            // current item is set to STOPPED.
                            if (!cacheQueuedTracks ||
                                    status != CacheItem.CacheState.QUEUED)
                            {
                                if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!hasPlaylist || !isCurrent)
                                    {
                                        cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            else
                            {
                                if (item.isDownloadable() && !item.type.isStream())
                                    cacheService.download(item.uri);
                            }
                        }

                        // The current row takes its state from the live player: STREAMING or
                        // PLAYING while it plays, PAUSED while it is paused. A stopped player
                        // leaves the entry as it is.
                        if (hasPlaylist && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setStatus(key,
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(key,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Same pinned and downloaded checks as above, without the player state. The
                    // continue statements skip setting changed for rows whose entry stays as it
                    // was.
                    int size = activity.playlist.size();
                    String key;
                    CacheItem cacheItem;
                    AudioItem item;
                    boolean keep;

                    for (int index = 0; index < size; index++)
                    {
                        if (isCancelled())
                            break;

                        item = activity.playlist.getItem(index);

                        if (item == null)
                            continue;

                        key = item.uri;

                        if (!cacheService.isLoaded(key))
                            continue;

                        cacheItem = cacheService.getCacheItem(key);

                        if (cacheItem.pinned)
                        {
                            keep = cacheEnabled && cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(cacheService.getLocalPath(cacheItem.fileName)).exists();

                            // A pinned entry whose file is present needs no change.
                            if (keep)
                                continue;

                            cacheService.setFlag(key, false);
                        }
                        else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                        {
                            keep = cacheEnabled && cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(cacheService.getLocalPath(cacheItem.fileName)).exists();

                            if (keep)
                                cacheService.setFlag(key, true);
                            else
                                cacheService.setStatus(key, CacheItem.CacheState.NONE);
                        }
                        else
                            continue; // no status change

                        changed = true;
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // The list is redrawn only when the run was not cancelled, something changed, and the
            // activity still has its RecyclerView.
            if (!isCancelled() &&
                    changed &&
                    activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Builds the share sentence for one item by formatting R.string.listening_to with a
     * description of it. For title "Song", artist "Band", no album and year "1999" the description
     * is "Song (Band, 1999)", and a remote item adds a space and its URI. An item without a title
     * is described by its URI alone; a null item, or one with neither title nor URI, gives an
     * empty description.
     */
    private String describeItem(AudioItem item)
    {
        String shareName = "";

        if (item != null)
        {
            String name = item.title;

            if (name != null && name.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of artist, album and year is
                // non-empty. The present ones are listed in that order, joined by ", ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    name += " (";

                    if (hasArtist)
                    {
                        name += artist;

                        if (hasAlbum)
                            name += ", " + album;

                        if (hasYear)
                            name += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        name += album;

                        if (hasYear)
                            name += ", " + year;
                    }
                    else if (hasYear)
                        name += year;

                    name += ")";
                }

                // Remote items carry their URI, so the shared text includes where the stream or
                // file is.
                if (item.isRemote())
                {
                    if (name.length() > 0)
                        name += " ";

                    name += item.uri;
                }

                shareName = name;
            }
            else
            {
                // With no title, the URI is used instead; the description stays empty when the URI
                // is null or empty too.
                name = item.uri;

                if (name != null && name.length() > 0)
                    shareName = item.uri;
            }
        }

        return getString(R.string.listening_to, shareName);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action and its item id for the row position, and
     * onContextItemSelected decodes both: 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Positions outside the playlist get no entries at all.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item;
            item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, which hasTelephony checks.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item ids are the row positions set in onCreateItemContextMenu, and the group id selects the
     * action. An item id of -1, or an unknown group, goes to the superclass. Handled groups return
     * true even when their guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        Intent intent;
        AudioItem trackItem;
        Playlist currentPlaylist;

        switch (item.getGroupId())
        {
        // Groups 1 to 3 first need the write-settings grant on API 23 and later. Without it,
        // requestWriteSettings opens the system screen, and onActivityResult resumes with the same
        // type and row.
        case 1:
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermission(1, position);
                }
                else
                    requestWriteSettings(1, position);
            }
            break;

        case 2:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermission(2, position);
                }
                else
                    requestWriteSettings(2, position);
            }
            break;

        case 3:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermission(3, position);
                }
                else
                    requestWriteSettings(3, position);
            }
            break;

        // Shares the row's description as plain text, falling back to the app name. A missing
        // playlist or row shows an error toast instead, and nothing is sent.
        case 4:
            if (shareAllowed)
            {
                String shareText = "";
                int messageId = 0;

                intent = null;

                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(position);

                    if (selectedItem != null)
                    {
                        shareText = describeItem(selectedItem);

                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelIndex));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                        messageId = R.string.error_could_not_get_selected_item;
                }
                else
                    messageId = R.string.error_no_playlist;

                if (messageId != 0)
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();

                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            break;

        // pendingItem must be set before showDialog(3), because onPrepareDialog for that id reads
        // it to choose and start the metadata task.
        case 6: // track info
            if (playlist != null)
            {
                trackItem = playlist.getItem(position);

                if (trackItem != null)
                {
                    trackItem.type.isStream();
                    this.pendingItem = trackItem;

                    showDialog(3); // Getting track info
                }
            }
            break;

        // Builds a PLAY intent for the audio service carrying the row index, player type 3,
        // playlist id, manager prefix and title, and wraps it in a PendingIntent. That
        // PendingIntent goes to the cache service with the download request: directly when the
        // service is bound, or inside a DOWNLOAD intent with AUTOPLAY set when it is not.
        case 11: // download and play
            if (playlist != null)
            {
                trackItem = playlist.getItem(position);

                if (trackItem != null &&
                        trackItem.isDownloadable() &&
                        !trackItem.type.isStream())
                {
                    PendingIntent pendingIntent;
                    // Each PendingIntent gets its own code from RequestCodes.next, so the play
                    // intent and the playlist load intent do not share a request code.
                    int requestCode = RequestCodes.next();

                    currentPlaylist = playlist;
                    String title = trackItem.title;

                    intent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                    intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", position);
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);

                    if (currentPlaylist != null)
                        intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", currentPlaylist.id);

                    intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio155859_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty())
                    {
                        intent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", title);
                    }

                    // A second PendingIntent, wrapping the playlist manager's load intent for the
                    // same JSON file, travels in the play intent as PLAYLIST_LOAD_INTENT.
                    Intent loadIntent = Radio155859_PlaylistManager.createLoadIntent(this,
                            "Radio155859_playlist.json");

                    intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                    if (pendingIntent != null)
                    {
                        // The bound cache service is called directly; otherwise the same request
                        // is started as a service intent on the application context.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(trackItem.uri,
                                    false,
                                    true,
                                    pendingIntent);
                        }
                        else
                        {
                            intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;
        // Same download path as group 11, but the service intent sets AUTOPLAY to false and no
        // play intent is passed.
        case 12: // download and pin
            if (playlist != null)
            {
                trackItem = playlist.getItem(position);

                if (trackItem != null &&
                        trackItem.isDownloadable() &&
                        !trackItem.type.isStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(trackItem.uri);
                    }
                    else
                    {
                        intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        // Unpinning cancels the row's download, and it happens only while the cache service is
        // bound.
        case 13: // unpin
            if (playlist != null && audioCacheService != null)
            {
                trackItem = playlist.getItem(position);

                if (trackItem != null)
                {
                    audioCacheService.cancelDownload(trackItem.uri);
                }
            }
            break;

        // Replay and play both start the row through playTrack, which also moves the list's
        // current index.
        case 14: // replay
        case 15: // play
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only on the row the service is playing from this same list; other
        // rows are ignored. Player type 3 and autoplay off are set on the service before the
        // action intent is sent.
        case 16: // pause or resume
            if (audioService != null &&
                    this.playlist != null &&
                    (this.playlist.isSameList(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            break;

        case 17: // stop
            if (audioService != null &&
                    this.playlist != null &&
                    (this.playlist.isSameList(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            break;

        // The playing row is stopped on the service before its cache entry is uncached; other rows
        // are uncached directly. The list is redrawn only when something was purged.
        case 18: // uncache
            if (audioService != null && this.playlist != null)
            {
                boolean purged = false;

                if (this.playlist.isSameList(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();

                    if (this.audioCacheService != null)
                        audioCacheService.uncache(this.playlist.getItemUri(position), 0);

                    purged = true;
                }
                else if (this.audioCacheService != null)
                {
                    audioCacheService.uncache(this.playlist.getItemUri(position), 0);
                    purged = true;
                }

                if (purged)
                {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deleting goes to the bound cache service, or, when it is not bound, to a DELETE intent
        // for AudioCacheService.
        case 19: // delete
            if (this.playlist != null)
            {
                trackItem = this.playlist.getItem(position);

                if (trackItem != null)
                {
                    if (this.audioCacheService != null)
                    {
                        this.audioCacheService.delete(trackItem.uri);
                    }
                    else
                    {
                        intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", trackItem.uri);
                        startService(intent);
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
     * Sets the row as ringtone, notification or alarm sound once storage write permission is held.
     * The sound type 1 to 3 also serves as the permission request code, so
     * onRequestPermissionsResult knows which sound to set, while pendingItemIndex carries the row.
     * Example: type 2 for row 4 without the permission requests code 2, and a grant then calls
     * setRingtoneFromItem(4, TYPE_NOTIFICATION).
     */
    private void setSoundWithPermission(int type, int index)
    {
        this.pendingSoundType = type;
        this.pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, a confirm dialog explains first. OK
            // requests the permission; Cancel, back or touching outside clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener confirmClicked = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio155859.this,
                                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    Radio155859.this.pendingSoundType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Radio155859.this.pendingSoundType = -1;
                            Radio155859.this.pendingItemIndex = -1;
                            break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        confirmClicked,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio155859.this.pendingSoundType = -1;
                                Radio155859.this.pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // Permission already held: the type is mapped to its RingtoneManager constant, the
            // sound is set now and the pending pair is cleared. A type outside 1 to 3 sets
            // nothing.
            switch (type)
            {
            case 1:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            this.pendingSoundType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Shows an OK/Cancel dialog in which both buttons share one listener, so that listener must
     * switch on the button id. The cancel listener covers dismissal by back or by a touch outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Makes the row current in the activity's playlist, gives that playlist to the service, and
     * sends the play action with the row index. The row is looked up through the adapter, and the
     * method returns silently when the row has no item or audioService is not set yet.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;

        if (audioItem == null)
            return;

        if (audioService == null)
            return;

        audioService.setPlaylist(this.playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent startIntent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());

        startIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", itemIndex);
        startService(startIntent);
        // Clearing the title view reference makes the next syncPlayerUi call set the title from
        // the service's now-playing text.
        this.trackTitleText = null;

        // If not yet bound, the method binds with the same intent and onServiceConnected syncs the
        // UI; otherwise it syncs now.
        if (!this.serviceBound)
        {
            this.serviceBinding = true;
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
            syncPlayerUi();
    }

    // @formatter:off
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the ServiceBinder, syncs the UI and starts the pause blink if
        // this list is paused. It then reconciles playlists: a service with no list gets the
        // activity's list, and a service already playing the same list hands back its own copy,
        // which the activity and adapter adopt. A service on a different list is left alone. Any
        // pending autoplay request then runs, as long as the activity has a playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Radio155859.this.serviceBound = true;
            syncPlayerUi();

            if (audioService != null &&
                    isPlayerActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist pl = audioService.getPlaylist();

                if (pl == null || pl.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSameList(pl))
                    {
                        // From here on the activity and the service hold the same Playlist object,
                        // so current index and player state are shared.
                        playlist = pl;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(pl);
                    }
                }

                // An explicit row takes priority over the play-first request, and both are cleared
                // once used.
                if (autoPlayTrack >= 0)
                {
                    Radio155859.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    Radio155859.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared here; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio155859.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Takes the cache service from the binder, sets its current file to "audio_cache.dat", and
        // calls loadIfNotMissing for "Radio155859_cache.dat".
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadIfNotMissing("Radio155859_cache.dat");
        }

        // Disconnecting also drops playlistLoader.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    // @formatter:on

    private boolean isPlayerActive()
    {
        // True only when the service is set, the activity has a playlist, and the service plays
        // that same list. UI updates and service broadcasts are gated on it, so playback of a
        // different list does not drive this screen's controls.
        return audioService != null &&
                playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write-settings grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A device without a phone radio reports PHONE_TYPE_NONE. A missing TelephonyManager is
        // treated as having telephony.
        return tm == null ?
                true :
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the sound request, then after confirmation opens the system write-settings screen
     * for this package with request code 50, which onActivityResult picks up. Cancel, back or a
     * touch outside clears the pending pair.
     */
    private void requestWriteSettings(int type, int itemId)
    {
        this.pendingSoundType = type;
        this.pendingItemIndex = itemId;

        DialogInterface.OnClickListener confirmClicked = new DialogInterface.OnClickListener() {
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
                    Radio155859.this.pendingSoundType = -1;
                    Radio155859.this.pendingItemIndex = -1;
                    break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                confirmClicked,
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Radio155859.this.pendingSoundType = -1;
                Radio155859.this.pendingItemIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent resultData)
    {
        // Returning from the write-settings screen: if the grant is now present, the stored
        // request is retried through setSoundWithPermission, which may still ask for storage
        // permission. Otherwise the pending pair is cleared.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingSoundType != -1 && pendingItemIndex != -1)
                    setSoundWithPermission(pendingSoundType, pendingItemIndex);
            }
            else
            {
                this.pendingSoundType = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Creates the adapter on the first call and otherwise hands it the current playlist, then
     * scrolls to the row saved by savePlaylistState. Finally, when both playlist and service
     * exist, it runs any pending autoplay: the track starts only if the service is stopped, or is
     * paused on another list. Example: with the service paused on this same list, started is true
     * and nothing plays, but the request is still cleared.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        PlaylistAdapter adapter;

        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio155859);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // "listIndex" lives in the activity's own preferences, not in the shared file from
        // getPrefs. The default 0 scrolls to the top on the first run.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            // autoPlayTrack is reset whether or not the track played. Without any autoplay request
            // the method returns early and autoPlayPending is left untouched.
            if (autoPlayTrack >= 0)
            {
                boolean started = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !started))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean started = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !started))
                    playTrack(0); // play first track
            }
            else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, shared by the option handlers
     * and the playlist receiver.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Uses the stored shuffle mode first, then the activity playlist's, then the service's, and
     * finally SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the stored name matches
     * no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, the player state and the current index in the activity's
     * preferences. It does nothing before onCreate has created the layout manager.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // No fully visible row, as in an empty list, is stored as 0.
            if (topIndex == -1)
                topIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", topIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns true for handled items and otherwise defers to the superclass. Refresh saves the
     * scroll state and asks the manager to expand the playlist again, the repeat items need a
     * playlist, and stop sends the stop action whenever audioService is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId())
        {
        case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.stop:
            handled = true;
            if (audioService != null)
            {
                Intent startIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(startIntent);
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Prefers the service's now-playing text while the service is active, skipping the "no
        // track" placeholder, and appends the URI of a remote current item. Otherwise it describes
        // the playlist's current row when there is one. An empty result is replaced by the app
        // name.
        case R.id.share:
            {
                String shareText = "";

                if (audioService != null &&
                        audioService.isActive())
                {
                    String name = audioService.getNowPlayingText();

                    if (name != null && name.length() > 0 &&
                            !name.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, name);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = describeItem(audioItem);
                    }
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelIndex));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            }

        default:
            break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission, and a grant sets that
     * sound for pendingItemIndex. An empty grantResults, as when the request is interrupted,
     * counts as denied. The pending pair is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        this.pendingSoundType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * different object. It then saves the mode's name as PLAYLIST_MODE and shows the hint if it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String hint)
    {
        if (this.playlist != null)
            this.playlist.shuffleMode = mode;

        Playlist audioServicePlaylist = audioService != null ?
                audioService.getPlaylist() :
                null;

        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (hint != null && hint.length() > 0)
            showToast(hint);
    }

    /**
     * The repeat mode goes to the service through setRepeatMode, to the activity's playlist, and
     * into REPEAT_MODE, which the playlist receiver applies to each loaded or expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String hint)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (this.playlist != null)
            this.playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (hint != null && hint.length() > 0)
            showToast(hint);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio155859_activity_title);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here keeps the scroll row and player state for the next refreshList.
        savePlaylistState();
        this.retainedInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();
    }

    /**
     * Returns "radio_event": the lower-cased "Radio" followed by "_event".
     */
    private static String getEventName()
    {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Asks the playlist manager to load the JSON playlist no older than maxAgeMillis. The outcome
     * arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR, and
     * NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155859.PlaylistManager.action.LOAD",
                null,
                this,
                Radio155859_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155859_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Hands the manager a playlist built only from the path, modes and id, without fromResources,
     * then asks it to expand the files, titles, descriptions and types arrays and save the result
     * to the JSON file. The refresh spinner keeps running until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155859.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio155859_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio155859/radio_playlist_551366_260045_155859";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio155859_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio155859_track_files);

        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio155859_track_titles);

        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio155859_track_descriptions);

        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio155859_track_types);

        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155859_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Once the activity comes back from stopped, an expandable playlist is expanded again when
        // the manager reports EXPANDED, or reloaded with a maximum age of 86400000 ms (24 hours)
        // when it reports SAVED.
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio155859_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Undoes onStart in this order: it saves an expandable playlist unless the manager is still
     * saving or expanding, cancels the cache task, unbinds the service, unregisters the three
     * receivers, and stops the blink and position updates with the time text made visible again.
     * The title and seek bar references are dropped, so they are looked up again later.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
                !Radio155859_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinkTimer != null && timeCurrentText != null)
        {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
            timeCurrentText.removeCallbacks(positionUpdater);
        }

        this.trackTitleText = null;
        this.seekBar = null;

        this.hideRefreshAction();
    }

    /**
     * Binds the audio service with a START intent and player type 3, unless a binding exists or is
     * already under way. It then registers receivers for service state, ringtone results and
     * playlist manager results through the local broadcast manager, and syncs the player UI.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            startIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);

            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155859.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155859.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155859.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        syncPlayerUi();
    }

    /**
     * Refreshes title, time text and play/pause buttons from the service, but only while the
     * service plays this activity's list. The title is taken from the service only when no title
     * view is cached, and a position of -1 shows "0:00".
     */
    private void syncPlayerUi()
    {
        if (audioService != null && isPlayerActive())
        {
            String text;
            boolean playing;
            int position;

            if (audioService.isActive())
            {
                if (trackTitleText == null)
                    setTrackTitle(audioService.getNowPlayingText());

                position = audioService.getPosition();

                // update time text
                text = position != -1 ?
                        TimeFormat.format(position) :
                        "0:00";

                setTimeText(text);

                playing = audioService.isPlaying();

                if (playing)
                {
                    if (timeCurrentText != null)
                    {
                        // Removing before posting keeps a single updater chain running, however
                        // often this method is called.
                        timeCurrentText.removeCallbacks(positionUpdater);
                        timeCurrentText.postDelayed(positionUpdater, 1000l);
                    }
                }
            }
            else
                setTimeText("0:00");

            playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Exactly one of play and pause is visible. Playback counts as playing only while the player
     * is active, so playback of another list leaves the play button showing. Button views are
     * looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayerActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void setTrackTitle(String statusText)
    {
        // Also kept in statusText, which is saved with the instance state and compared with the
        // "no track" string by the service receiver.
        this.statusText = statusText;

        if (trackTitleText == null)
            trackTitleText = (TextView) findViewById(R.id.track_title);

        if (trackTitleText != null)
            trackTitleText.setText(statusText);
    }

    /**
     * Looks up the time view on first use, and ignores the call when the layout has no such view.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentText == null)
            timeCurrentText = (TextView) findViewById(R.id.time_current);

        if (timeCurrentText != null)
            timeCurrentText.setText(text);
    }

    /**
     * Flashes the time text while playback is paused: each tick shows or hides it according to
     * blinkVisible, then flips the flag. It is started on Paused and stopped, with the text made
     * visible again, on Playing, Preparing, Stopped and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentText != null)
            {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * While playing, updates seek bar and time text and reposts itself every 1000 ms; the chain
     * ends at the first run that finds the service not playing. A position of -1 becomes progress
     * -1 on the seek bar and "0:00" as the text.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                boolean playing;
                int position;

                if (seekBar != null)
                {
                    position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String text = TimeFormat.format(position);
                        setTimeText(text);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        String text = "0:00";
                        setTimeText(text);
                    }

                    playing = audioService.isPlaying();
                    if (playing)
                        seekBar.postDelayed(positionUpdater, 1000L);
                }
                else
                {
                    position = audioService.getPosition();

                    if (position != -1)
                    {
                        setTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    playing = audioService.isPlaying();
                    if (playing)
                        timeCurrentText.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155859.PlaylistManager.action.SAVE",
                null,
                this,
                Radio155859_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155859_playlist.json");
        // The activity's current list is handed to the manager before the SAVE intent is sent.
        Radio155859_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Play sends the play action for the playlist's current row, or for row 0 without a playlist.
     * Next and previous go to the service only while it plays this list; otherwise they move the
     * current row of the activity's own playlist and redraw, or show an error toast when there is
     * no playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
            default:
                break;

            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            Radio155859.this,
                            audioService.getClass());

                    int index = this.playlist != null ?
                            this.playlist.getCurrentIndex() :
                            0;

                    intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Radio155859.this,
                            audioService.getClass());

                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Radio155859.this,
                            audioService.getClass());

                    startService(intent);
                }
                break;

            case R.id.next:
                if (isPlayerActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            Radio155859.this,
                            audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Radio155859.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.prev:
                if (isPlayerActive())
                {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null,
                            Radio155859.this,
                            audioService.getClass());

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
                    Toast.makeText(Radio155859.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.indicator_shuffle:

                // Toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistMode, and shows
                // a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode,
                            getString(R.string.audio_shuffle_is_off));
                }

                break;

            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it starts
                // from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ?
                        this.playlist.repeatMode :
                        Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }

                break;
            }
        }
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     * Before that it checks that external storage is mounted, the row exists, the item is not a
     * live stream and, for a ringtone, that the device has telephony. Each failed check shows its
     * own toast.
     */
    private void setRingtoneFromItem(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem = null;
            String text;

            if (this.playlist != null)
            {
                if (this.playlist.isValidIndex(index))
                {
                    audioItem = this.playlist.getItem(index);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isStream())
                    {
                        text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        text = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent startIntent = new Intent(this, SetRingtoneService.class);

                        startIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", audioItem);
                        startIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        startIntent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(startIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the localised name of a RingtoneManager type for toasts. The callers here pass only
     * TYPE_ALARM, TYPE_NOTIFICATION or TYPE_RINGTONE, and any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Reuses a single Toast, so repeated hints from the shuffle and repeat toggles replace the
     * shown text instead of queueing. Null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg == null || msg.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(msg);
            toast.show();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the activity is being kept across a configuration change; onPause clears
        // the flag again.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The metadata task is cancelled and pendingItem dropped before the superclass tears the
        // activity down.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 keeps the player controls' background. The text colour is passed on to
        // applyToolbarTheme in both cases.
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;

            LinearLayout playerControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControlsLayout != null)
                playerControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Colours the play, pause and stop icons and the title and time text. A value of -1 means
     * taking the text colour of the toolbar theme; if that theme attribute resolves to 0, the
     * previous playerColor stays. playerColorAdjusted gets the theme's tint of the chosen colour.
     */
    private void applyToolbarTheme(int playerColor)
    {
        if (playerColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveAttr(Radio155859.this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                Context toolbarTextColorPrimary = ThemeUtils.createThemedContext(Radio155859.this, toolbarThemeId);
                this.playerColor = ThemeUtils.getTextColor(toolbarTextColorPrimary);
            }
        }
        else
            this.playerColor = playerColor;

        this.playerColorAdjusted = this.playerColor;

        int toolbarThemeId = ThemeUtils.resolveAttr(Radio155859.this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            Context toolbarTextColorPrimary = ThemeUtils.createThemedContext(Radio155859.this, toolbarThemeId);
            this.playerColorAdjusted = ThemeUtils.getTintColor(toolbarTextColorPrimary, this.playerColor);
        }

        ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null)
            ib.setColorFilter(this.playerColor, PorterDuff.Mode.SRC_IN);

        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null)
            ib.setColorFilter(this.playerColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(this.playerColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.playerColor);

        ImageView iv = (ImageView) findViewById(R.id.stop);
        if (iv != null)
            iv.setColorFilter(this.playerColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String s;
        View view;
        // The broadcast manager is fetched here because onStart registers its receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio155859_activity_title);

        // The music_controls stub is replaced by the radio_controls layout. Because the inflated
        // id is NO_ID, the inflated views keep their own ids, and the play, pause and stop lookups
        // below depend on that.
        ViewStub sv = (ViewStub) findViewById(R.id.music_controls);
        if (sv != null)
        {
            sv.setLayoutResource(R.layout.radio_controls);
            sv.setInflatedId(View.NO_ID);
            view = sv.inflate();
            if (view == null)
                sv.setVisibility(View.GONE);
        }

        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);

        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);

        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        if (this.stopButton == null)
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);

        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelIndex == -1)
            appLabelIndex = AppInfo.getAppNameResId(this);

        boolean needsDownload = false;

        // Values written by onSaveInstanceState come back here under the same keys. A saved
        // pendingItem means a track info fetch was running, which makes the playlist load below
        // pass 0 as its maximum age.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.pendingItem != null)
                needsDownload = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            s = savedInstanceState.getString("StatusText");
            this.statusText = s;

            if (s != null)
                setTrackTitle(s);

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The autoplay extra is read only on a fresh start, so recreating the activity after a
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its JSON file, which may
        // lead to an expansion, while a plain playlist is built here from the resource arrays and
        // shown at once. When the manager is busy, its broadcast delivers the playlist later, and
        // the spinner is shown if it is expanding.
        if (!Radio155859_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio155859_track_types,
                        R.array.Radio155859_track_files);

            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours; 0 is passed instead while track info is showing or
                // being fetched.
                loadPlaylist(!this.showingTrackInfo && !needsDownload ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio155859/radio_playlist_551366_260045_155859";
                builder = builder.fromResources(this,
                        R.array.Radio155859_track_files,
                        R.array.Radio155859_track_titles,
                        R.array.Radio155859_track_descriptions,
                        R.array.Radio155859_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                // refreshList then creates the adapter for this list and handles any autoplay
                // request.
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio155859_track_types,
                        R.array.Radio155859_track_files);
                this.refreshNeeded = playlistExpandable;
            }

            if (Radio155859_PlaylistManager.isExpanding(this))
                this.showRefreshAction();
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            this.lastRotation = display.getRotation();

        applyToolbarTheme(-1);
    }

    /**
     * Turns the refresh item into a ProgressBar. If the item does not exist yet, refreshSpinning
     * records the request so that onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshAction()
    {
        boolean pending = false;

        if (this.refreshItem != null)
            this.refreshItem.setActionView(new android.widget.ProgressBar(this));
        else
            pending = true;

        this.refreshSpinning = pending;
    }

    private void hideRefreshAction()
    {
        if (this.refreshItem != null)
            this.refreshItem.setActionView(null);

        this.refreshSpinning = false;
    }

    /**
     * Inflates the options menu, pins the share icon when it is enabled, and keeps the refresh
     * item only when refreshNeeded is true. A spinner owed from showRefreshAction is shown now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareIcon)
        {
            item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Drops the running task and the pending item, as startTrackInfo does at its start.
     */
    void resetTrackInfo()
    {
        this.infoTask = null;
        this.pendingItem = null;
    }

    void showTrackInfoFields()
    {
        this.trackInfoScrollY = 0;
    }

    void updateTrackInfoPanel()
    {
    }

    /**
     * Called from the metadata task listeners and from the asset error path; the dialog work is
     * posted to handler so it runs on the main thread. infoTask and pendingItem are cleared first,
     * so onSaveInstanceState no longer records a fetch in progress.
     */
    void startTrackInfo(final AudioItem item,
                                final TrackMetadata metadata)
    {
        this.infoTask = null;
        this.pendingItem = null;

        if (this.handler != null)
            this.handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The progress dialog is removed, not just dismissed, so it is created
                            // anew for the next request.
                            removeDialog(3); // Getting Track Info

                            String shoutcast = "";

                            // With real metadata, the title gets the stream's song title after a
                            // blank line. The shoutcast section lists online status (non-zero
                            // streamStatus means online), current and unique listeners, peak,
                            // maximum and bitrate, one per line. Null or empty metadata shows just
                            // the item title.
                            if (metadata != null &&
                                    metadata != TrackMetadata.empty())
                            {
                                String lineSeparator = System.getProperty("line.separator");

                                if (metadata.getSongTitle().length() > 0)
                                    trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                                else
                                    trackInfoTitle = item.title;

                                shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                                shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                                shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                                shoutcast += lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                            }
                            else
                                trackInfoTitle = item.title;

                            // Artist, album and year are blanked, so their dialog sections stay
                            // hidden; the description comes from the item.
                            trackInfoShoutcast = shoutcast;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;

                            // showingTrackInfo must be set before showDialog(2), because
                            // onPrepareDialog fills the dialog only when it is true.
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewHtml(item.uri);
                        }
                    });
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String htmlBody)
    {
        return htmlBody != null && !htmlBody.equals(this.lastBadHtml);
    }

    // Hands the given playlist to the audio service, keeping the service's current track when it
    // plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // A service list equal to the activity's skips the index mapping. Otherwise, a
                // service list that isSameList does not match to newPlaylist ends the method
                // without touching the service.
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    if (!servicePlaylist.isSameList(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's current index is trusted only if it still points at the
                    // playing item; otherwise the playing item is searched for in the new list,
                    // first by identity and then by URI. Example: a playing item at index 3 of the
                    // old list and index 5 of the new one gives setCurrentIndex(5). An item that
                    // neither search finds leaves the index unchanged.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list also takes the service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Saves the track info and refresh flags under the keys onCreate reads back. The scroll offset
     * is read from the live dialog view only while the dialog is showing; otherwise
     * "TrackInfoScrollY" is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (this.pendingItem != null)
            state.putParcelable("GettingTrackInfo", this.pendingItem);

        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo &&
                this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        state.putBoolean("NeedRefreshAction", this.refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    /**
     * Dialog 2 shows track info in the audio_track_info layout, and its OK button or cancel clears
     * showingTrackInfo so the dialog is not shown again after recreation. Dialog 3 is an
     * indeterminate progress dialog, and cancelling it stops the running task, drops pendingItem
     * and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        ProgressDialog progressDialog;

        switch (id)
        {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                    );

            dialog = builder.create();
            break;

        case 3: // checking track info
            progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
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
     * Runs before each showing. For dialog 2 it fills five sections from the trackInfo fields,
     * hiding each section's heading, divider and text when its value is empty. For dialog 3 it
     * starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View section, sectionLine;
        boolean haveTrackInfo = false;

        switch (id)
        {
        case 2:
            // Nothing is filled unless the dialog should show and its view exists.
            if (this.showingTrackInfo == false ||
                    this.trackInfoView == null)
            {
                return;
            }

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (tv != null)
                tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));

            section = trackInfoView.findViewById(R.id.artist_heading);
            sectionLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (section != null)
                    section.setVisibility(View.VISIBLE);

                if (sectionLine != null)
                    sectionLine.setVisibility(View.VISIBLE);

                if (tv != null)
                {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (section != null)
                    section.setVisibility(View.GONE);

                if (sectionLine != null)
                    sectionLine.setVisibility(View.GONE);

                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            section = trackInfoView.findViewById(R.id.album_heading);
            sectionLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (section != null)
                    section.setVisibility(View.VISIBLE);

                if (sectionLine != null)
                    sectionLine.setVisibility(View.VISIBLE);

                if (tv != null)
                {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (section != null)
                    section.setVisibility(View.GONE);

                if (sectionLine != null)
                    sectionLine.setVisibility(View.GONE);

                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            section = trackInfoView.findViewById(R.id.year_heading);
            sectionLine = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (section != null)
                    section.setVisibility(View.VISIBLE);

                if (sectionLine != null)
                    sectionLine.setVisibility(View.VISIBLE);

                if (tv != null)
                {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (section != null)
                    section.setVisibility(View.GONE);

                if (sectionLine != null)
                    sectionLine.setVisibility(View.GONE);

                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            section = trackInfoView.findViewById(R.id.shoutcast_heading);
            sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (section != null)
                    section.setVisibility(View.VISIBLE);

                if (sectionLine != null)
                    sectionLine.setVisibility(View.VISIBLE);

                if (tv != null)
                {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (section != null)
                    section.setVisibility(View.GONE);

                if (sectionLine != null)
                    sectionLine.setVisibility(View.GONE);

                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            section = trackInfoView.findViewById(R.id.description_heading);
            sectionLine = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (section != null)
                    section.setVisibility(View.VISIBLE);

                if (sectionLine != null)
                    sectionLine.setVisibility(View.VISIBLE);

                if (tv != null)
                {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        // The scroll is posted so that it runs after the new text has been laid
                        // out.
                        scrollView.post(new Runnable() {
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
                if (section != null)
                    section.setVisibility(View.GONE);

                if (sectionLine != null)
                    sectionLine.setVisibility(View.GONE);

                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            break;

        case 3:
            final AudioItem info = this.pendingItem;

            if (info != null)
            {
                // Streams use a StreamInfoTask on the URI, unless the URI equals lastBadHtml; in
                // that case the dialog opens at once with empty metadata.
                if (info.type.isStream())
                {
                    haveTrackInfo = isNewHtml(info.uri);

                    if (haveTrackInfo)
                    {
                        this.pendingItem = info;

                        StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata)
                            {
                                startTrackInfo(info, metadata);
                            }
                        });

                        infoTask = task;
                        task.execute(info.uri);
                    }
                    else
                    {
                        startTrackInfo(info, TrackMetadata.empty());
                    }
                }
                else
                {
                    this.pendingItem = info;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata)
                        {
                            startTrackInfo(info, metadata);
                        }
                    };

                    // Non-asset items are read by a MetadataFetchTask from the URI; assets are
                    // read by an AssetInfoTask from a file descriptor.
                    if (!info.isAsset())
                    {
                        MetadataFetchTask task = new MetadataFetchTask(listener);

                        infoTask = task;
                        task.execute(info.uri);
                        return;
                    }

                    // local info
                    AssetInfoTask task;

                    task = new AssetInfoTask(listener);

                    infoTask = task;

                    String filename = info.uri;
                    String contentFilename;

                    // The asset path joins the playlist folder and the file name: folder "Radio"
                    // and URI "a.mp3" give "Radio/a.mp3", while a null or empty folder uses
                    // "a.mp3" alone.
                    if (playlist == null || playlist.folder == null ||
                            "".equals(playlist.folder))
                        contentFilename = filename;
                    else
                        contentFilename = playlist.folder + "/" + filename;

                    try
                    {
                        AssetFileDescriptor afd = null;

                        afd = getAssets().openFd(contentFilename);

                        task.execute(afd);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;

                        if (this.handler != null)
                        {
                            this.handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    startTrackInfo(info, null);
                                }
                            });
                        }

                        return;
                    }
                }
            }
            else
            {
                // With no pending item, the progress dialog is removed and a "no track" toast is
                // shown.
                if (this.handler != null)
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3); // Getting Track Info
                            Toast.makeText(Radio155859.this,
                                    R.string.no_track,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
            }
            break;
        }
    }

    /**
     * Receives the playlist manager broadcasts registered in onStart.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String text;

            if ("net.mivorio.dev260045.app551366.Radio155859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether to push the list to the service is decided before playlist is replaced,
                // by comparing the service's list with the old one. The loaded list is then
                // reconciled with the service, shown, and saved back to the file, after which the
                // player UI and pause blink are refreshed.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist));

                // REPEAT_MODE defaults to OFF; a stored name that matches no constant makes
                // valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio155859_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    // A loaded playlist always starts with the stored repeat mode and with the
                    // shuffle mode from getPlaylistMode, whatever the file stored.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();

                    if (audioService != null &&
                            isPlayerActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app551366.Radio155859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There is no saved file to load, so the resource arrays are expanded instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app551366.Radio155859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED but without saving or syncing the UI. The spinner
                // started by expandPlaylist is hidden even when no playlist arrived.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio155859_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("net.mivorio.dev260045.app551366.Radio155859.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app551366.Radio155859.PlaylistManager.broadcast.ERROR".equals(action))
            {
                PlaylistStatus status;
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING needs
                // handling here, to stop the spinner.
                text = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");

                if (text != null)
                {
                    status = PlaylistStatus.valueOf(text);

                    switch(status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    default:
                        break;
                    }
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

    /**
     * Updates the player controls from AudioService broadcasts. Every broadcast is ignored unless
     * the service plays this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String text;
            String query;
            AudioService.PlaybackState state;
            RecyclerView.Adapter adapter;
            int progress;

            if (!isPlayerActive())
                return;

            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra names a PlaybackState constant; valueOf throws if it is missing
                // or unknown.
                query = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(query);

                switch (state)
                {
                // Stopped resets seek bar, time text and buttons, stops the blink, and blanks the
                // title unless it already shows the "no track" text. The seek bar is looked up
                // here on first use.
                case Stopped:

                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    text = "0:00";
                    setTimeText(text);
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null && timeCurrentText != null)
                    {
                        blinkTimer.stop();
                        timeCurrentText.setVisibility(View.VISIBLE);
                    }

                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }

                    break;

                // Playing and Preparing stop the blink and keep the time text visible, while
                // Paused starts the blink. Preparing also shows the service's now-playing text and
                // resets the position to zero.
                case Playing:
                    syncPlayerUi();
                    updatePlayPauseButtons(true);

                    if (blinkTimer != null && timeCurrentText != null)
                    {
                        blinkTimer.stop();
                        timeCurrentText.setVisibility(View.VISIBLE);
                    }

                    break;

                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null)
                        blinkTimer.start();
                    break;

                case Preparing:

                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    updatePlayPauseButtons(true);

                    if (blinkTimer != null && timeCurrentText != null)
                    {
                        blinkTimer.stop();
                        timeCurrentText.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    text = "0:00";
                    setTimeText(text);
                    break;

                default:
                    break;
                }

                // Every state change redraws all rows.
                adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action))
            {
                // The SEEK_POSITION extra, 0 when absent, sets the seek bar when it exists, and
                // sets the time text in both cases.
                if (seekBar != null)
                {
                    progress = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);

                    text = TimeFormat.format(progress);

                    setTimeText(text);
                }
                else
                {
                    progress = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);

                    text = TimeFormat.format(progress);
                    setTimeText(text);
                }
            }
            else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows the "no track" string. While stopped, a real title is
                // replaced by an empty one, which matches the Stopped handling above.
                text = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");

                if (text == null ||
                        text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action))
            {
                // Error messages replace the track title; a null message leaves the title as it
                // is.
                text = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");

                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
