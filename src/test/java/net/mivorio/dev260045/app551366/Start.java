/*
 * Runs the app on a fixed 360x640 dp xhdpi screen with native graphics, so drawing the decor view
 * yields real pixels. start() sets up MainActivity, runs the main looper's pending work, and
 * passes the launcher to show. show prints each visible non-empty text depth-first and saves a
 * PNG. When the station property names one, StationHost opens it from that same launcher, it is
 * shown the same way, and the host then closes it.
 */
package net.mivorio.dev260045.app551366;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the program under Robolectric, its host here:
 * {@code mvn -B test -Dtest=Start [-Dstation=Radio155796]}. Launches the launcher, prints its
 * rows, opens the named station from it (the host's part, StationHost: the station server, the
 * bound audio service, the services the screen starts, the player's sources), prints what each
 * screen shows and saves screenshots to target/screens/.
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
        // Without the property, only the launcher is printed and saved.
        String station = System.getProperty("station", "");
        if (station.isEmpty()) {
            return;
        }
        StationHost host = new StationHost();
        show(station, host.open(launcher, station));
        // Destroys the station screen and runs whatever its close starts.
        host.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the texts the screen shows and saves it as target/screens/name.png. */
    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getTitle());
        print(root);
        // Sized to the decor view as laid out by setup(); a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        // The directory is relative to the working directory, which is the project root under mvn.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    private static void print(View view) {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts print nothing; every other TextView prints one indented line.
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
