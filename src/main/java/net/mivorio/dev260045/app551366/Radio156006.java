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
 * Registers as the click listener of the play, pause and stop buttons, and as both the row-click
 * and context-menu listener of PlaylistAdapter, which is why refreshList passes this three times
 * to the adapter.
 */
public class Radio156006 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding. In that case
     * onCreate loads the saved file through the playlist manager instead of building the list in
     * place. Kept across recreation under "PlaylistIsExpandable", and it gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Dispatches on the clicked view id. Play hands this playlist to the service and sends the
     * play action with the current index and player type 3. Pause and stop send only their
     * actions. Previous and next move the service when it is playing this playlist; otherwise they
     * move only the local index and redraw the list. Shuffle and repeat cycle their modes and
     * persist them.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service gets the playlist before the play intent is started, so the
                    // TRACK_INDEX extra is read against this playlist and not against whatever the
                    // service held before.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index falls back to 0; otherwise the playlist's own
                    // current index is replayed.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playerIntent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", currentIndex);
                    playerIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                    startService(playerIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            } else if (viewId == R.id.prev) {
                // isPlayingThisPlaylist is true only when audioService is non-null, so this branch
                // can dereference the service without its own null check.
                if (isPlayingThisPlaylist()) {
                    Intent playerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    // Not playing this list, so only the local selection moves, and the whole
                    // adapter is redrawn so the newly current row shows as selected.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    // MANUAL marks the step as user-driven; the same local-only path as previous
                    // applies when the service plays another list.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // getPlaylistMode reads the stored preference first, so the toggle flips the
                // persisted mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. The toast text confirms the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A null playlist or a null repeat mode counts as OFF. Taps cycle OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, so the first tap on a fresh list always gives
                // ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
            }
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is dropped. Any other position
     * starts that row through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row, using the group id as the action code and the item
     * id as the row position; onContextItemSelected decodes both. An invalid index leaves the menu
     * empty. Track info (group 6) is offered only when the row has an item, and the ringtone entry
     * also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position chosen in onCreateItemContextMenu, and the group id selects
     * the action. Every handled group returns true even when its allow flag is off, so the
     * selection is consumed rather than passed on. Unknown groups, and an item id of -1, go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // Setting a sound takes two steps. The write-settings permission is checked
                    // first; when it is missing, the system settings screen is opened, and
                    // onActivityResult (request 50) re-enters requestRingtonePermission with the
                    // remembered type and row. That method then handles the storage permission.
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE, position);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND, position);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text comes from the row's metadata; if it turns out empty,
                            // the app name is used in the listening_to text instead.
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultToolbarColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is parked in pendingInfoItem before showDialog, because
                        // onPrepareDialog for DIALOG_GET_TRACK_INFO reads it from there to start
                        // the lookup.
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only items that are cacheable and are not live streams are downloaded; the
                    // others fall through and still return true.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Cache this file and autoplay when finished.
                        int requestCode = RequestCodes.next();
                        // This local copy shadows the field with the same object; from here on it
                        // is only used to add the playlist id when a list exists.
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        // The play intent is sent later by the cache service once the download
                        // finishes. It carries the row index, player type 3, the playlist id, the
                        // manager's action prefix and the title, so the player can reopen the
                        // right list and track.
                        intent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", position);
                        intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX", Radio156006_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", trackTitle);
                        }
                        // A second PendingIntent lets the player reload the playlist file through
                        // the manager. It takes its own request code from RequestCodes.next(),
                        // separate from the play intent's code.
                        Intent loadPlaylistIntent = Radio156006_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // Without a PendingIntent there is nothing for the cache service to fire,
                        // so the user is told and the download is not queued.
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound it is called directly. Otherwise it is
                        // started with a DOWNLOAD intent carrying the URI, the autoplay flag and
                        // the same PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", playIntent);
                            startService(cacheIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Plain download with no autoplay, using the same bound-or-started
                        // fallback as group 11.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback, so
                // nothing happens while it is unbound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            // Groups 14 and 15 both start the chosen row.
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause applies only when the row is the current track of the list the service is
                // playing, so pausing a different row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    // Autoplay is switched off before pausing.
                    audioService.setAutoPlay(false);
                    Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                return true;
            case 18:
                // Group 18 stops the service when the row is the current track, and resets that
                // URI's cache size to 0 when the cache service is bound. changed turns true
                // whenever either happens, and only then is the list redrawn.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheSize(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the row's cached copy, either directly through the bound cache service
                // or by starting it with a DELETE intent for the URI.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    /**
     * Colour from onToolbarSwatchReady, painted on the music_controls background.
     */
    private int toolbarSwatch;
    /**
     * Last text given to setTrackTitle, stored even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection. It stays null until the connection completes and
     * is set back to null in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set in cacheConnection. While it is null, download and delete fall back to starting the
     * service with intents, and cancel and cache-size resets are skipped.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One file name shared by load, expand, save and the reload PendingIntent, so all of them
     * address the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio156006_playlist.json";
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The track-info dialog shows
     * results; the get-track-info dialog is a progress spinner shown while a lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Command types for the three sound targets. They are also used as permission request codes,
     * and onRequestPermissionsResult maps them back to RingtoneManager types.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;

    /**
     * Cancelled and cleared in onStop; its loops check isCancelled so the cancel takes effect
     * between items.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles each playlist URI's cache entry with the files on disk and with the player's
     * state on a background thread, then redraws the list on the main thread if anything changed.
     * The radio field has no constructor and must be set before execute, because every step goes
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio156006 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            // Set by every cache flag or status change; it decides whether onPostExecute redraws
            // the list.
            boolean changed = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                // When isCacheEnabled is false, useWiFi is false, so every cached entry loses its
                // flag and every DOWNLOADED entry falls back to NONE, whether or not its file
                // exists.
                boolean useWiFi = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                int i, count;

                if (radio.audioService != null) {
                    boolean isMyPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem;

                    // When the service plays a different list, an empty placeholder item stands in
                    // for the current one, and isMyPlaylist then keeps the current-row update
                    // below from running.
                    if (isMyPlaylist) {
                        currentItem = radio.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    count = radio.playlist.size();
                    for (i = 0; i < count; ++i) {
                        // Checked on each item, so a cancel from onStop stops the scan before the
                        // next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (radio.audioCacheService.hasEntry(uriString)) {
                                CacheItem ci = radio.audioCacheService.getEntry(uriString);
                                // Example: an entry flagged cached whose file has vanished gets
                                // its flag cleared. A DOWNLOADED entry whose file exists gets
                                // flagged; if the file is missing, it is reset to NONE.
                                if (ci.cached) {
                                    if (!(useWiFi && radio.isCachedFileAvailable(ci.fileName))) {
                                        radio.audioCacheService.setFlag(uriString, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (useWiFi && radio.isCachedFileAvailable(ci.fileName)) {
                                        radio.audioCacheService.setFlag(uriString, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued entries start downloading only when auto-download is on
                                // and the item is cacheable and not a live stream.
                                CacheItem.CacheState state = ci.status;
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isMyPlaylist || !isCurrent) {
                                        radio.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row of this list takes its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                            // state leaves the entry unchanged.
                            if (isMyPlaylist && isCurrent) {
                                CacheItem.CacheState state;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    radio.audioCacheService.setStatus(uriString, state);
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the file-versus-flag reconciliation runs; no
                    // playback status is touched.
                    count = radio.playlist.size();
                    for (i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (radio.audioCacheService.hasEntry(uriString)) {
                                CacheItem ci = radio.audioCacheService.getEntry(uriString);
                                if (ci.cached) {
                                    if (!(useWiFi && radio.isCachedFileAvailable(ci.fileName))) {
                                        radio.audioCacheService.setFlag(uriString, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (useWiFi && radio.isCachedFileAvailable(ci.fileName)) {
                                        radio.audioCacheService.setFlag(uriString, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast cannot fail.
            Boolean boolResult = (Boolean) result;

            // A task cancelled in onStop skips the redraw even if it finished its scan.
            if (!isCancelled()) {
                if (boolResult.booleanValue()) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The screen's copy of the list. onServiceConnected may swap it for the service's copy of the
     * same list, and PlaylistManagerReceiver replaces it whenever the manager loads or expands a
     * playlist.
     */
    private Playlist playlist;
    private ArtworkLoader playlistHolder;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet set. onCreate fills it from AppInfo.getAppNameResId, and the share fallback
     * passes it to AppInfo.getAppName.
     */
    int defaultToolbarColor = -1;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Colour for the play, pause and stop icons and the two text views. applyToolbarColor replaces
     * it with the theme's text colour or with a given colour.
     */
    private int ringtoneColor = 0xdfffffff;
    private int controlColor = 0xdfffffff;
    /**
     * serviceBound is set by the connection callback; serviceBinding marks a bind already
     * requested, so onStart does not bind twice before the callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which sound and share entries the row context menu offers, and they are
     * checked again when an entry is picked.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * True when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows it once the refresh item is available.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private View trackInfoView;
    private final Handler handler = new Handler();
    /**
     * Command type and row position remembered across the permission dialogs and the settings
     * screen; -1 in either field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestSubtype = -1;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and re-applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to start. It is saved as "GettingTrackInfo", so a
     * recreated screen resumes the lookup.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * URL compared by isNewTrackInfo; a live stream whose URL equals it skips the network lookup
     * and gets empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * Row to start playing, read once from the launch intent; whichever runs first,
     * onServiceConnected or refreshList, consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    /**
     * Handles the playlist manager's local broadcasts. LOADED and EXPANDED adopt the manager's
     * current playlist with the stored repeat and shuffle modes and hand it to the player.
     * NOT_LOADED starts an expansion instead. An ERROR only matters when expansion failed, which
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it tests whether the service held
                // nothing or held the old version of this list; only then is the new list pushed
                // into the service below.
                boolean syncAudioService = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                // The stored name must be a RepeatMode constant, since valueOf throws for any
                // other string; with no stored value it defaults to OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio156006_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Repeat is taken from REPEAT_MODE and shuffle from getPlaylistMode on every
                    // load and expand, whatever the saved file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Now make sure that the UI displays the playlist.
                    refreshList();
                    // Saving right after a load writes the file back with the modes just applied.
                    savePlaylist();

                    if (syncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // If the service is paused on this list, the elapsed time resumes blinking to
                    // show the pause.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays, which
                // will end in PLAYLIST_EXPANDED or an error.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncAudioService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio156006_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Now make sure that the UI displays the playlist.
                    refreshList();

                    if (syncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is stopped even when the manager had no playlist to hand over.
                hideRefreshMenu();
            } else if ("net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action
            } else if ("net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status string is turned into a PlaylistStatus by valueOf, so it must
                    // match a constant name.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusString);

                    switch (statusCode) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // No action
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            // No action
                            break;
                    }
                }
            }
        }
    }
    /**
     * On connect, the screen takes the service from the binder, refreshes the controls and
     * reconciles playlists. A non-empty service list that is the same list replaces the local
     * copy, so index and state match the player. An empty or missing service list receives ours,
     * and a different list is left alone. Pending autoplay then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            syncPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of this playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The audio service has no playlist, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launch intent wins over the generic pending flag;
                // either way both are cleared, so autoplay runs at most once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect, stores the cache service and names its two data files, the shared audio cache
     * and this screen's playlist cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCacheFileName("audio_cache.dat");
            audioCacheService.setPlaylistCacheFileName("Radio156006_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistHolder = null;
        }
    };

    /**
     * Whether to start the first track once the service and the playlist are ready.
     */
    private boolean autoPlayPending;

    /**
     * Set while the instance is being retained across a configuration change.
     */
    private boolean retainingInstance;

    // Handle playlist progress blinking.
    private boolean progressVisible = false;
    /**
     * Each tick shows or hides the elapsed-time view and then flips progressVisible. Starting from
     * false, the first tick hides the view, the second shows it, and so on. Callers that stop it
     * set the view VISIBLE so it is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(
                                progressVisible ? View.VISIBLE : View.INVISIBLE);
                        progressVisible = !progressVisible;
                    }
                }
            }
    );
    /**
     * Polls the player's position once per second and reposts itself only while the service is
     * playing, so the chain ends on its own after pause or stop. A position of -1 means there is
     * none and shows "0:00". The chain runs on the seek bar when there is one, otherwise on the
     * time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msecs = audioService.getPosition();
                    if (msecs != -1) {
                        seekBar.setProgress(msecs);
                        setTimeText(TimeFormat.format(msecs));
                    } else {
                        seekBar.setProgress(msecs);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int msecs = audioService.getPosition();
                    if (msecs != -1) {
                        setTimeText(TimeFormat.format(msecs));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Reacts to the player's local broadcasts only while it is playing this screen's playlist.
     * State changes swap the play and pause buttons, control the blinking and reset progress and
     * title, and every state change ends with a full list redraw. Position, now-playing text and
     * error broadcasts update the time and title views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops any blinking and rewinds the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                // Stop blinking the track duration.
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        syncPlayerUi();
                        updateControlButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                // Stop blinking the track duration.
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused swaps back to the play button and starts blinking the elapsed time.
                    case Paused:
                        updateControlButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls the seek-bar reference, so it is looked up again here
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                // Stop blinking the track duration.
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A title other than no_track is cleared on stop; a screen already showing
                        // no_track keeps it.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as 0 ms, which displays as the start of the track.
                    int msecs = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msecs);
                    setTimeText(TimeFormat.format(msecs));
                } else {
                    int msecs = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(msecs));
                }
            } else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the player is
                // stopped, unless the title currently reads no_track; for example, a late text
                // arriving after stop leaves the title empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState pbState = audioService.getState();
                        if (pbState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)) {
                // No action
            } else if ("net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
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
     * Builds the share text as title, then the present parts of album, artist and year in
     * parentheses, then the URI for remote items, all wrapped in the listening_to format. Example:
     * title "A", no album, artist "B", year "C" gives "A (B, C)", and a remote URI "u" makes it "A
     * (B, C) u". Without a title, only the URI is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveArtist) {
                        title = title + artist;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlayingText = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * Remembers the command and row, then runs the command at once if storage writing is already
     * granted, clearing the pending values. Otherwise it asks for the permission, showing a
     * rationale dialog first when Android says one is due. The answer arrives in
     * onRequestPermissionsResult, which reads the remembered row.
     */
    private void requestRingtonePermission(int commandType, int presetIndex) {
        pendingRequestType = commandType;
        pendingRequestSubtype = presetIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (commandType) {
                case RINGTONE:
                    setAsRingtone(presetIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND:
                    setAsRingtone(presetIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND:
                    setAsRingtone(presetIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestSubtype = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the command type read when the button is
                                // pressed, so onRequestPermissionsResult can map it back to the
                                // right sound type.
                                ActivityCompat.requestPermissions(Radio156006.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestSubtype = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestSubtype = -1;
                    }
                };
                showPermissionDialog(message, okListener, cancelListener);
            } else {
                // Without a rationale the system prompt appears directly, with the command type as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        commandType);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row index is valid,
     * the track is not a live stream and, for ringtones only, a phone radio exists. It then starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Each
     * failed check shows its own toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ringtone type is refused there.
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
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

    /**
     * Maps the three RingtoneManager types to their display names for the toasts; any other value
     * throws IllegalArgumentException.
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

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit in
     * milliseconds. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.action.LOAD", null, this, Radio156006_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(serviceIntent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio156006_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings permission screen.
        if (requestCode == 50) {
            // On return from the settings screen, a granted permission moves the remembered
            // command on to the storage-permission step; a refusal discards it. Both remembered
            // values must be set to resume.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestSubtype != -1) {
                    requestRingtonePermission(pendingRequestType, pendingRequestSubtype);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestSubtype = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * The track-info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; closing it either way clears
     * showingTrackInfo. The progress dialog's cancel stops the running lookup and removes the
     * dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                };

                progressDialog.setOnCancelListener(onCancelListener);
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }
    /**
     * For the info dialog, each section hides its heading, divider and text when its value is
     * empty, and the title falls back to track_has_no_title. For the progress dialog, the lookup
     * is chosen by item kind: a live stream uses StreamInfoTask, or empty metadata when its URL
     * matches lastBadHtml; an asset uses AssetInfoTask on a file descriptor; any other item uses
     * MetadataFetchTask.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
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
                        } else {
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
                        } else {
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
                        } else {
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
                        } else {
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

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the saved offset is applied after the text has
                                    // been laid out; scrolling before layout would have no content
                                    // to move through.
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
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem audioItem = pendingInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Only a URL other than lastBadHtml triggers a network lookup; a repeated
                        // bad URL goes straight to the empty result below.
                        if (isNewTrackInfo(audioItem.uri)) {
                            pendingInfoItem = audioItem;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            });
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, TrackMetadata.empty());
                        return;
                    }
                    pendingInfoItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(audioItem, metadata);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and file "a.mp3" open "music/a.mp3" in the
                            // assets; a null or empty folder opens just "a.mp3".
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }
                    MetadataFetchTask task = new MetadataFetchTask(listener);
                    infoTask = task;
                    task.execute(new String[]{audioItem.uri});
                    return;
                }
                // With no item to look up, for example after a restore without one, the progress
                // dialog is removed on the next message-loop turn instead of inside its own
                // preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    // Hooks of the track info helpers: end the lookup, new content, prepare the dialog.
    void clearTrackInfoState() {
        infoTask = null;
        pendingInfoItem = null;
    }
    /**
     * Resets the saved scroll offset, so new content opens at the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }
    void prepareTrackInfoDialog() {
    }
    /**
     * Called from the lookup listeners. It clears the lookup state at once, then on the handler's
     * thread swaps the progress dialog for the filled info dialog with its scroll reset to the
     * top. The handler belongs to the thread that built the activity, which keeps the dialog calls
     * off the task's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }
    /**
     * Metadata counts as real only when it is non-null and is not the object returned by
     * TrackMetadata.empty(), compared by reference. Real metadata appends the song to the title,
     * for example "Station" and "Song" give "Station", two line breaks, then "Song", and builds a
     * status block. Artist, album and year are always blanked, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String status;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String br = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + br + br + metadata.getSongTitle() : item.title;
            // A non-zero streamStatus shows online, zero shows offline; the next lines show
            // current and unique listeners, peak, maximum and bitrate, one per line.
            status = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + br
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }

        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * False when the cache service is unbound or the name is empty; otherwise the file at the
     * service's local path for that name must exist.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }
    /**
     * Remembers the command and row, then offers to open the system write-settings screen for this
     * package with request code 50. Declining or cancelling clears the pending values.
     * onActivityResult resumes the flow after the screen closes.
     */
    private void requestWriteSettingsPermission(int commandType, int presetIndex) {
        pendingRequestType = commandType;
        pendingRequestSubtype = presetIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                String action;

                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent intent = new Intent(action);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestSubtype = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestSubtype = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }
    /**
     * OK and Cancel share one click listener, which tells them apart by button id; dismissing the
     * dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * The request codes are the command types set in requestRingtonePermission. A grant runs the
     * matching sound command for the remembered row. The pending values are cleared after every
     * result, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestSubtype, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestSubtype, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestSubtype, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingRequestType = -1;
        pendingRequestSubtype = -1;
    }

    /**
     * A swatch of -1 means none, leaving the controls' background as it was; the toolbar colours
     * are applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int defaultColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout root = (LinearLayout) findViewById(R.id.music_controls);
            if (root != null) root.setBackgroundColor(toolbarSwatch);
        }
        applyToolbarColor(defaultColor);
    }
    /**
     * A colour of -1 means the theme decides: the toolbar theme's text colour becomes the icon and
     * text colour, and its tint of that colour becomes controlColor. If the theme attribute is
     * missing, the previous colour is kept. The play, pause and stop icons and the title and time
     * texts are then tinted.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarSwatch = ThemeUtils.createThemedContext(this, toolbarThemeId);
                color = ThemeUtils.getTextColor(toolbarSwatch);
                ringtoneColor = color;
            }
        } else {
            ringtoneColor = color;
        }
        controlColor = ringtoneColor;

        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarSwatch = ThemeUtils.createThemedContext(this, toolbarThemeId);
            controlColor = ThemeUtils.getTintColor(toolbarSwatch, ringtoneColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(ringtoneColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(ringtoneColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(ringtoneColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(ringtoneColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(ringtoneColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Setup order: inflate the radio controls into the stub, wire the buttons, create the list,
     * restore saved dialog and title state, read the launch autoplay row, then obtain the
     * playlist. When the manager is idle, an expandable list is loaded from file and any other
     * list is built in place. When the manager is busy, only the flags are set and the spinner is
     * shown if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Change the top toolbar's title from the default.
        setToolbarTitle(R.string.Radio156006_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub receives the radio_controls layout before inflation; if inflation yields
            // nothing, the stub is hidden.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showToolbar;
        if (defaultToolbarColor == -1) {
            defaultToolbarColor = AppInfo.getAppNameResId(this);
        }
        AudioItem item;

        if (savedInstanceState != null) {
            // The chained assignment sets both flags from the saved value, and a pending lookup
            // below also forces showToolbar to true.
            showToolbar = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            item = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingInfoItem = item;
            if (item != null) {
                showToolbar = true;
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

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showToolbar = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh launch, so recreating the screen does not replay the autoplay
            // request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Radio156006_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio156006_track_types, R.array.Radio156006_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A limit of 0 is passed instead
                // when a track-info dialog was showing or being fetched.
                long maxAge = (!showingTrackInfo && !showToolbar) ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // The in-place build uses the same path, source, shuffle from preferences, repeat
                // OFF and class-name id that expandPlaylist uses, so both routes yield the same
                // playlist identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio156006/radio_playlist_551366_260045_156006";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio156006_track_files, R.array.Radio156006_track_titles, R.array.Radio156006_track_descriptions, R.array.Radio156006_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = this.getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio156006_track_types, R.array.Radio156006_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The manager is already expanding for an earlier instance, so the spinner is
            // requested; it appears once the menu exists.
            if (Radio156006_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the colours from the toolbar theme.
        applyToolbarColor(-1);
    }
    /**
     * Cancels any running info lookup and drops the service reference before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }
    /**
     * Share is forced into the action bar with its own icon, or removed when hidden. The refresh
     * item is kept only when refreshNeeded, and a spinner requested earlier is attached now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position and player state are saved before expansion, so refreshList
                // can scroll back to the same row afterwards.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // The player's own now-playing text is preferred, unless it equals no_track; a
                // remote current item adds its URI. Without a playing track, the text is built
                // from the playlist's current row.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultToolbarColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }
    /**
     * Stores the first fully visible row (0 when none) as "listIndex" in this activity's own
     * preferences, plus the playlist's player state and current index. refreshList reads listIndex
     * back to restore the scroll position; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * After the screen returns from the background, an expandable list is refreshed from the
     * manager's recorded status: EXPANDED triggers a new expansion, and SAVED reloads the file
     * with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus statusCode = Radio156006_PlaylistManager.readStatus(this);
            if (statusCode == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (statusCode == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }
    /**
     * Saves the lookup item, bad URL, dialog flag, info fields, menu flags and title under the
     * keys onCreate reads back. The info dialog's scroll offset is read live from its scroll view.
     */
    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);

        if (pendingInfoItem != null) {
            instanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        instanceState.putString("LastBad7Html", lastBadHtml);

        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);

        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);

        instanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        instanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        instanceState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Binds the player once, guarded by serviceBinding, and registers the player, ringtone and
     * playlist-manager receivers on the local broadcast manager. onStop unregisters and nulls each
     * receiver, so every start registers fresh ones. The controls are then synced with whatever
     * the service is doing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action carries
            // player type 3 like the other intents sent from this screen.
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app551366.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlayerUi();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache scan, unbinds, unregisters all three receivers, stops blinking while leaving the time
     * visible, and ends the progress polling. The view references are dropped so they are looked
     * up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio156006_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (timeCurrentView != null) {
            if (blinkTimer != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // A null title view makes the next syncPlayerUi re-read the now-playing text, which it
        // does only when this reference is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * True only when the service is bound and holds a playlist that isSameAs this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }
    /**
     * Before Android M (API 23) no runtime write-settings grant exists, so the result is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean writePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writePermission = Settings.System.canWrite(this);
        }
        return writePermission;
    }
    /**
     * Counts the phone as available when no TelephonyManager is returned, and otherwise only when
     * the phone type is not NONE.
     */
    private boolean isPhoneAvailable() {
        boolean isPhoneAvailable = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null) {
            isPhoneAvailable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhoneAvailable;
    }
    /**
     * The stored preference wins. Without one, the mode comes from this playlist, then from the
     * service, and finally SEQUENTIAL. A stored value that is not a constant name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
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
     * Applies the mode to the local list and to the service's list, which may be different
     * objects, then persists it under "PLAYLIST_MODE" so getPlaylistMode and later loads reuse it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Pushes the mode through the service, sets it on the local list and stores it as
     * "REPEAT_MODE", which PlaylistManagerReceiver re-applies after every load or expansion.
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
     * One Toast is reused, so rapid mode taps replace its text instead of queueing a line of
     * toasts.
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
    private Toast toast = null;
    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; listIndex lives separately in
     * getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Playing counts only when the service plays this list. Example: the service plays another
     * screen's list, so playing becomes false and the play button shows while pause is hidden.
     */
    private void updateControlButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Runs only while the service plays this list. It refreshes the title when no view reference
     * is held, shows the position (0:00 when -1 or no track), restarts the one-second polling
     * while playing and swaps the buttons. Removing the callbacks first keeps at most one polling
     * chain alive.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int msecs = audioService.getPosition();
                String timeText = msecs != -1 ? TimeFormat.format(msecs) : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }
    // Hands the new playlist to the audio service, keeping its current track selected
    // when the service already plays a copy of the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list equals the activity's current list, index carrying is
                // skipped. A different list that is not the same playlist ends the method without
                // handing anything over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is kept only when it still points at the track the
                    // service is playing. Otherwise that track is searched in the new list, first
                    // as an item and then by URI, and an index not found stays -1 and is not
                    // applied.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem oldCurrentItem = audioService.getCurrentItem();
                        if (oldCurrentItem != null) {
                            index = newPlaylist.indexOf(oldCurrentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(oldCurrentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /**
     * Builds an empty playlist with this screen's path, shuffle from preferences, repeat OFF and
     * class-name id, and makes it the manager's current playlist. It then asks the manager to fill
     * it from the four resource arrays and save it to PLAYLIST_FILENAME. The spinner stays until
     * EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio156006_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio156006/radio_playlist_551366_260045_156006";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist expandingPlaylist = expander.build();
        Radio156006_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

        serviceIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio156006_track_files);
        serviceIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio156006_track_titles);
        serviceIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio156006_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio156006_track_types);
        serviceIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshMenu();
    }
    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
     * saved "listIndex". When the service is bound, pending autoplay starts if the service is
     * stopped, or is paused on a different list; the explicit row wins over the generic flag,
     * which is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio156006);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.isSameAs(servicePlaylist);
                    boolean shouldPlay = false;
                    if (audioService.isStopped()) {
                        shouldPlay = true;
                    } else if (audioService.isPaused()) {
                        if (!sameList) {
                            shouldPlay = true;
                        }
                    }
                    if (shouldPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.isSameAs(servicePlaylist);
                    boolean shouldPlay = false;
                    if (audioService.isStopped()) {
                        shouldPlay = true;
                    } else if (audioService.isPaused()) {
                        if (!sameList) {
                            shouldPlay = true;
                        }
                    }
                    if (shouldPlay) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }
    /**
     * Sets the current index, reads the item through the adapter, and needs both the item and the
     * service to go on. The service gets the list with autoplay off and a play intent for that
     * index. Dropping the title view forces a title refresh, and an unbound service is bound with
     * the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // The service is already connected. Update UI.
                syncPlayerUi();
            }
        }
    }
    /**
     * Puts an indeterminate ProgressBar in the refresh item's place. Before the menu exists, it
     * only records the request for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            refreshInProgress = false;
        } else {
            // Shown once the options menu has been created.
            refreshInProgress = true;
        }
    }
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }
    /**
     * statusText is updated even when no title view is found, so a later save or a stop check
     * still sees the latest text.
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
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }
    /**
     * The manager reads the playlist from its static current-playlist slot, so the slot is set
     * before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.action.SAVE", null, this, Radio156006_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio156006_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }
}
