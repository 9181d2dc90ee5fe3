package net.mivorio.dev260045.app551366;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the program under Robolectric, its host here:
 * {@code mvn -B test -Dtest=Start [-Dstation=Radio155796]}. Launches the launcher, prints its
 * rows, opens the named station, prints what each screen shows and saves screenshots to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Stations.start();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        show("launcher", launcher);
        String station = System.getProperty("station", "");
        if (station.isEmpty()) {
            return;
        }
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        Intent started = null;
        for (int i = 0; started == null && i < list.getCount(); i++) {
            list.performItemClick(list, i, i);
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next.getComponent().getClassName().endsWith("." + station)) {
                started = next;
            }
        }
        if (started == null) {
            throw new IllegalArgumentException("The launcher lists no station " + station);
        }
        Class<? extends Activity> type = Class.forName(started.getComponent().getClassName())
            .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, started).setup();
        idle();
        show(station, controller.get());
        controller.pause().stop().destroy();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the texts the screen shows and saves it as target/screens/name.png. */
    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getTitle());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
