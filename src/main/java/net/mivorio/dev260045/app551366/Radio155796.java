/*
 * Shows a radio playlist in a list and drives playback through a bound audio service. The user can
 * play, pause, stop and step through tracks, and each row has context actions: set as a sound,
 * share, show info, and cache operations. When the playlist can be expanded, onCreate asks a
 * playlist manager service to load a saved JSON copy. Otherwise it builds the playlist directly
 * from resource arrays. The manager replies with local broadcasts, which PlaylistManagerReceiver
 * handles by installing the playlist, syncing it into the audio service and refreshing the
 * adapter. Playback changes arrive through AudioServiceReceiver and the service connection, which
 * update the title, elapsed time, seek bar and play/pause buttons. onStart binds the service and
 * registers the receivers, and onStop releases both, so UI updates happen only between those two
 * calls.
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
 * The activity is its own click listener for the transport buttons and the adapter's row-click and
 * context-menu listener, so every user action on the list and controls is routed back into methods
 * of this class.
 */
public class Radio155796 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the audio
     * service's playback state, off the UI thread. It returns whether any record changed so
     * onPostExecute can redraw the list. Every step reads through the activity field, so that
     * field must be set before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object obj[])  {
            // Starts false and is set by every record write below; it alone decides whether the
            // list is redrawn afterwards.
            boolean dataChanged = false;
            // Without a playlist and a bound cache service there is nothing to reconcile, and the
            // task returns false, so no redraw happens.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once, so a whole pass uses one consistent view even if
                // they change while the loop runs.
                boolean caching = CacheSettings.isCachingEnabled();
                boolean downloading = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays a different playlist, comparing against an empty item
                    // means no row in this list counts as the current track.
                    boolean isCurrentPlayist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem audioItem = isCurrentPlayist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = activity.playlist.size();
                    // Checking isCancelled on every item lets cancel(true) from onStop end a long
                    // pass early instead of finishing the whole list.
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            // Cache records are keyed by the item's uri, so two rows with the same
                            // uri share one record.
                            String cacheKey = ai.uri;
                            boolean isSameTrack = ai.isSameTrack(audioItem);
                            if (activity.cacheService.hasCacheItem(cacheKey)) {
                                CacheItem ci = activity.cacheService.getCacheItem(cacheKey);
                                // A record already marked cached is downgraded when caching is off
                                // or its file is gone. For example, with caching on and the file
                                // deleted, setCached(key, false) runs and the list is marked for a
                                // redraw.
                                if (ci.cached) {
                                    if (!(caching && activity.cachedFileExists(ci.fileName))) {
                                        activity.cacheService.setCached(cacheKey, false);
                                        dataChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (caching && activity.cachedFileExists(ci.fileName)) {
                                        activity.cacheService.setCached(
                                            cacheKey, true);
                                    } else {
                                        activity.cacheService.setState(
                                            cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheState = ci.state;
                                // Queued items start downloading only while auto-download is
                                // enabled, and live streams or non-downloadable items are never
                                // sent to the cache service.
                                if (downloading && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.cacheService.download(ai.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING)
                                && (!isCurrentPlayist || !isSameTrack)) {
                                    activity.cacheService.setState(cacheKey, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When the service is stopped,
                            // nothing is written for that row here.
                            if (isCurrentPlayist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(
                                            cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(
                                            cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(
                                        cacheKey, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the file-versus-record reconciliation
                    // runs; playback marks are neither set nor cleared.
                    int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String cacheKey = ai.uri;
                            if (activity.cacheService.hasCacheItem(cacheKey)) {
                                CacheItem ci = activity.cacheService.getCacheItem(cacheKey);
                                if (ci.cached) {
                                    if (!(caching && activity.cachedFileExists(ci.fileName))) {
                                        activity.cacheService.setCached(cacheKey, false);
                                        dataChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (caching && activity.cachedFileExists(ci.fileName)) {
                                            activity.cacheService.setCached(
                                                cacheKey, true);
                                    } else {
                                        activity.cacheService.setState(
                                            cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed because the raw AsyncTask signature passes Object to
            // onPostExecute, which casts it back.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj)  {
            boolean dataChanged = (Boolean)obj;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Radio155796 activity;

    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expansion, and ERROR can end the refresh spinner. SAVED is
     * received but ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or is playing the one being replaced, meaning the service should
                // follow the new instance.
                boolean playlistMatchesPlaying = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSame(playlist));
                // The repeat mode comes from the shared preferences written by setRepeatMode, with
                // OFF as the default. A stored name that is not a RepeatMode constant makes
                // valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the playlist through a static holder rather than the intent,
                // so the broadcast itself carries no playlist data.
                Playlist newPlaylist = Radio155796_PlaylistManager.getCurrentPlaylist();
                // When the holder is empty, the receiver changes nothing and the screen keeps its
                // previous playlist.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before the adapter update so the new instance already carries
                    // the service's current index and player state when the rows are drawn.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // After a load, the playlist with the restored modes is written back. The
                    // EXPANDED branch skips this because expandPlaylist already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    if (playlistMatchesPlaying) {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is the same value this screen sends in every PLAYER_TYPE
                        // extra, keeping the service's notion of its caller consistent.
                        audioService.playerType = 3;
                    }
                    shouldDelayShowUpAd();
                    isTimeDisplayed();
                    updateNowPlaying();
                    // If the service is paused on this playlist, the elapsed-time blinker resumes,
                    // because a newly installed playlist would otherwise show a steady paused
                    // time.
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    isCacheEnabled();
                }
            } else {
                if ("net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // A failed load falls back to rebuilding from resources. The spinner that
                    // expandPlaylist shows stays until EXPANDED or an ERROR_EXPANDING status
                    // arrives.
                    expandPlaylist();
                } else if ("net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean playlistMatchesPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().isSame(playlist));
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                            getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    Playlist newPlaylist = Radio155796_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        updateAdapter();
                        if (playlistMatchesPlaying) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                        isCacheEnabled();
                    }
                    // Called even when the holder was empty, so a completed expansion never leaves
                    // the spinner running.
                    hideRefreshProgress();
                } else if (!"net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if ("net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.broadcast.ERROR".equals(action)) {
                        // The status extra must be a PlaylistStatus constant name; any other text
                        // makes valueOf throw.
                        String statusString = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
                        if (statusString != null) {
                            switch (PlaylistStatus.valueOf(statusString)) {
                                // Only an expansion error stops the spinner. Load and save errors
                                // leave the screen as it is.
                                case ERROR_EXPANDING:
                                    hideRefreshProgress();
                                    break;
                                case ERROR_LOADING:
                                case ERROR_SAVING:
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Both ringtone-service actions are accepted and then left without handling, so this screen
     * shows nothing when a sound assignment succeeds or fails.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the control panel and list. Everything is gated on
     * isPlayingPlaylist, so broadcasts about a playlist other than the one shown here are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must be a PlaybackState constant name, since valueOf is
                    // applied to it directly.
                    String state = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                    // The player type extra is read and its value discarded.
                    intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Entering Playing stops the blinker and forces the time visible, because
                        // the blinker may have stopped at an invisible phase.
                        case Playing:
                            shouldDelayShowUpAd();
                            isTimeDisplayed();
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // onStop clears seekBar, so it is looked up again here. The time then
                        // resets to 0:00 and the play button returns.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared only when it shows something other than the
                            // no_track text, so an idle screen keeps that placeholder rather than
                            // going blank.
                            if (statusText != null &&
                              !statusText.equals(
                                  getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing already counts as playing for the buttons, so pause shows at
                        // once. The time and seek bar reset to zero for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows so per-row state indicators follow the
                    // service, even when the top-level state did not change the controls.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // With a seek bar present, the bar and the time text both take the broadcast
                    // position. Without one, only the text is updated. Both fall back to position
                    // 0 when the extra is missing.
                    if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTime(
                                TimeFormat.format(position));
                        } else {
                            isTimeDisplayed();
                            int position = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                            setCurrentTime(
                                TimeFormat.format(position));
                        }
                    } else {
                        if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            isNowPlayingDisplayed();
                            String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
                            // A null or empty now-playing text is replaced by the no_track string,
                            // so the title is never blank from this path.
                            if (nowPlaying == null || nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.no_track);
                            } else {
                                // While the service is stopped and the title shows something other
                                // than no_track, incoming text is replaced by an empty string. For
                                // example, stopped with title "Song A" and incoming "Song B" gives
                                // an empty title, matching the clearing done on Stopped.
                                boolean dataCleared = false;
                                if (audioService != null &&
                                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                                        statusText != null &&
                                        !statusText.equals(
                                            getString(R.string.no_track))) {
                                    dataCleared = true;
                                }
                                if (dataCleared) {
                                    nowPlaying = "";
                                }
                            }
                            setTrackTitle(nowPlaying);
                        } else {
                            // TRACK_CHANGED is excluded first and is otherwise unhandled. Only
                            // ERROR reaches the title, showing its message when one is present.
                            if (!"net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)
                                    && "net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
                                String message = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
                                if (message != null) {
                                    setTrackTitle(message);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Every broadcast it receives just calls isCacheEnabled, which returns a constant, so it has
     * no visible effect on the screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }

    }

    /**
     * Builds share text for an item. It forms "title (album, artist, year)" with empty parts and
     * their commas skipped, appends a space and the uri for URL items, falls back to the uri when
     * there is no title, and wraps the result in the listening_to string.
     */
    private String getListeningText(AudioItem audioItem) {
        String detail = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean gotAlbum = (album != null) && (album.length() > 0);
                boolean gotArtist = (artist != null) && (artist.length() > 0);
                boolean gotYear = (year != null) && (year.length() > 0);
                // The parenthesis is added only when at least one detail exists. For example,
                // title "Song", artist "X" and year "1999" with no album give "Song (X, 1999)",
                // and title alone stays "Song".
                if (gotAlbum || gotArtist || gotYear) {
                    String line = title + " (";
                    if (gotAlbum) {
                        line += album;
                        if (gotArtist) {
                            line += ", ";
                            line += artist;
                        }
                        if (gotYear) {
                            line += ", ";
                            line += year;
                        }
                    } else if (gotArtist) {
                        line += artist;
                        if (gotYear) {
                            line += ", ";
                            line += year;
                        }
                    } else if (gotYear) {
                        line += year;
                    }
                    line += ")";
                    title = line;
                }
                // The title is non-empty here, so URL items always get a space before the uri.
                if (audioItem.isUrl()) {
                    title = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                detail = title;
            } else {
                // With no title, the uri is used. If that is also empty, detail stays empty and
                // listening_to is formatted with an empty argument, which callers detect through
                // the result's length.
                String detailUrl = audioItem.uri;
                if (detailUrl != null && detailUrl.length() > 0) {
                    detail = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, detail);
    }


    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // The screen's playlist is handed to the service first so that TRACK_INDEX, the
                // playlist's current position or 0 without a playlist, indexes the same list the
                // service plays.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                        "net.mivorio.dev260045.app551366.extra.TRACK_INDEX",
                        playlist != null ? playlist.getPosition() : 0);
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    // Both calls only return values, which are discarded here and at the other
                    // call sites.
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves to the previous track.
                // Otherwise only the local selection moves and the list is redrawn, without
                // starting playback. With no playlist, an error toast shows.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Mirrors previous. A local advance passes the MANUAL reason so the playlist can
                // tell it apart from advances at the end of a track.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so one tap always switches between
                // exactly SEQUENTIAL and SHUFFLE.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                    // playlist, the mode is treated as OFF, so the first tap stores ONE_TRACK in
                    // the service and preferences.
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Encodes the chosen action as the menu group id and the row position as the item id, which
     * onContextItemSelected decodes. Positions outside the playlist produce an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Info (group 6) is offered only when the row resolves to an item. A null item
                // gets the generic header with no info entry.
                menu.add(
                    6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a telephony-capable device. The three sound flags
            // are declared false, while the share flag is declared true.
            if (ringtoneEnabled) {
                if (isPhoneDevice()) {
                    menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(
                    2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                    3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(
                    4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemId;
        itemId = item.getItemId();
        // An item id of -1 carries no row position, so such items go straight to the superclass.
        if (itemId != -1) {
            // The group id chooses the action, and itemId is the playlist position recorded by
            // onCreateItemContextMenu.
            int index = item.getGroupId();
            switch (index) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // Sound assignment is a two-step permission flow: system write-settings
                        // access first, through the settings screen and result code 50, then
                        // external storage permission inside requestSetSound.
                        if (!canWriteSettings()) {
                            requestWriteSettings(1, itemId);
                        } else {
                            requestSetSound(1, itemId);
                        }
                    }
                    break;

                case 2: // notification
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(2, itemId);
                        } else {
                            requestSetSound(2, itemId);
                        }
                    }
                    break;

                case 3: // alarm
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(3, itemId);
                        } else {
                            requestSetSound(3, itemId);
                        }
                    }
                    break;

                case 4: // share
                    if (shareItemEnabled) {
                        // intent stays null when there is nothing to share, so only a built SEND
                        // intent is started.
                        intent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String chosenText = getListeningText(selectedItem);
                                // An empty listening text falls back to listening_to with the app
                                // name resolved from defaultTitleIndex.
                                boolean isChosen = chosenText.length() != 0;
                                if (!isChosen) {
                                    chosenText = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, defaultTitleIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", chosenText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // The live-stream check's result is discarded; info is requested for
                            // every kind of item.
                            selectedItem.type.isLiveStream();
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // for id 3 starts the fetch from this field and removes the dialog
                            // when it is null.
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable()) {
                                if (!selectedItem.type.isLiveStream()) {
                                    // Each PendingIntent gets a fresh request code. PendingIntent
                                    // matching ignores extras, so reusing a code would return an
                                    // earlier intent carrying another track's index.
                                    int autoPlayRequest = RequestCodes.next();
                                    Playlist currentPlaylist = playlist;
                                    String currentFileName = selectedItem.title;
                                    PendingIntent serviceIntent = null;
                                    // Build intent to play file
                                    Intent audioServiceIntent = new Intent(
                                        "net.mivorio.dev260045.app551366.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                    audioServiceIntent.putExtra(
                                        "net.mivorio.dev260045.app551366.extra.TRACK_INDEX",
                                        itemId);
                                    audioServiceIntent.putExtra(
                                        "net.mivorio.dev260045.app551366.extra.PLAYER_TYPE",
                                        3);
                                    if (currentPlaylist != null) {
                                        audioServiceIntent.putExtra(
                                            "net.mivorio.dev260045.app551366.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                    }
                                    audioServiceIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio155796_PlaylistManager.getPrefix());
                                    if (currentFileName != null) {
                                        if (!currentFileName.isEmpty()) {
                                            audioServiceIntent.putExtra(
                                                "net.mivorio.dev260045.app551366.extra.TITLE",
                                                currentFileName);
                                        }
                                    }
                                    // The service also receives a pending load intent so it can
                                    // reload the saved playlist JSON before playing TRACK_INDEX.
                                    Intent loadIntent = Radio155796_PlaylistManager.createLoadIntent(
                                            this, "Radio155796_playlist.json");
                                    audioServiceIntent.putExtra(
                                        "net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    serviceIntent = PendingIntent.getService(this, autoPlayRequest, audioServiceIntent, 0);
                                    if (serviceIntent != null) {
                                        // A bound cache service is called directly. Otherwise the
                                        // same download with autoplay is requested through a start
                                        // intent, so both paths hand the play intent to the cache
                                        // for use after the download.
                                        if (cacheService != null) {
                                            cacheService.enqueueDownload(selectedItem.uri, false, true, serviceIntent);
                                        } else {
                                            intent = new Intent(
                                                    "net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            intent.putExtra(
                                                    "net.mivorio.dev260045.app551366.extra.FROM_URI",
                                                    selectedItem.uri);
                                            intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                                            intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT",
                                                    serviceIntent);
                                            startService(intent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Downloads without autoplay, and only for downloadable, non-live items. Other
                // items are silently skipped.
                case 12: // download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable()) {
                                if (!selectedItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri);
                                    } else {
                                        intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 13: // play while downloading
                    // The code here cancels any download of the item's uri. It needs a bound cache
                    // service; without one, nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14: // play (explicitly chosen)
                case 15: // play (not explicitly chosen)
                    // Groups 14 and 15 behave identically here.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and stop apply only when the row is the service's current track in
                    // this same playlist. Requests for any other row are ignored but still
                    // reported as handled.
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSame(audioService.getPlaylist())) {
                                if (playlist.isCurrent(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.updateShuffle(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSame(audioService.getPlaylist())) {
                                if (playlist.isCurrent(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.updateShuffle(false);
                                    intent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 18: // add to cache
                    // An audio service is required even when the row is not playing. The current
                    // track is stopped first, then addToCache receives the row's uri with 0, and
                    // the list is redrawn when something was queued.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean needRefresh = false;
                            if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                                audioService.playerType = 3;
                                audioService.updateShuffle(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.addToCache(playlist.getUri(itemId), 0);
                                }
                                needRefresh = true;
                            } else if (cacheService != null) {
                                cacheService.addToCache(playlist.getUri(itemId), 0);
                                needRefresh = true;
                            }
                            if (needRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case 19: // remove from cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE start
                            // intent asks the service to do it.
                            if (cacheService != null) {
                                cacheService.delete(selectedItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the superclass. Every handled group returns true even when
                // its guards skipped the action.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 for a row no longer in the adapter, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is given show-as-action mode 2 and the share icon; when sharing is
        // disabled, the item is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item exists only for expandable playlists. Keeping a reference lets
        // showRefreshProgress swap in a spinner, and a spinner requested before the menu existed
        // is applied here.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument overload finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String nowPlayingLabel;
        String noTrackLabel;
        String title;
        String nowPlayingCaption;

        boolean itemHandled = false;
        switch (item.getItemId()) {

            // Going to the current track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            case R.id.share:
                nowPlayingLabel = "";
                // Share text prefers the service's track: listening_to with the now-playing text
                // unless it equals no_track, then the uri for URL items. Without a service track,
                // it uses the playlist's current item if a position is set. As a last resort, it
                // uses the app name.
                if (audioService != null && audioService.hasTrack()) {
                    noTrackLabel = audioService.getNowPlayingText();
                    if (noTrackLabel != null &&
                            noTrackLabel.length() > 0 &&
                            !noTrackLabel.equals(
                                getString(R.string.no_track))) {
                        nowPlayingLabel = getString(R.string.listening_to, noTrackLabel);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isUrl()) {
                        nowPlayingCaption = nowPlayingLabel;
                        if (nowPlayingCaption.length() > 0) {
                            nowPlayingCaption += " ";
                        }
                        nowPlayingCaption += item1.uri;
                        nowPlayingLabel = nowPlayingCaption;
                    }
                } else if (playlist != null && playlist.getPosition() != -1) {
                    nowPlayingLabel = getListeningText(playlist.getCurrentItem());
                }
                title = (nowPlayingLabel.length() != 0) ? nowPlayingLabel : getString(
                    R.string.listening_to,
                    AppInfo.getAppName(this, defaultTitleIndex));
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", title);
                startActivity(intent);
                itemHandled = true;
                break;

            // The scroll position is saved before expanding, so updateAdapter can restore it when
            // the expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                itemHandled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // itemHandled stays false for both shuffle items, so the item is also offered to the
            // superclass and the method returns that result.
            case R.id.shuffle_mode_on:
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;

            // Stop counts as handled even with no bound service.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
        }
        // Handled items return true. Unhandled ones return the superclass's result, so false only
        // when neither side handled the item.
        if (!itemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are listed by class name in a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio155796_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to a checker shared by all instances, with the key "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int textColor) {
        // -1 means no dominant color, so the control panel keeps its background. The text color is
        // applied either way, and a -1 text color makes applyThemeColor derive one from the
        // toolbar theme.
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout controlPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass's handling, the ad is loaded into the same contentAdLayout that
        // onCreate fills.
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up local broadcaster for our receivers
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio155796_activity_title);
        // The stub is filled with the radio controls layout. An inflated id of -1, which is
        // View.NO_ID, lets the inflated root keep its own id.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached. onStop does not clear them, unlike the title and
        // seek bar views.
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
        // The layout must contain the recycler, because it is dereferenced without a null check
        // here and in many click paths.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once and then kept, including across recreation of the same instance, for the
        // app-name fallback in share text.
        if (defaultTitleIndex == -1) {
            defaultTitleIndex = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // These keys match those written in onSaveInstanceState, so a rotated screen keeps its
        // track-info dialog data, refresh state and title.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info request counts as restoring track info even when no dialog was
            // showing, which forces a zero max age below.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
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
                // The saved title is shown at once, before the service reconnects and replaces it.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so a rotation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // The playlist manager answers a load with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; if not loaded, the playlist is expanded.
        if (!Radio155796_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio155796_track_types,
                R.array.Radio155796_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is 24 hours
                long maximumAge = 86400000;
                if (showingTrackInfo || restoringTrackInfo) {
                    maximumAge = 0;
                }
                loadPlaylist(maximumAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the resource
                // arrays. refreshNeeded stays false, so the refresh menu item is removed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio155796/radio_playlist_551366_260045_155796";
                Playlist.PlaylistExpander tracks = expander.addTracks(
                    this,
                    R.array.Radio155796_track_files,
                    R.array.Radio155796_track_titles,
                    R.array.Radio155796_track_descriptions,
                    R.array.Radio155796_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                updateAdapter();
            }
        } else {

            // On a fresh start, both flags are computed here. After recreation, the values
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio155796_track_types,
                    R.array.Radio155796_track_files);
            }
            // An expansion already in progress gets its spinner back, or a pending one if the menu
            // is not built yet.
            if (Radio155796_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived text color for the controls.
        applyThemeColor(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-sync on return. EXPANDED triggers a new expansion, and
        // SAVED triggers a load with a one-day age limit; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus plyStatus = Radio155796_PlaylistManager.readStatus(this);
            if (plyStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plyStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // max age : 1 day
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is read on each start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while one is pending. onServiceConnected sets
        // serviceBound, and onStop resets both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent(
                "net.mivorio.dev260045.app551366.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioIntent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
            // Bind to start the service
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start registers each receiver exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app551366.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, this does nothing because audioService is null;
        // onServiceConnected repeats the call.
        updateNowPlaying();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll row and track position current even if the
        // process is later killed.
        saveListState();
        // Cleared on every pause; it is set again only by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The save is skipped while the manager is saving or expanding; an expansion already
            // saves when it finishes.
            if (!Radio155796_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // A running cache pass is cancelled so it cannot redraw after the screen stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blinker is stopped with the time left visible, and the progress loop posted on the
        // time view is removed.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The cached title and seek bar views are dropped so the next start looks them up again
        // through setTrackTitle and the Stopped handler.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A pending info fetch is cancelled so its listener does not post dialog work for a
        // destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; the next
        // onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending info item is saved only when set; onCreate treats its presence as a
        // track-info restore.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing, so a restored dialog
        // reopens at the same place.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder;
        ProgressDialog progressDialog;
        switch (id) {
            // Track-info dialog. The view is kept in a field because onPrepareDialog fills it, and
            // OK or cancel clear showingTrackInfo so a closed dialog is not restored.
            case 2: // show track info
                LayoutInflater infl = LayoutInflater.from(this);
                trackInfoView = infl.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            showingTrackInfo = false;
                        }
                    });
                builder.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;

            // Indeterminate progress while info is fetched. Cancelling cancels the task, clears
            // the item and removes the dialog, so the next showDialog(3) builds a fresh one; with
            // no task, cancelling only dismisses it.
            case 3: // getting track info
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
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
     * Runs on every showDialog. For id 2, it fills the view from the trackInfo fields; for id 3,
     * it starts fetching info for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // show track info
                if (showingTrackInfo && trackInfoView != null) {

                    // An empty title shows the track_has_no_title string instead of a blank line.
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                            trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
                            getString(R.string.track_has_no_title) :
                            trackInfoTitle);
                    }
                    View itemLine;
                    // Each optional section is a heading, a divider and a text view. All three are
                    // hidden together when the value is empty, so no empty heading remains.
                    View itemHeading = trackInfoView.findViewById(R.id.artist_heading);
                    itemLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.GONE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.VISIBLE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    itemHeading = trackInfoView.findViewById(R.id.album_heading);
                    itemLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.GONE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.VISIBLE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    itemHeading = trackInfoView.findViewById(R.id.year_heading);
                    itemLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.GONE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.VISIBLE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    itemHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    itemLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.GONE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.VISIBLE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    itemHeading = trackInfoView.findViewById(R.id.description_heading);
                    itemLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.GONE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.VISIBLE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, because
                            // scrolling before layout has no content height to move within.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(
                                                0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case 3: // show track info progress
                if (trackInfoItem != null) {
                    final AudioItem audioItem = trackInfoItem;
                    // Live streams query the stream for metadata. Assets and other files use their
                    // own tasks. All paths end in fetchTrackInfo, which removes this dialog and
                    // shows the info dialog.
                    if (audioItem.type.isLiveStream()) {
                        final String streamUrl = audioItem.uri;
                        // A stream whose last lookup returned nothing is not queried again. If
                        // stream X came back empty, lastBadPage becomes X, and the next request
                        // for X goes straight to empty metadata.
                        boolean trying = isNewBadPage(streamUrl);
                        if (trying) {
                            trackInfoItem = audioItem;
                            TrackInfoTask.Listener metadataFetchTaskListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata trackMetadata) {
                                    // Emptiness is tested by identity with the shared empty()
                                    // instance or null; only such results record the uri as bad.
                                    if ((trackMetadata == null) || (trackMetadata == TrackMetadata.empty())) {
                                        lastBadPage = streamUrl;
                                    }
                                    fetchTrackInfo(
                                        audioItem,
                                        trackMetadata);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(metadataFetchTaskListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { streamUrl });
                        } else {
                            fetchTrackInfo(
                                audioItem,
                                TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener statusTaskListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata trackMetadata) {
                                fetchTrackInfo(
                                    audioItem,
                                    trackMetadata);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(statusTaskListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetName = audioItem.uri;
                                // Asset names are prefixed with the playlist folder when it is
                                // non-empty. For example, folder "radio" and uri "a.mp3" open
                                // "radio/a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null) {
                                    if (!"".equals(assetFolder)) {
                                        assetName = assetFolder + "/" + assetName;
                                    }
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                fetchTrackInfo(
                                                    audioItem,
                                                    TrackMetadata.empty());
                                            }
                                        });
                                }
                            }
                        } else {
                            MetadataFetchTask fileInfoTask = new MetadataFetchTask(statusTaskListener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[] { audioItem.uri });
                        }
                    }
                } else if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                }
                break;

            default:
                break;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen. If access is now granted, the
        // stored sound request continues; if not, it is discarded. The superclass always sees the
        // result.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSetSound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the pending type 1, 2 or 3 passed by requestSetSound. Type 3 becomes
        // sound type 4, which getSoundTypeName treats as alarm. The pending request is cleared
        // afterwards in every case.
        switch (requestCode) {
            case 1: // Ringtones
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingIndex, 1);
                }
                break;
            case 2: // Notification sounds
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingIndex, 2);
                }
                break;
            case 3: // Alarms
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Colors the play, pause and stop icons, the title and the time. -1 asks for the toolbar
     * theme's text color. The tint is computed and stored, but only the text color reaches the
     * views.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int baseTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // When the theme attribute resolves to 0, textColor keeps its previous value.
            if (baseTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, baseTheme));
            }
        } else {
            textColor = color;
        }

        tintColor = textColor;
        int baseTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (baseTheme != 0) {
            tintColor =
                ThemeUtils.getTintColor(
                    ThemeUtils.createThemedContext(this, baseTheme),
                    textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the request, then makes sure external storage permission is granted. If a rationale
     * is required, it asks in a dialog first. When permission is already held, it maps the request
     * type to a sound type and applies it at once.
     */
    private void requestSetSound(final int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingIndex = trackIndex;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type, which
                                    // onRequestPermissionsResult maps back to a sound type.
                                    ActivityCompat.requestPermissions(
                                        Radio155796.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    } );
            } else {
                // The request code is the type itself (1 to 3), matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    ringtoneType);
            }
        } else {
            // Request types 1, 2, 3 map to sound types ringtone, notification, alarm
            switch (ringtoneType) {
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;
            }
            // The pending request is cleared once applied, so a later permission or settings
            // result cannot apply it twice.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package. onActivityResult resumes with request code 50, and declining or cancelling discards
     * the request.
     */
    private void requestWriteSettings(final int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            } );
    }

    /**
     * Before API 23, settings access needs no runtime grant, so it is always treated as granted.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the shown text instead of queueing
     * several toasts. Null or empty messages show nothing.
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
     * These helpers return constants, and their call sites discard the results.
     */
    private static boolean shouldDelayShowUpAd() {
        return false;
    }

    private static boolean isTimeDisplayed() {
        return true;
    }

    private static boolean isNowPlayingDisplayed() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okListener);
        // Both buttons use the same listener, which tells them apart by the which argument.
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone, so only a reported PHONE_TYPE_NONE
        // disables ringtone actions.
        boolean isPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhone;
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the shown title so it survives recreation and can be compared with
        // no_track by the receivers.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Only the sound types 1, 2 and 4 produced by the permission mapping have names; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case 1: id = R.string.ringtone; break;
            case 2: id = R.string.notification_sound; break;
            case 4: id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * ringtone only on phones. Each failure shows its own toast, and only a passing item is sent
     * to the ringtone service with its folder and type.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        AudioItem audioItem;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!isPhoneDevice() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The local index moves first so the adapter and the service agree on the chosen row.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter. Without an adapter or item, or without a bound
        // service, nothing plays.
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
        if (selectedItem != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.updateShuffle(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached title view makes updateNowPlaying rewrite the title from the
                // service's text.
                trackTitleView = null;
                // If the service is not bound, the play intent is reused to bind, and
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return ("Radio".toLowerCase()) + "_event";
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference wins, then this playlist's mode, then the service's, then
        // SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
            "net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio155796_PlaylistManager.class);
        // The manager's holder is seeded with a playlist built without tracks. The manager fills
        // it from the resource arrays in the extras, saves it because SAVE_AFTER_EXPANDING is
        // true, and broadcasts EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio155796/radio_playlist_551366_260045_155796";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio155796_PlaylistManager.setCurrentPlaylist(
            expander.build());
        intent.putExtra(
            "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio155796_track_files);
        intent.putExtra(
            "net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio155796_track_titles);
        intent.putExtra(
            "net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio155796_track_descriptions);
        intent.putExtra(
            "net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio155796_track_types);
        intent.putExtra(
            "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME",
            "Radio155796_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until the receiver sees EXPANDED or ERROR_EXPANDING.
        showRefreshProgress();
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
            "net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.action.LOAD",
            null, this, Radio155796_PlaylistManager.class);
        intent.putExtra(
            "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME",
            "Radio155796_playlist.json");
        // The manager rejects a stored copy older than this age and replies PLAYLIST_NOT_LOADED,
        // which starts an expansion; otherwise it replies PLAYLIST_LOADED.
        intent.putExtra(
            "net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
            "net.mivorio.dev260045.app551366.Radio155796.PlaylistManager.action.SAVE",
            null, this, Radio155796_PlaylistManager.class);
        intent.putExtra(
            "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME",
            "Radio155796_playlist.json");
        // The holder must hold this playlist before the service starts, because the manager saves
        // what the holder contains.
        Radio155796_PlaylistManager.setCurrentPlaylist(
            playlist);
        startService(intent);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String str) {
        // The service, the local playlist and the preference are updated together.
        // PlaylistManagerReceiver reads REPEAT_MODE back when it installs a loaded playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's own playlist instance is updated too, since it can differ from the local
        // field. The stored PLAYLIST_MODE is what getPlaylistMode prefers.
        Playlist playlistToShuffle = audioService != null ? audioService.getPlaylist() : null;
        if (playlistToShuffle != null) {
            playlistToShuffle.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
                // Pause shows only while playing this playlist; in every other case play shows.
                // Exactly one of the two is visible whenever both views exist.
                boolean showPause = playing && isPlayingPlaylist();
                if (playButton == null) {
                    playButton = (ImageButton)findViewById(R.id.play);
                }
                if (playButton != null) {
                    if (showPause) {
                        playButton.setVisibility(View.GONE);
                    } else {
                        playButton.setVisibility(View.VISIBLE);
                    }
                }
                if (pauseButton == null) {
                    pauseButton = (ImageButton)findViewById(R.id.pause);
                }
                if (pauseButton != null) {
                    if (showPause) {
                        pauseButton.setVisibility(View.VISIBLE);
                    } else {
                        pauseButton.setVisibility(View.GONE);
                    }
                }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, unlike the activity-private getPreferences used for list
        // state, so repeat and shuffle modes are shared by every screen that opens this name.
        return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", MODE_PRIVATE);
    }

    private void saveListState() {
        int firstVisibleItem = 0;
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, such as with an empty list, is
            // stored as 0.
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getPosition());
                    }
                    e.commit();
                }
            }
        }
    }

    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, which keeps the
        // RecyclerView's adapter instance stable.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio155796));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by saveListState is scrolled back into view, or the top row if none
            // was saved.
            int listSelection = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listSelection);
            }
        }

        if (playlist != null && audioService != null) {
            boolean isCurrentPlaylist = false;
            // A pending autoplay starts only if the service is stopped, or paused on another
            // playlist. Either way the request is consumed. For example, with autoPlayTrack 2 and
            // the service paused on this playlist, nothing plays and the value resets to -1.
            if (autoPlayTrack >= 0) {
                isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both call sites, the playlist field already holds newPlaylist when this runs.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                int trackNumber;

                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a different playlist is left untouched, and the early
                    // return skips setPlaylist.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at its current item.
                    // Otherwise the item is searched in the new list, first by item, then by uri.
                    // For example, a track that moved from 3 to 5 gets index 5.
                    trackNumber = servicePlaylist.getPosition();
                    if (trackNumber == -1 || !AudioItem.areSame(
                        servicePlaylist.getItem(trackNumber),
                            audioService.getCurrentItem())) {
                        AudioItem at = audioService.getCurrentItem();
                        if (at != null) {
                            trackNumber = newPlaylist.indexOf(at);
                            if (trackNumber == -1) {
                                trackNumber = newPlaylist.indexOf(at.uri);
                            }
                        } else {
                            trackNumber = -1;
                        }
                    }
                    // If no match is found (-1), the new playlist keeps its own index.
                    if (newPlaylist.isValidIndex(trackNumber)) {
                        newPlaylist.setCurrentIndex(trackNumber);
                    }
                }
                // Copying the player state lets rows draw the right playing or paused marker at
                // once.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist also reaches this point and adopts the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or with a null or empty name, so such records are
        // treated as having no file.
        return cacheService != null
            && fileName != null
            && fileName.length() > 0
            && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    private void showRefreshProgress() {
        // Before the menu exists, the request is remembered in progressPending, and
        // onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    private void updateNowPlaying() {
        // Applies only to this playlist. The title is written only when no title view is cached,
        // and a position of -1 shows 0:00.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int dura = audioService.getPosition();
                if (dura != -1) {
                    setCurrentTime(TimeFormat.format(dura));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing a pending run before posting keeps a single one-second refresh
                        // loop even when this is called repeatedly.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void fetchTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        // Cleared first so a later showDialog(3) sees no running task, then the dialog work is
        // posted to the UI thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        String contentText = "";
                        // Empty metadata keeps only the item's title. Otherwise a non-empty song
                        // title is added after two line separators, and status, listener counts
                        // and bitrate form the stream section.
                        if ((trackMetadata == null) || (trackMetadata == TrackMetadata.empty())) {
                            trackInfoTitle = audioItem.title;
                        } else {
                            String newLine = System.getProperty("line.separator");
                            if (trackMetadata.getSongTitle().length() > 0) {
                                trackInfoTitle =
                                        audioItem.title + newLine + newLine + trackMetadata.getSongTitle();
                            } else {
                                trackInfoTitle = audioItem.title;
                            }
                            int statusStringId = R.string.metadata_status_offline;
                            // Any nonzero stream status counts as online.
                            if (trackMetadata.streamStatus != 0) {
                                statusStringId = R.string.metadata_status_online;
                            }
                            contentText = getString(statusStringId) +
                                    newLine +
                                    getString(R.string.metadata_current_listeners,
                                            trackMetadata.currentListeners, trackMetadata.uniqueListeners) +
                                    newLine + getString(R.string.metadata_peak_listeners,
                                            trackMetadata.peakListeners) +
                                    newLine + getString(R.string.metadata_max_listeners,
                                            trackMetadata.maxListeners) +
                                    newLine + getString(R.string.metadata_bitrate,
                                            trackMetadata.bitrate);
                        }
                        trackInfoShoutcast = contentText;
                        // Artist, album and year are blanked, so their sections are hidden by
                        // onPrepareDialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                        // The result of this check is discarded.
                        isNewBadPage(audioItem.uri);
                    }
                });
        }
    }

    private boolean isNewBadPage(String html) {
        // A null url is never treated as new, so it is never queried.
        if (html == null) {
            return false;
        }
        return !html.equals(lastBadPage);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service's playlist is the same as the one shown; every receiver and
        // control path checks this before touching the controls.
        return (audioService != null) &&
            (playlist != null) &&
            playlist.isSame(audioService.getPlaylist());
    }

    private static boolean enabledByDefault = true;
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and time once per second. It re-posts itself only while the
        // service is playing, on the seek bar when it exists and otherwise on the time view.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isTimeDisplayed();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormat.format(position));
                    } else {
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
     * The cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated by onCreateDialog for the info dialog and filled by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The trackInfo values fill the info dialog and are saved in the bundle so a rotated dialog
     * shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is null when no fetch is pending.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream whose metadata came back empty. It is saved across
     * recreation.
     */
    volatile String lastBadPage;
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; when true, the first track plays once both the service and the
     * playlist are ready.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    /**
     * -1 until onCreate resolves the app name resource.
     */
    int defaultTitleIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the options menu is built, and whenever the playlist cannot be expanded.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was requested before the refresh item existed.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    boolean showingTrackInfo;

    /**
     * This can be replaced by the service's own instance in onServiceConnected, so both share one
     * position.
     */
    private Playlist playlist;
    private ArtworkLoader serviceHelper;

    // UI Components
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton stopButton;

    // Other state
    private SeekBar seekBar;
    /**
     * -1 means no sound request is pending. The request methods set them, and every completion or
     * refusal resets them.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Each receiver is null while unregistered; onStart and onStop rely on this.
     */
    private Radio155796.AudioServiceReceiver audioReceiver;
    private Radio155796.SetRingtoneReceiver ringtoneReceiver;
    private Radio155796.PlaylistManagerReceiver playlistReceiver;

    /**
     * Starting colors, overwritten by applyThemeColor once a color is resolved.
     */
    private int textColor = -0x20000001;
    private int tintColor = -0x20000001;

    // Service state
    private AudioService audioService;
    /**
     * serviceBound is true once connected. serviceBinding is true from the bind request until
     * onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set only by cacheConnection. Callers fall back to start intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Only sharing is enabled by these declarations; the sound entries depend on the three false
     * flags.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink so the time text alternates between visible and invisible.
     */
    private boolean timeVisible = false;
    /**
     * The last title set, saved in the bundle and compared against no_track.
     */
    private String statusText;

    private int toolbarColor;

    // Blinks the elapsed time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time view's visibility; with no time view cached, nothing happens.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Created with the activity on its thread, so posted work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The track index from the launch intent, or -1 when none; it is consumed by the first
     * playback attempt.
     */
    private int autoPlayTrack = -1;

    // Interfaces
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's reference, and later uses check it
            // for null.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            isTimeDisplayed();
            updateNowPlaying();

            if (audioService != null && isPlayingPlaylist()) {
                // The blinker restarts when the screen reconnects to a paused service on this
                // playlist.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service playlist that is empty counts as unset, so the screen's playlist is
                // installed.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // The playlist service has not yet been set, set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.updateShuffle(isCacheEnabled());
                } else {
                    // Make sure the state is up to date
                    if (playlist.isSame(currentPlaylist)) {
                        // When both are the same playlist, the service's instance replaces the
                        // local one and the adapter is switched to it, so positions stay in step.
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.updateShuffle(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                isCacheEnabled();
                // Autoplay here skips the stopped-or-paused test used in updateAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound resets; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Connecting selects the shared cache file and loads this screen's cache data file if
            // it exists.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio155796_cache.dat");
            isCacheEnabled();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Disconnecting clears the bound flag and the artwork helper; cacheService keeps its
            // reference.
            cacheBound = false;
            serviceHelper = null;
            isCacheEnabled();
        }
    };
}
