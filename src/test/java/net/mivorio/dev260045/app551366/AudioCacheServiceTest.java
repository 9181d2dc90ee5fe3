/*
 * Robolectric tests of AudioCacheService that send it start intents, run whatever service it
 * starts in turn, and wait for the local broadcasts that report the outcome. Requests call
 * onStartCommand directly. The test then takes the next service started on the application and
 * runs it by hand, because Robolectric records the start but does not run it. One receiver
 * registered in setUp collects every broadcast into a list, and await polls that list. Tests
 * therefore keep this order: request, run the started service, then await.
 */
package net.mivorio.dev260045.app551366;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The activities' DOWNLOAD and DELETE requests to the cache service, run as the host runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name the tests send or listen for.
     */
    private static final String P = "net.mivorio.dev260045.app551366.";
    private static final String TRACK = Stations.BASE + "155796/track1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, since all track URIs here are under Stations.BASE.
        Stations.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // The loader's LOADED action shares this filter, so one receiver records every outcome,
        // including load completion.
        filter.addAction(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() only runs onCreate. The service is driven solely by direct onStartCommand
        // calls.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @Test
    public void downloadStoresTheTrackInTheCacheDirectory() throws Exception {
        Intent downloaded = download(TRACK, "DOWNLOADED");
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheSettings.getDirectory(), file.getParent());
        // More than 44 bytes is longer than a bare WAV header, so some audio data was written.
        assertTrue(file.length() > 44);
        CacheItem item = service.getCacheItem(TRACK);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(file.getPath(), item.fileName);
    }

    @Test
    public void downloadOfAMissingTrackEndsInError() throws Exception {
        String missing = Stations.BASE + "155796/track9.wav";
        // The missing track must fail and leave the cache directory empty, meaning no partial file
        // stays behind.
        download(missing, "ERROR");
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
        assertEquals(0, new File(CacheSettings.getDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheFileAndTheRecord() throws Exception {
        File file = new File(download(TRACK, "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        request("DELETE", TRACK);
        await(P + "AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(TRACK).cached);
    }

    @Test
    public void savedCacheLoadsWithItsItemsAndStates() throws Exception {
        download(TRACK, "DOWNLOADED");
        // Marks a second URI as mid-download without running anything, to see how a saved
        // in-progress item comes back.
        service.setStatus("http://localhost:8000/155796/track2.wav", CacheItem.CacheState.DOWNLOADING);
        // Saving and then loading each go through a started service that run executes, and a
        // broadcast signals that each has finished.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
            .putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 2);
        run(shadowOf(app).getNextStartedService());
        await(P + "AudioCache.broadcast.SAVED");
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
            .putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 3);
        run(shadowOf(app).getNextStartedService());
        await(P + "AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap loaded = AudioCacheService.getCache("test_cache.dat");
        // The loaded map must be a distinct object from the service's live cache, so the checks
        // below read what came from the file.
        assertNotSame(service.cache, loaded);
        CacheItem item = loaded.getItem(TRACK);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(service.getLocalPath(TRACK), item.fileName);
        // An interrupted download is queued again.
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("http://localhost:8000/155796/track2.wav"));
    }

    @Test
    public void aDownloadThatQueuesNothingEndsTheForegroundState() throws Exception {
        download(TRACK, "DOWNLOADED");
        // A second DOWNLOAD of an already cached track queues nothing, and the service must still
        // leave the foreground state.
        request("DOWNLOAD", TRACK);
        await(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(shadowOf(service).isForegroundStopped());
        // An empty URI is the other request that queues nothing, checked against the same rule.
        request("DOWNLOAD", "");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void itemsGatheredBeforeTheFirstCacheFileAreKept() throws Exception {
        download(TRACK, "DOWNLOADED");
        // Setting the first cache file must not drop the item downloaded before it.
        service.setCurrentFile("first_cache.dat");
        assertTrue(service.getCacheItem(TRACK).cached);
    }

    /** Requests the download, runs the downloader the service starts, returns the outcome. */
    private Intent download(String uri, String outcome) throws Exception {
        request("DOWNLOAD", uri);
        run(shadowOf(app).getNextStartedService());
        return await(P + "AudioCache.broadcast." + outcome);
    }

    /** Sends the service an intent as the activities build it. */
    private void request(String action, String uri) {
        // Built with an explicit component as the activities build it. Idling the main looper
        // afterwards runs the posted work and delivers the broadcasts.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a service that was started by the code under test. */
    @SuppressWarnings("unchecked")
    private static void run(Intent intent) throws Exception {
        // The started intent names its class only as a string. Loading that class lets any service
        // the code starts be built and run with that same intent.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits for the broadcast of this action, idling the main looper meanwhile. */
    private Intent await(String action) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds. Work runs on other threads, while the local
        // broadcasts reach the receiver only when the main looper is idled.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(action)) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No broadcast " + action);
    }
}
