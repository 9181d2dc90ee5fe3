/*
 * Robolectric test of FileDownloader's queue. Three download requests and one cancel go to a
 * single service instance through startCommand, and the test waits for the broadcasts that name
 * each URI. A local socket server holds back the first download until the cancel has been sent, so
 * the cancel reaches a download that is running while another waits in the queue and a third
 * arrives later. The test passes only if the cancelled download reports CANCELLED, the other two
 * finish with files, and no ERROR is broadcast.
 */
package net.mivorio.dev260045.app551366;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The downloader's requests as the cache service sends them. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String P = "net.mivorio.dev260045.app551366.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Test
    public void queuedDownloadsSurviveACancelOfTheRunningOne() throws Exception {
        Stations.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // A server that answers only once the cancel has arrived, so the first download is running.
        final ServerSocket server = new ServerSocket(0);
        // Counted down only after the CANCEL intent is delivered. Until then the server thread
        // keeps the accepted connection open without answering.
        final CountDownLatch cancelSent = new CountDownLatch(1);
        new Thread(() -> {
            // Only one accept, so this server answers only the first download.
            try (Socket socket = server.accept()) {
                cancelSent.await();
                OutputStream out = socket.getOutputStream();
                // A minimal HTTP/1.0 reply whose 4-byte body matches its Content-Length.
                out.write("HTTP/1.0 200 OK\r\nContent-Length: 4\r\n\r\nwave".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (Exception e) {
                // the test fails on the missing broadcast
            }
        }).start();
        // Port 0 let the system pick a free port, which the URI reads back.
        String running = "http://localhost:" + server.getLocalPort() + "/track.wav";
        String queued = Stations.BASE + "155796/track1.wav";
        String later = Stations.BASE + "155796/track2.wav";
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // Successive start ids 1 to 4 go to the same instance, as repeated starts of one service
        // would.
        downloader.withIntent(download(running)).startCommand(0, 1);
        downloader.withIntent(download(queued)).startCommand(0, 2);
        // Waits until the first download has started, so the cancel targets a running download
        // rather than a queued one.
        await("DOWNLOADING", running);
        // The cancel names its URI and carries a timestamp, like a download request.
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL")
            .putExtra(P + "extra.FROM_URI", running)
            .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())).startCommand(0, 3);
        cancelSent.countDown();
        // Sent after the cancel, to check that the queue still accepts new work.
        downloader.withIntent(download(later)).startCommand(0, 4);
        await("CANCELLED", running);
        assertTrue(new File(await("DOWNLOADED", queued).getStringExtra(P + "extra.TO_PATH")).exists());
        await("DOWNLOADED", later);
        for (Intent intent : broadcasts) {
            // The action is the failure message, so a stray ERROR broadcast is named in the
            // report.
            assertFalse(intent.getAction(), intent.getAction().endsWith("ERROR"));
        }
        server.close();
    }

    /** A download request as AudioCacheService.enqueueDownload builds it. */
    private Intent download(String uri) {
        // TO_PATH is derived from the URI's hashCode, so each URI gets its own file under audio.
        return new Intent(app, FileDownloader.class)
            .putExtra(P + "extra.FROM_URI", uri)
            .putExtra(P + "extra.TO_PATH", new File(app.getFilesDir(), "audio/" + uri.hashCode() + ".wav").getPath())
            .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
            .putExtra(P + "extra.OVERWRITE", false);
    }

    /** Waits for the broadcast of this action for uri, idling the main looper meanwhile. */
    private Intent await(String action, String uri) throws InterruptedException {
        // Up to 200 tries of 50 ms, about 10 seconds, idling the main looper so the broadcasts are
        // delivered.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                // Both the action and the FROM_URI extra must match, because the three downloads
                // send the same actions.
                if (intent.getAction().equals(P + "FileDownloader.broadcast." + action)
                    && uri.equals(intent.getStringExtra(P + "extra.FROM_URI"))) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No broadcast " + action + " for " + uri + " in " + broadcasts);
    }
}
