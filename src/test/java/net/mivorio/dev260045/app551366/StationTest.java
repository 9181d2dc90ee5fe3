/*
 * Runs every test once for each RadioNNN activity the manifest declares, each on a fresh
 * StationHost. Each test opens the station through the launcher and drives it with row taps,
 * buttons, options and context menus. It then checks the shared AudioService, the rows, saved
 * preferences, started intents and dialogs. After actions that start background work, the helpers
 * call settle or await before anything is read. tearDown closes the screen after each test.
 */
package net.mivorio.dev260045.app551366;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The jobs of each station screen the manifest declares, each run on the screen as the launcher
 * opens it. {@code -Dstations=Radio155796,...} runs only the stations named.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> stations() throws Exception {
        // The path is relative to the working directory, which is the project root under mvn.
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")),
            StandardCharsets.UTF_8);
        // An empty property splits to [""], which the check below reads as "all stations";
        // "Radio1,Radio2" gives just those two.
        List<String> only = Arrays.asList(System.getProperty("stations", "").split(","));
        List<Object[]> stations = new ArrayList<>();
        // Matches only activity names that follow "<activity " directly and are relative (a dot,
        // "Radio", digits); group 1 is, e.g., "Radio155796".
        Matcher activity = Pattern.compile("<activity android:name=\"\\.(Radio\\d+)\"").matcher(manifest);
        while (activity.find()) {
            if (only.contains("") || only.contains(activity.group(1))) {
                stations.add(new Object[] {activity.group(1)});
            }
        }
        return stations;
    }

    /**
     * Package prefix that names the screen's preferences file below.
     */
    private static final String P = "net.mivorio.dev260045.app551366.";

    private final String station;
    private final String number;
    private StationHost host;

    public StationTest(String station) {
        this.station = station;
        // Digits after "Radio", used to build track URLs and expected titles.
        number = station.substring("Radio".length());
    }

    @Before
    public void setUp() throws Exception {
        // A new host each test, so its services map and action log start empty.
        host = new StationHost();
    }

    /** Closes the screen, so that it hears no later test's broadcasts. */
    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void opensWithTheExpandedListSavedAndLoadsItNextTime() throws Exception {
        host.open(station);
        RecyclerView list = host.list();
        // The expanded tracks plus one more row: the stream, which later tests find at index
        // TRACKS.
        assertEquals(stubs.StationServer.TRACKS + 1, list.getAdapter().getItemCount());
        assertEquals(stubs.StationServer.trackTitle(number, 1),
            ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // The first open saves the expanded list as "<station>_playlist.json" in the app's files.
        assertTrue(new File(host.app.getFilesDir(), station + "_playlist.json").exists());
        assertTrue(host.started(".action.EXPAND"));

        host.close();
        // Reopening in the same test finds that file, so no EXPAND service runs; open clears the
        // action log first.
        host.open(station);
        assertEquals(stubs.StationServer.TRACKS + 1, host.list().getAdapter().getItemCount());
        assertFalse(host.started(".action.EXPAND"));
    }

    @Test
    public void tapOnARowPlaysItAndTheButtonsPauseResumeAndStop() throws Exception {
        Activity screen = host.open(station);
        host.list().getChildAt(0).performClick();
        // Three seconds of playback must show a time from 0:01 to 0:09.
        host.pass(Duration.ofSeconds(3));
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals(stubs.StationServer.trackTitle(number, 1), text(R.id.track_title));
        assertTrue(text(R.id.time_current).matches("0:0[1-9]"));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The playing row is marked, and its mark follows the player.
        String playing = rowMark(0);
        // Only the playing row carries a mark: row 0's mark is non-empty and row 1's is empty.
        assertTrue(playing.length() > 0 && rowMark(1).isEmpty());

        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        // Pausing changes row 0's mark away from the playing one.
        assertNotEquals(playing, rowMark(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());

        screen.findViewById(R.id.stop).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        // Stopping resets the shown time to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void optionsMenuSetsRepeatAndShuffleAndGoesToCurrentRefreshesSharesAndStops() throws Exception {
        Activity screen = host.open(station);
        host.list().getChildAt(0).performClick();
        host.settle();
        // Mode 0 is Context.MODE_PRIVATE; the file name is the package prefix plus
        // "AudioActivity".
        SharedPreferences preferences = screen.getSharedPreferences(P + "AudioActivity", 0);
        // Pairs of menu id and expected mode; OFF comes last, so the loop ends with repeat off.
        Object[][] repeat = {{R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK},
            {R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS}, {R.id.repeat_mode_off, Playlist.RepeatMode.OFF}};
        for (Object[] choice : repeat) {
            option((Integer) choice[0]);
            assertEquals(choice[1], host.audio.getPlaylist().repeatMode);
            // Each choice is stored as the enum's toString under REPEAT_MODE.
            assertEquals(choice[1].toString(), preferences.getString("REPEAT_MODE", null));
        }
        option(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
        // Repeat is set to all before refresh, so the refreshed list can be shown to keep it.
        option(R.id.repeat_mode_all);

        option(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Refresh expands the list again, its progress on the item until the list is back; the
        // new list keeps the repeat and shuffle chosen.
        host.actions.clear();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        // While refreshing, the item's action view is a ProgressBar; it goes back to null when the
        // list returns.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.await(() -> refresh.getActionView() == null);
        assertTrue(host.started(".action.EXPAND"));
        assertEquals(stubs.StationServer.TRACKS + 1, host.list().getAdapter().getItemCount());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
        option(R.id.shuffle_mode_off);
        // Shuffle off is stored as "SEQUENTIAL" under PLAYLIST_MODE, not under a shuffle key.
        assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));

        option(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text starts with listening_to formatted with track 1's title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
            screen.getString(R.string.listening_to, stubs.StationServer.trackTitle(number, 1))));

        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
    }

    @Test
    public void contextMenuOfARowGivesTrackInfoAndShare() throws Exception {
        Activity screen = host.open(station);
        contextMenu(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A row's share text ends with that track's URL.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(Stations.BASE + number + "/track1.wav"));

        contextMenu(0, R.string.audio_context_menu_track_info);
        // Track info first shows a progress dialog carrying getting_track_info.
        assertEquals(screen.getString(R.string.getting_track_info),
            shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndElseTheItemsTitleAndDescription() throws Exception {
        Activity screen = host.open(station);
        // A listener elsewhere keeps the stream on air.
        try (InputStream listener = new URL(Stations.BASE + number + "/stream").openStream()) {
            listener.read(new byte[100]);
            contextMenu(stubs.StationServer.TRACKS, R.string.audio_context_menu_track_info);
            AudioItem stream = ((PlaylistAdapter) host.list().getAdapter()).getItem(stubs.StationServer.TRACKS);
            // The title text is the stream's title, a blank line, then at least one more
            // character; Pattern.quote keeps the title's characters literal.
            assertTrue(trackInfo(R.id.title_text).matches(Pattern.quote(stream.title) + "\n\n.+"));
            String status = trackInfo(R.id.shoutcast_text);
            assertTrue(status.startsWith(screen.getString(R.string.metadata_status_online)));
            // (?s) lets . match newlines, so the Listeners count may sit on any line.
            assertTrue(status.matches("(?s).*Listeners: [1-9].*"));
            // The status must end with the bitrate string formatted with 128.
            assertTrue(status.endsWith(screen.getString(R.string.metadata_bitrate, 128)));
        }
        // A file's lookup gives no status: the item's own title and description (in a new screen:
        // Robolectric prepares a shown dialog only once).
        host.close();
        host.open(station);
        contextMenu(1, R.string.audio_context_menu_track_info);
        AudioItem file = ((PlaylistAdapter) host.list().getAdapter()).getItem(1);
        assertEquals(file.title, trackInfo(R.id.title_text));
        assertEquals(file.description, trackInfo(R.id.description_text));
        // For a file, the stream status view is hidden rather than left empty.
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheListPosition() throws Exception {
        host.open(station);
        contextMenu(0, R.string.audio_context_menu_track_info);
        String title = trackInfo(R.id.title_text);
        // Scrolling to the last row makes the first fully visible row greater than 0, so staying
        // at the top after rotation would fail.
        host.list().scrollToPosition(stubs.StationServer.TRACKS);
        host.settle();
        int first = firstRow();
        assertTrue(first > 0);

        host.rotate();
        // The new activity's list is filled again off the main thread, so rows are awaited before
        // comparing.
        host.await(() -> host.list().getChildCount() > 0);
        assertEquals(first, firstRow());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(title, trackInfo(R.id.title_text));
    }

    private int firstRow() {
        // Returns RecyclerView.NO_POSITION (-1) when no row is fully visible.
        return ((LinearLayoutManager) host.list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private void option(int id) throws Exception {
        // Runs the item's handler on the current activity, then settle runs what it started.
        shadowOf(host.activity()).getOptionsMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    /** Long-presses the row and picks the entry from its context menu. */
    private void contextMenu(int row, int entry) throws Exception {
        // Scrolled and laid out first, because findViewHolderForAdapterPosition gives null for
        // rows without a view.
        host.list().scrollToPosition(row);
        host.settle();
        host.list().findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The long press shows the context menu as an AlertDialog whose list holds the MenuItems,
        // which are matched by title against the string resource.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItemAtPosition(i)).getTitle().equals(host.activity().getString(entry))) {
                entries.performItemClick(null, i, i);
            }
        }
    }

    /** Waits for the track info dialog, and gives the text of its view. */
    private String trackInfo(int id) throws Exception {
        // Waits until the latest dialog is showing and holds title_text, meaning the info dialog
        // has replaced the progress dialog.
        host.await(() -> ShadowDialog.getLatestDialog().isShowing() && infoView(R.id.title_text) != null);
        return ((TextView) infoView(id)).getText().toString();
    }

    private View infoView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String rowMark(int row) {
        // getChildAt takes a laid-out child index, not an adapter position; the two agree while
        // the list is scrolled to the top.
        return ((TextView) host.list().getChildAt(row).findViewById(R.id.row_state)).getText().toString();
    }

    private String text(int id) {
        // Looked up in the current activity, so the helper still works after a screen is
        // recreated.
        return ((TextView) host.activity().findViewById(id)).getText().toString();
    }
}
