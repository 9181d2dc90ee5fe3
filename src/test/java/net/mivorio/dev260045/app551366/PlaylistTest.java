/*
 * Checks Playlist and AudioItem on Robolectric resources: building lists through PlaylistExpander,
 * saving and loading them through PlaylistLoader, and moving through them under the repeat and
 * shuffle modes. Tests that reach track URLs call Stations.start() first and build those URLs from
 * Stations.BASE. threeTracks gives the small list the navigation tests share. The last tests cover
 * telling an equal list from the same instance and carrying an item through a Parcel.
 */
package net.mivorio.dev260045.app551366;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import net.mivorio.dev260045.app551366.AudioItem.TrackType;
import net.mivorio.dev260045.app551366.Playlist.AdvanceReason;
import net.mivorio.dev260045.app551366.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application, whose resources supply the parallel string arrays the expanders
     * read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private String[] array(int id) {
        return context.getResources().getStringArray(id);
    }

    /**
     * Same id and folder, fed the four parallel arrays (files, titles, descriptions, types); the
     * caller still calls build().
     */
    private Playlist.PlaylistExpander expandStation() {
        return new Playlist.PlaylistExpander("Radio155796", "Radio155796")
            .expand(array(R.array.Radio155796_track_files), array(R.array.Radio155796_track_titles),
                array(R.array.Radio155796_track_descriptions), array(R.array.Radio155796_track_types));
    }

    /** Three asset tracks a, b, c. */
    static Playlist threeTracks(String id) {
        // One array serves as files, titles and descriptions, so each item's title equals its file
        // name.
        String[] names = {"a", "b", "c"};
        return new Playlist.PlaylistExpander(id, "folder")
            .expand(names, names, names, new String[] {"asset", "asset", "asset"}).build();
    }

    @Test
    public void expandReplacesTheTrackListByItsTracks() throws Exception {
        Stations.start();
        assertTrue(Playlist.isExpandable(context, R.array.Radio155796_track_types, R.array.Radio155796_track_files));
        Playlist playlist = expandStation().build();
        // Four items: tracks k = 1..3 at indices k - 1, then the live stream at index 3.
        assertEquals(4, playlist.size());
        for (int k = 1; k <= 3; k++) {
            assertEquals(Stations.BASE + "155796/track" + k + ".wav", playlist.getUri(k - 1));
            assertEquals(stubs.StationServer.trackTitle("155796", k), playlist.getItem(k - 1).title);
            assertEquals(TrackType.FILE, playlist.getItem(k - 1).type);
        }
        assertEquals("Radio 155796 live", playlist.getItem(3).title);
        assertTrue(playlist.getItem(3).type.isLiveStream());
        // The folder is the second constructor argument, not derived from the tracks.
        assertEquals("Radio155796", playlist.folder);
    }

    @Test
    public void cancelledExpandAddsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
        // Cancelling before expand makes expand add nothing, and build then gives an empty list
        // rather than null.
        expander.cancel();
        expander.expand(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"});
        assertTrue(expander.isCancelled());
        assertEquals(0, expander.build().size());
    }

    @Test
    public void unreadableTrackListFailsTheExpand() throws Exception {
        Stations.start();
        // A "playlist" entry whose URL cannot be read makes build return null, unlike the
        // cancelled case's empty list.
        String[] list = {Stations.BASE + "none.m3u"};
        assertNull(new Playlist.PlaylistExpander("id", "folder")
            .expand(list, list, list, new String[] {"playlist"}).build());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTimestamp() throws Exception {
        // The same arrays that expand turns into four items load here as the two items asserted
        // below.
        Playlist playlist = new Playlist.PlaylistExpander(context).fromResources(context,
            R.array.Radio155796_track_files, R.array.Radio155796_track_titles,
            R.array.Radio155796_track_descriptions, R.array.Radio155796_track_types).build();
        // Set after building, so the round trip is shown to keep a field the resource arrays don't
        // supply.
        playlist.getItem(1).album = "album";
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(context, "test.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test.json");
        Playlist loaded = loader.getPlaylist(context);
        // The loader must read back the timestamp the saver wrote, not stamp its own.
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals(2, loaded.size());
        for (int i = 0; i < 2; i++) {
            assertTrue(loaded.getItem(i).isSameAs(playlist.getItem(i)));
            assertEquals(playlist.getItem(i).title, loaded.getItem(i).title);
        }
        assertEquals("album", loaded.getItem(1).album);
    }

    @Test(expected = FileNotFoundException.class)
    public void loadOfAMissingFileThrowsFileNotFound() throws Exception {
        // A missing file surfaces as an exception, while bad content (next test) only sets
        // hasFailed.
        new Playlist.PlaylistLoader().load(context, "missing.json");
    }

    @Test
    public void loadOfBadContentFails() throws Exception {
        // Written with openFileOutput into the app's private files, the place where load found the
        // file saved by the previous test.
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.hasFailed());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsWithRepeatOff() {
        Playlist playlist = threeTracks("id");
        // A new list has no current item yet, so the first next lands on index 0 and reports true.
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        // With repeat off, next at the last index returns false and leaves the index at 2.
        assertFalse(playlist.next(AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAround() {
        Playlist playlist = threeTracks("id");
        // repeatMode and shuffleMode are plain fields, set directly with no call needed.
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // Wraps both ways: 2 -> 0 on next, 0 -> 2 on previous.
        assertTrue(playlist.next(AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysAtTheEndOfATrackButMovesOnRequest() {
        Playlist playlist = threeTracks("id");
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // AUTOMATIC under ONE_TRACK returns true but stays on 1; MANUAL then moves on to 2.
        assertTrue(playlist.next(AdvanceReason.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleMovesToAnotherTrack() {
        Playlist playlist = threeTracks("id");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // Twenty alternating moves; each must land on a valid index other than the current one,
        // which three tracks always allow.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(i % 2 == 0 ? playlist.next(AdvanceReason.MANUAL) : playlist.previous());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
            assertNotEquals(before, playlist.getCurrentIndex());
        }
    }

    @Test
    public void sameListIsNotTheSameInstance() {
        Playlist playlist = threeTracks("a");
        Playlist reloaded = threeTracks("a");
        // Lists built with the same id count as the same list, but isEqualTo holds only for one
        // instance; another id or null is never the same.
        assertTrue(playlist.isSameAs(reloaded));
        assertFalse(playlist.isEqualTo(reloaded));
        assertTrue(playlist.isEqualTo(playlist));
        assertFalse(playlist.isSameAs(threeTracks("b")));
        assertFalse(playlist.isSameAs(null));
    }

    @Test
    public void itemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://host/a.mp3", "A", "about A", TrackType.FILE);
        // Set outside the constructor, so the parcel must carry more than the constructor's
        // arguments.
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding is required: after writing, the position sits at the end and the read would
        // find no data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals("about A", copy.description);
        assertEquals("1999", copy.year);
    }
}
