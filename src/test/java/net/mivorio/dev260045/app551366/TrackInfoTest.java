/*
 * Checks, under Robolectric, the tasks that fetch track information. StreamInfoTask runs against
 * the shared station server from Stations and against one-off HttpServers that answer with a
 * chosen code, type and body. MetadataFetchTask runs against tags registered with
 * ShadowMediaMetadataRetriever, and TrackMetadata.parse is called directly. Every task goes
 * through run, and listeners store what they receive for the assertions to read.
 */
package net.mivorio.dev260045.app551366;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Servers that serve started in the current test, stopped after it by stopServers; the station
     * server is never stopped, so all tests share it.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    @Test
    public void streamUrlGivesTheServersStatus() throws Exception {
        Stations.start();
        // This connection is the listener the status must count: StationServer counts a listener
        // before sending headers. It sets the song title before writing each second's samples, so
        // reading 1000 bytes, past the 44-byte WAV header, means the title is set.
        URLConnection listener = new URL(Stations.BASE + "7/stream").openConnection();
        try (InputStream in = listener.getInputStream()) {
            in.readNBytes(1000);
            TrackMetadata[] result = new TrackMetadata[1];
            // The task is handed the stream URL, yet the values checked are those StationServer
            // publishes only at /7.html; result is an array because the lambda cannot assign a
            // local.
            run(new StreamInfoTask((TrackMetadata metadata) -> result[0] = metadata), Stations.BASE + "7/stream");
            TrackMetadata status = result[0];
            assertTrue(status.currentListeners >= 1);
            assertEquals(1, status.streamStatus);
            assertTrue(status.peakListeners >= status.currentListeners);
            // 100 is StationServer.MAX_LISTENERS and 128 is its 8000 Hz sample rate times 16 bits
            // over 1000.
            assertEquals(100, status.maxListeners);
            assertTrue(status.uniqueListeners >= 1);
            assertEquals(128, status.bitrate);
            String title = status.getSongTitle();
            // The frequency steps through 220, 330, 440 and 550 Hz every ten seconds, so only the
            // title's shape is checked.
            assertTrue(title, title.matches("Station \\d+ live: \\d+ Hz"));
        }
    }

    @Test
    public void replyThatIsNoStatusLineGivesMinusOne() throws Exception {
        String page = serve(200, "text/html", "<html><body>No status here</body></html>");
        // Each expected list is onError(url, code) followed by onMetadata(null). The audio/mpeg
        // reply holds a well-formed status line and still gives -1, so the reply's type counts as
        // well as its body.
        assertEquals(Arrays.asList(page, -1, null), streamCalls(page));
        String audio = serve(200, "audio/mpeg", "1,1,1,100,1,128,Song");
        assertEquals(Arrays.asList(audio, -1, null), streamCalls(audio));
    }

    @Test
    public void httpErrorGivesMinusThreeAndClosedPortMinusTwo() throws Exception {
        String error = serve(500, "text/html", "1,1,1,100,1,128,Song");
        // A 500 gives -3 though its body is a valid status line, and a non-HTTP scheme gives -3
        // too.
        assertEquals(Arrays.asList(error, -3, null), streamCalls(error));
        assertEquals(Arrays.asList("rtsp://localhost/x", -3, null), streamCalls("rtsp://localhost/x"));
        int port;
        // Port 0 gets a free port from the OS; once the socket is closed nothing listens there, so
        // the connection is refused and -2 is expected.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String closed = "http://localhost:" + port + "/stream";
        assertEquals(Arrays.asList(closed, -2, null), streamCalls(closed));
    }

    @Test
    public void statusLineIsTheBodyWithATitleThatMayHoldCommas() {
        // Expected: HTML tags and surrounding spaces dropped, everything after the sixth comma
        // kept whole as the title, and &amp; decoded.
        TrackMetadata md = TrackMetadata.parse("<HTML><BODY> 3,1,5,100,4,128,Rock, Paper &amp; Co </BODY></HTML>");
        assertEquals(Arrays.asList(3, 1, 5, 100, 4, 128, "Rock, Paper & Co"), Arrays.asList(md.currentListeners,
            md.streamStatus, md.peakListeners, md.maxListeners, md.uniqueListeners, md.bitrate, md.getSongTitle()));
        // Six fields give an empty title; a non-numeric field makes parse return null.
        assertEquals("", TrackMetadata.parse("0,0,0,10,0,64").getSongTitle());
        assertNull(TrackMetadata.parse("1,1,1,100,x,128,Song"));
    }

    @Test
    public void fileGivesItsTags() throws Exception {
        addMetadata("/music/a.mp3", METADATA_KEY_TITLE, "Song");
        addMetadata("/music/a.mp3", METADATA_KEY_ARTIST, "Band");
        addMetadata("/music/a.mp3", METADATA_KEY_ALBUM, "Album");
        addMetadata("/music/a.mp3", METADATA_KEY_YEAR, "1999");
        assertEquals(Arrays.asList("Song", "Band", "Album", "1999"), tags("file:///music/a.mp3"));
    }

    @Test
    public void tagsFallBackAndAreNullWhenAbsentOrUnread() throws Exception {
        addMetadata("/music/b.mp3", METADATA_KEY_TITLE, "");
        addMetadata("/music/b.mp3", METADATA_KEY_ALBUMARTIST, "Band");
        addMetadata("/music/b.mp3", METADATA_KEY_DATE, "20040101T000000.000Z");
        // An empty title counts as absent, the album artist stands in for the artist, and with no
        // year the date's first four digits, 2004, are used.
        assertEquals(Arrays.asList(null, "Band", null, "2004"), tags("/music/b.mp3"));
        // addException makes setting that data source throw; every tag is then expected to be null
        // rather than the task failing.
        ShadowMediaMetadataRetriever.addException(toDataSource("/music/c.mp3"), new IllegalArgumentException());
        assertEquals(Arrays.asList(null, null, null, null), tags("/music/c.mp3"));
    }

    /** Title, artist, album and year as MetadataFetchTask reports them for uri. */
    private static List<String> tags(String uri) throws Exception {
        TrackInfo[] result = new TrackInfo[1];
        run(new MetadataFetchTask((TrackInfo info) -> result[0] = info), uri);
        return Arrays.asList(result[0].title, result[0].artist, result[0].album, result[0].year);
    }

    /** The calls a two-method listener gets from a StreamInfoTask for url: each argument in turn. */
    private static List<Object> streamCalls(String url) throws Exception {
        List<Object> calls = new ArrayList<>();
        run(new StreamInfoTask(new StreamInfoTask.Listener() {
            @Override
            public void onError(String url, int code) {
                calls.add(url);
                calls.add(code);
            }

            @Override
            public void onMetadata(TrackMetadata metadata) {
                calls.add(metadata);
            }
        }), url);
        return calls;
    }

    /**
     * get waits up to 30 seconds for the task to finish; idling the main looper afterwards runs
     * what it posted there before the caller reads the results.
     */
    private static void run(TrackInfoTask<String> task, String param) throws Exception {
        task.execute(param);
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stream URL on a server of its own that answers anything with code, type and body. */
    private String serve(int code, String type, String body) throws Exception {
        // Port 0 lets the OS choose a free port, which the returned URL reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // The exact length gives a fixed-length reply; the handler ignores the request path,
            // so /;stream.mp3 gets this same reply.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
    }
}
