/*
 * Surrounds a station screen with the parts the system would supply. The constructor creates a
 * single AudioService, keeps it in services, and has Robolectric hand its binder to any bind of
 * that component, so the screen and the tests share one player. open registers the station's media
 * sources, builds the screen from the launcher's intent, and waits for rows. From then on, settle
 * runs every service the screen starts, reusing one instance per class and logging actions for
 * started(). pass, await, rotate and close all end in settle.
 */
package net.mivorio.dev260045.app551366;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StationServer;

/**
 * The host's part around a station screen: starts the station server, binds the audio service,
 * gives the player the station's sources, runs the services the screen starts (one instance
 * per class, as the system does) and lets time pass.
 */
final class StationHost {

    /**
     * The Robolectric application whose started-service queue settle drains.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created before any screen opens, so the screen's bind finds it.
     */
    final AudioService audio;
    /** Actions of the services started since the screen was opened. */
    final List<String> actions = new ArrayList<>();
    /**
     * Service instances by class: the first start of a class creates one, later starts reuse it,
     * and AudioService is already in the map.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private ActivityController<? extends Activity> controller;
    /**
     * Counts starts across all services; the first onStartCommand gets 1.
     */
    private int startId;

    StationHost() throws Exception {
        Stations.start();
        audio = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audio);
        // Any bindService to this component receives audio's binder, so the screen drives the same
        // instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            audio.onBind(null));
    }

    /** The station's tracks and stream, as the player finds them: a minute each, ready at once. */
    private static void registerSources(String number) {
        for (int k = 1; k <= StationServer.TRACKS; k++) {
            // MediaInfo(60000, 0): a 60000 ms duration and a 0 ms preparation delay, so the player
            // is prepared at once.
            addMediaInfo(toDataSource(Stations.BASE + number + "/track" + k + ".wav"), new MediaInfo(60000, 0));
        }
        addMediaInfo(toDataSource(Stations.BASE + number + "/stream"), new MediaInfo(60000, 0));
    }

    /** Opens the station as a tap on its launcher row does, and waits for its rows. */
    Activity open(String station) throws Exception {
        // Builds a fresh launcher and opens the station from it.
        return open(Robolectric.buildActivity(MainActivity.class).setup().get(), station);
    }

    Activity open(Activity launcher, String station) throws Exception {
        ListView rows = (ListView) launcher.findViewById(android.R.id.list);
        Intent intent = null;
        // Taps rows in order until a started intent's class ends with "." + station; for example,
        // "Radio155796" matches "…app551366.Radio155796".
        for (int i = 0; intent == null && i < rows.getCount(); i++) {
            rows.performItemClick(rows, i, i);
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next.getComponent().getClassName().endsWith("." + station)) {
                intent = next;
            }
        }
        if (intent == null) {
            throw new IllegalArgumentException("The launcher lists no station " + station);
        }
        // The digits after "Radio" (e.g. "155796") name the URLs; sources are registered before
        // the screen starts playing them.
        registerSources(station.substring("Radio".length()));
        // Cleared so that started() reports only services run since this screen opened.
        actions.clear();
        // Built from the intent the launcher started, so the screen receives the same extras the
        // tap gave it.
        controller = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Rows appear only after the list is loaded or expanded off the main thread, hence waiting
        // instead of one settle.
        await(() -> list().getChildCount() > 0);
        return controller.get();
    }

    Activity activity() {
        return controller.get();
    }

    RecyclerView list() {
        return (RecyclerView) activity().findViewById(R.id.recycler);
    }

    /** Rotates the screen: the activity is destroyed and created anew with its saved state. */
    void rotate() throws Exception {
        // "+land" adds landscape to the current qualifiers instead of replacing them.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The new activity's window is shown, as the system does.
        controller.visible();
        settle();
    }

    void close() throws Exception {
        controller.pause().stop().destroy();
        settle();
    }

    /**
     * True when any action logged since open ends with the suffix; null actions are skipped.
     */
    boolean started(String actionSuffix) {
        for (String action : actions) {
            if (action != null && action.endsWith(actionSuffix)) {
                return true;
            }
        }
        return false;
    }

    /** Lets the time pass, running what falls due. */
    void pass(Duration time) throws Exception {
        // Settles before and after the clock advances, so services started by work falling due
        // also run.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /**
     * Runs what is due on the main thread and the services started meanwhile, each until its work
     * is done, until none is left. (Robolectric lists bind intents with them: the audio service's
     * START does nothing.)
     */
    void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until the queue is empty, because running one service may start another.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(intent.getAction());
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                services.put(type, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // IntentService does its work on its own looper, read here from the service's
                // mServiceLooper field; idling it runs onHandleIntent now.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            // Results the service posted back to the main thread are delivered before the next
            // start is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the condition while work goes on on other threads, for at most ten seconds. */
    void await(BooleanSupplier condition) throws Exception {
        // 500 rounds with a 20 ms sleep make the ten seconds, not counting the time each settle
        // takes.
        for (int i = 0; i < 500; i++) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out");
    }
}
