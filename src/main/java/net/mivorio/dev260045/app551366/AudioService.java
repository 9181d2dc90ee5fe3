/*
 * Holds one MediaPlayer at a time and plays the current Playlist through it. Commands come as
 * startService intents handled in onStartCommand, or as direct calls from bound activities. Each
 * state change, track change and title, and the position once a second, goes back as a local
 * broadcast. A PLAY that names a playlist not yet loaded is parked in pendingId and pendingIndex
 * and fires its load PendingIntent. When the manager reports the playlist through
 * onPlaylistLoaded, the play is repeated on the main thread against the running instance. The
 * service enters the foreground when playback starts and leaves it on stop.
 */
package net.mivorio.dev260045.app551366;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the playlist an activity hands over, with the platform MediaPlayer. Activities bind to it
 * and send it commands with startService; it answers with local broadcasts. While it plays it is
 * in the foreground, its notification reopening the playing station.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped until a track is prepared; Preparing lasts from prepareAsync until onPrepared.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "net.mivorio.dev260045.app551366.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL = "playback";

    /** Playlists the managers loaded, by id, for PLAY intents that name their playlist. */
    private static final Map<String, Playlist> LOADED = new HashMap<>();
    /** A PLAY that waits for its playlist to be loaded: the playlist's id and the track index. */
    private static String pendingId;
    /**
     * Guarded, like pendingId and LOADED, by the lock on LOADED. Only one play can wait at a time,
     * and a newer PLAY for another unloaded playlist replaces it.
     */
    private static int pendingIndex;
    /**
     * Set in onCreate and cleared in onDestroy, so the static callbacks can reach the running
     * service. When no service is running, a loaded playlist is only stored.
     */
    private static AudioService instance;

    /** Echoed in STATE_CHANGED. */
    public int playerType;
    /**
     * Also read by the notification, whose tap target is this playlist's id.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Null when no track is loaded; release and startTrack keep it to at most one player.
     */
    private MediaPlayer player;
    /**
     * Every setter near the end of the class, whatever its name, writes this same flag.
     */
    private boolean autoPlay;
    /**
     * Bound to the main looper, so the position updates and a repeated PLAY run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            send(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
            // Posts itself again every 1000 ms until it is removed. start removes it before
            // posting, so only one chain ever runs.
            handler.postDelayed(this, 1000);
        }
    };

    /** A manager loaded a fresh playlist (on its worker thread); a PLAY waiting for it starts. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The playlist is stored even when nothing waits for it, so a later PLAY with the same id
        // plays at once.
        synchronized (LOADED) {
            LOADED.put(playlist.id, playlist);
            if (pendingId == null || !pendingId.equals(playlist.id)) {
                return;
            }
            pendingId = null;
        }
        // The manager calls this on its worker thread, so the play is posted to the main thread,
        // where the player is handled.
        final int index = pendingIndex;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playlist = playlist;
                    instance.play(index);
                }
            }
        });
    }

    /** A manager replaced this playlist by its expansion: the loaded one is out of date. */
    public static void onPlaylistExpanded(Playlist source) {
        synchronized (LOADED) {
            LOADED.remove(source.id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Examples: PLAY with id "A" while "A" is current keeps that playlist and plays the
            // index. PLAY with id "B" not in LOADED is parked. A PLAY without an id plays the
            // index on the current playlist.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                Playlist named;
                synchronized (LOADED) {
                    named = LOADED.get(id);
                    if (named == null) {
                        pendingId = id;
                        pendingIndex = index;
                    }
                }
                if (named == null) {
                    // Its manager loads it and calls onPlaylistLoaded.
                    PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                    // Nothing plays now; the play resumes in onPlaylistLoaded.
                    return START_NOT_STICKY;
                }
                playlist = named;
            }
            play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE while Preparing, Paused or Stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                handler.removeCallbacks(positionUpdate);
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // STOP ends the service as well as the playback.
            stopPlayback();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // next and previous return false at an end of the playlist, and the current track then
            // carries on.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /** Plays track index of the playlist (the first for an invalid index); resumes it when paused. */
    private void play(int index) {
        // With no playlist, or an empty one, play does nothing.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: index 7 in a playlist of 5 tracks plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // The track resumes only when it is paused on the same index and that index still holds
        // the same track (uri and type); otherwise the track is prepared again from the start.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            start();
        } else {
            playlist.setCurrentIndex(index);
            startTrack();
        }
    }

    /** Prepares the playlist's current track; onPrepared starts it. */
    private void startTrack() {
        // The old player is released first, so there is never more than one. TRACK_CHANGED and the
        // title go out before preparing, so the screens update while the track loads.
        release();
        currentItem = playlist.getCurrentItem();
        send(new Intent(TRACK_CHANGED));
        send(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem.title));
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Example: folder "radio1" and uri "a.mp3" open "radio1/a.mp3"; an empty folder
                // opens "a.mp3".
                AssetFileDescriptor file = getAssets().openFd(TextUtils.isEmpty(playlist.folder)
                    ? currentItem.uri : playlist.folder + "/" + currentItem.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor is closed once setDataSource has returned.
                file.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is set before prepareAsync, so the Playing set in onPrepared always
            // follows it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened or set goes the same way as a player error.
            fail();
        }
    }

    /**
     * Runs both when a prepared track starts and when a paused track resumes. Calling
     * startForeground again brings the notification up to the current track.
     */
    private void start() {
        player.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, notification());
        handler.removeCallbacks(positionUpdate);
        handler.post(positionUpdate);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC lets the playlist apply its repeat mode. When there is no next track, playback
        // stops and the service leaves the foreground.
        if (playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            startTrack();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    /** The track cannot be played: ERROR, then Stopped. */
    private void fail() {
        // The title is read before stopPlayback clears currentItem.
        String title = currentItem.title;
        stopPlayback();
        send(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title)));
    }

    /**
     * Stops the position updates and frees the player, but leaves state unchanged; the callers set
     * it.
     */
    private void release() {
        handler.removeCallbacks(positionUpdate);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops and releases the player; the playlist stays. */
    public void stopPlayback() {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Passing true also removes the notification.
        stopForeground(true);
    }

    /**
     * Each call broadcasts STATE_CHANGED with the state's name and playerType, even when the state
     * does not change.
     */
    private void setState(PlaybackState state) {
        this.state = state;
        // The playlist's copy marks the playing row.
        if (playlist != null) {
            playlist.playerState = state;
        }
        send(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Shows the playing track; a tap reopens the station that owns the playlist. */
    private Notification notification() {
        // Channels exist only from API 26 on. Creating one that already exists has no further
        // effect.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL, getString(R.string.playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // The playlist's id doubles as the class name of the station activity to open. SINGLE_TOP
        // reuses that activity when it is already on top.
        Intent station = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(currentItem.title)
            .setContentText(currentItem.description)
            .setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), station, 0))
            .build();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getPrevAction() {
        return getPreviousAction();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public Playlist getCurrentPlaylist() {
        return getPlaylist();
    }

    /** Hands over a playlist; it starts playing only with auto-play on and nothing playing. */
    public void setPlaylist(Playlist playlist) {
        // The new playlist replaces the old one without stopping anything. A track that is playing
        // carries on even though getPlaylist now returns the new playlist.
        this.playlist = playlist;
        if (autoPlay && state == PlaybackState.Stopped && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    /** The track loaded (preparing, playing or paused), or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public PlaybackState getPlaybackState() {
        return getState();
    }

    public PlaybackState playbackState() {
        return getState();
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        // False while Stopped, even if a track was set.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return hasTrack();
    }

    public boolean isActive() {
        return hasTrack();
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        // Any track that is not an asset counts, FILE tracks included.
        return currentItem != null && !currentItem.isAsset();
    }

    /** Playback position in ms; -1 without a prepared track. */
    public int getPosition() {
        // Returns -1 while Preparing or Stopped, so the player is asked only in the states where
        // start has run.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    public int getCurrentPosition() {
        return getPosition();
    }

    /** The current track's title; "" without one. */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public String getCurrentTitle() {
        return getNowPlayingText();
    }

    public String getTitle() {
        return getNowPlayingText();
    }

    public String getTrackTitle() {
        return getNowPlayingText();
    }

    public String getNowPlayingTitle() {
        return getNowPlayingText();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setAutoStart(boolean autoPlay) {
        setAutoPlay(autoPlay);
    }

    public void setAutoResume(boolean autoPlay) {
        setAutoPlay(autoPlay);
    }

    public void setCacheEnabled(boolean autoPlay) {
        setAutoPlay(autoPlay);
    }

    public void setLoggingEnabled(boolean autoPlay) {
        setAutoPlay(autoPlay);
    }

    public void setPausedOnStart(boolean autoPlay) {
        setAutoPlay(autoPlay);
    }

    public void setPlayOnReady(boolean autoPlay) {
        setAutoPlay(autoPlay);
    }

    public void setRestorePending(boolean autoPlay) {
        setAutoPlay(autoPlay);
    }

    public void setRestoring(boolean autoPlay) {
        setAutoPlay(autoPlay);
    }

    public void setResumeEnabled(boolean autoPlay) {
        setAutoPlay(autoPlay);
    }

    public void updateShuffle(boolean autoPlay) {
        setAutoPlay(autoPlay);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Gives SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.ShuffleMode getPlayOrder() {
        return getShuffleMode();
    }

    /** Governs what follows the end of a track. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped; it is not kept for the next playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
