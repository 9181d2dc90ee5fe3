/*
 * Robolectric tests of AudioService playback. Each test builds a three-track playlist whose files
 * ShadowMediaPlayer knows, sends play, pause, stop, next and previous intents straight to
 * onStartCommand, and checks the broadcasts, state and current item. Every command idles the main
 * looper, so the player's prepare callbacks and the local broadcasts run before the assertions.
 * The end of a track is simulated by advancing the looper clock past LENGTH. The last two tests
 * supply playlists through the static onPlaylistLoaded and onPlaylistExpanded calls instead of
 * setPlaylist.
 */
package net.mivorio.dev260045.app551366;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app551366.AudioService.PlaybackState;
import net.mivorio.dev260045.app551366.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "net.mivorio.dev260045.app551366.";
    /** Length of each track, ms. */
    private static final int LENGTH = 2000;

    private final Context context = RuntimeEnvironment.getApplication();
    private AudioService service;
    /** Broadcasts received: the name after "broadcast.", then the STATE extra when there is one. */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeping the action suffix plus the state makes the expected lists short, for
                // example "STATE_CHANGED Playing".
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                received.add(intent.getAction().substring((PREFIX + "broadcast.").length())
                    + (state != null ? " " + state : ""));
            }
        }, filter);
        // The service is only created and never started by the framework. Each command reaches it
        // through onStartCommand.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** Three station tracks that the host's player knows, in a playlist of the given id. */
    private Playlist playlist(String id) {
        String[] files = new String[3];
        for (int k = 1; k <= 3; k++) {
            // Each URI gets a MediaInfo of LENGTH ms and a preparation delay of 0, so the shadow
            // player prepares at once. unknown.wav in a later test is never registered this way.
            files[k - 1] = Stations.BASE + "155796/track" + k + ".wav";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[k - 1]),
                new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        // The same array fills the three string columns. The playlist id is PREFIX plus the given
        // id, and the notification test expects that id as the station activity's class name.
        return new Playlist.PlaylistExpander(PREFIX + id, "Radio155796")
            .expand(files, files, files, new String[] {"file", "file", "file"}).build();
    }

    private void command(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private void play(int index) {
        // Plays the given index of the playlist the service already holds.
        command(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", index));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void endTrack() {
        // Advances the main looper clock 10 ms past a track's length, so the shadow player's
        // completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 10));
    }

    @Test
    public void playOfATrackIndexReachesPlaying() {
        Playlist playlist = playlist("Radio155796");
        service.setPlaylist(playlist);
        play(1);
        // The track change and the now-playing text come before Preparing, and Playing follows
        // once prepare completes.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Preparing",
            "STATE_CHANGED Playing"), received);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
    }

    @Test
    public void notificationReopensThePlayingStation() {
        service.setPlaylist(playlist("Radio155796"));
        play(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content PendingIntent must open the station activity named by the
        // playlist id and set the fromNotification flag.
        Intent station = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PREFIX + "Radio155796", station.getComponent().getClassName());
        assertTrue(station.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumesAndStopReleases() {
        service.setPlaylist(playlist("Radio155796"));
        play(0);
        // Clears the list so only the broadcasts from pause and resume are compared.
        received.clear();
        command(new Intent(service.getPauseAction()));
        // Play of the same index while paused resumes it. Only Paused and then Playing are
        // broadcast, with no track change and no Preparing.
        play(0);
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing"), received);
        command(new Intent(service.getStopAction()));
        assertEquals(PlaybackState.Stopped, service.getState());
        assertNull(service.getCurrentItem());
        // Stop clears the current item and reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void endOfTheLastTrackFollowsTheRepeatMode() {
        Playlist playlist = playlist("Radio155796");
        service.setPlaylist(playlist);
        play(2);
        // With the default repeat mode, the end of the last track stops playback.
        endTrack();
        assertTrue(service.isStopped());

        // ONE_TRACK replays index 2 when it ends.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        play(2);
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track to index 0. Playback continues from the repeat
        // above without a new play command.
        endTrack();
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void nextAndPreviousMoveInThePlaylist() {
        Playlist playlist = playlist("Radio155796");
        service.setPlaylist(playlist);
        play(0);
        command(new Intent(service.getNextAction()));
        assertSame(playlist.getItem(1), service.getCurrentItem());
        command(new Intent(service.getPreviousAction()));
        // At index 0, previous without a repeat mode stays on item 0. With ALL_TRACKS it wraps to
        // the last item and keeps playing.
        command(new Intent(service.getPreviousAction()));
        assertSame(playlist.getItem(0), service.getCurrentItem());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        command(new Intent(service.getPreviousAction()));
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void unplayableSourceGivesAnErrorAndStopped() {
        String[] file = {Stations.BASE + "155796/unknown.wav"};
        service.setPlaylist(new Playlist.PlaylistExpander("id", "folder").expand(file, new String[] {"Unknown"},
            file, new String[] {"file"}).build());
        play(0);
        // An unplayable source broadcasts Stopped and then ERROR, never Preparing, and leaves no
        // track.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Stopped", "ERROR"),
            received);
        assertFalse(service.hasTrack());
    }

    @Test
    public void playOfAPlaylistNotYetLoadedWaitsForItsManager() {
        Playlist playlist = playlist("AwaitedPlaylist");
        Intent load = new Intent(context, Radio155803_PlaylistManager.class);
        // The playlist id is not loaded yet. The service must fire the load PendingIntent, which
        // starts the manager, and stay stopped. Once onPlaylistLoaded delivers the playlist, it
        // plays the requested index 2.
        command(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", 2)
            .putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id)
            .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
        assertEquals(Radio155803_PlaylistManager.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(service.isStopped());

        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void expandedPlaylistIsNoLongerPlayedFromItsLoadedCopy() {
        Playlist playlist = playlist("ExpandedPlaylist");
        AudioService.onPlaylistLoaded(playlist);
        AudioService.onPlaylistExpanded(playlist);
        // After onPlaylistExpanded for this id, play must not take the earlier loaded copy. The
        // service keeps no playlist and stays stopped.
        command(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id)
            .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                new Intent(context, Radio155810_PlaylistManager.class), 0)));
        assertTrue(service.isStopped());
        assertNull(service.getPlaylist());
    }
}
