/*
 * Parameterized Robolectric tests that run once for each class in the main source directory whose
 * file name ends in _PlaylistManager. Each class is an IntentService with actions and broadcasts
 * under its own station prefix. Intents go to onHandleIntent directly through reflection on the
 * test thread, and the main looper is then idled so the broadcasts land in received. Each
 * manager's playlist is read and set through its static method that returns or takes a Playlist,
 * found by reflection. The tests cover loading missing, corrupt and stale files, expanding then
 * saving then loading, and a cancel sent before an expand.
 */
package net.mivorio.dev260045.app551366;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Every station's playlist manager, driven with station 155796's track arrays. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras use one prefix shared by all managers, while actions and broadcasts carry the station
     * in their prefix.
     */
    private static final String EXTRA = "net.mivorio.dev260045.app551366.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Relative path, so the module directory must be the working directory. Sorting keeps the
        // order and names of the test runs stable.
        String[] files = new File("src/main/java/net/mivorio/dev260045/app551366").list();
        Arrays.sort(files);
        List<Object[]> managers = new ArrayList<>();
        for (String file : files) {
            if (file.endsWith("_PlaylistManager.java")) {
                // The station is the part before the first underscore, so
                // "Radio155796_PlaylistManager.java" gives "Radio155796".
                managers.add(new Object[] {file.substring(0, file.indexOf('_'))});
            }
        }
        return managers;
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final String station;
    private final String prefix;
    private final Class<? extends IntentService> type;
    private IntentService manager;
    /** Broadcasts received: the name after "broadcast.", then the STATUS extra when there is one. */
    private final List<String> received = new ArrayList<>();

    public PlaylistManagerTest(String station) throws ClassNotFoundException {
        this.station = station;
        prefix = "net.mivorio.dev260045.app551366." + station + ".PlaylistManager.";
        // Construction fails if the class is missing or is not an IntentService.
        type = Class.forName(getClass().getPackage().getName() + "." + station + "_PlaylistManager")
            .asSubclass(IntentService.class);
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                received.add(intent.getAction().substring(prefix.length() + "broadcast.".length())
                    + (status != null ? " " + status : ""));
            }
        }, filter);
        // The manager is only created. Its intents are handled by direct onHandleIntent calls
        // rather than through its worker.
        manager = Robolectric.buildIntentService(type).create().get();
    }

    private Intent command(String action) {
        // Every command names the same test file, so LOAD reads what EXPAND saved.
        return new Intent(prefix + "action." + action, null, context, type).putExtra(EXTRA + "FILENAME", FILE);
    }

    private void handle(Intent intent) {
        // onHandleIntent is protected, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The manager's static playlist setter or getter. */
    private Method accessor(boolean setter) {
        for (Method method : type.getDeclaredMethods()) {
            // The setter is the static method with one Playlist parameter. The getter is the
            // static method with no parameters that returns a Playlist.
            if (Modifier.isStatic(method.getModifiers()) && (setter
                    ? method.getParameterCount() == 1 && method.getParameterTypes()[0] == Playlist.class
                    : method.getParameterCount() == 0 && method.getReturnType() == Playlist.class)) {
                return method;
            }
        }
        throw new AssertionError("no playlist " + (setter ? "setter" : "getter"));
    }

    private Playlist current() throws Exception {
        return (Playlist) accessor(false).invoke(null);
    }

    /** Hands the manager the empty seed playlist an activity builds, then expands it. */
    private void expand(Intent intent) throws Exception {
        // The seed is empty apart from its id and path. The id is the station's class name.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.id = getClass().getPackage().getName() + "." + station;
        seed.path = station;
        accessor(true).invoke(null, seed.build());
        // Every manager gets station 155796's resource arrays, so all stations expand the same
        // tracks. SAVE_AFTER_EXPANDING is set so the expand also saves to FILE.
        handle(intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio155796_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio155796_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio155796_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio155796_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        handle(command("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), received);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBack() throws Exception {
        Stations.start();
        expand(command("EXPAND"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        Playlist expanded = current();
        // Four is the size expected from station 155796's arrays after expansion.
        assertEquals(4, expanded.size());

        received.clear();
        handle(command("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received);
        Playlist loaded = current();
        // LOAD must build a new Playlist from the file rather than hand back the expanded one.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.id, loaded.id);
        for (int i = 0; i < 4; i++) {
            assertEquals(expanded.getUri(i), loaded.getUri(i));
        }
    }

    @Test
    public void cancelStopsTheExpandThatFollows() throws Exception {
        // CANCEL arrives through onStartCommand, as the framework would deliver it, before the
        // EXPAND is handled. The expand must then report only CANCELLED_EXPANDING.
        manager.onStartCommand(command("CANCEL"), 0, 1);
        expand(command("EXPAND"));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), received);
    }

    @Test
    public void fileThatIsNotAPlaylistIsAnErrorLoading() throws Exception {
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Bytes that do not form a playlist must report ERROR_LOADING rather than NOT_FOUND.
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(command("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), received);
    }

    @Test
    public void fileOlderThanADayIsStale() throws Exception {
        String[] names = {"a"};
        // Saves a real one-item playlist, then rewrites its timestamp to 1, far older than a day,
        // so that LOAD reports STALE.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("id", "folder")
            .expand(names, names, names, names).build()).save(context, FILE);
        String json;
        try (Scanner in = new Scanner(context.openFileInput(FILE), "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole file in one token.
            json = in.useDelimiter("\\A").next();
        }
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1").getBytes("UTF-8"));
        }
        handle(command("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), received);
    }
}
