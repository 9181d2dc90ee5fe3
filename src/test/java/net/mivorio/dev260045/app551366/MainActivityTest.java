/*
 * Checks the launcher list against the manifest. There must be one row per declared Radio
 * activity, and each row must start the activity whose label is that row's text.
 */
package net.mivorio.dev260045.app551366;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsEveryStationTheManifestDeclares() throws Exception {
        // Read from the source tree by relative path, so the test needs the module directory as
        // its working directory.
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")),
            StandardCharsets.UTF_8);
        // Counts only activity tags written exactly in this form, with the name ".Radio" followed
        // by digits.
        Matcher stations = Pattern.compile("<activity android:name=\"\\.Radio\\d+\"").matcher(manifest);
        int declared = 0;
        while (stations.find()) {
            declared++;
        }
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets any work the activity posted finish before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(declared, ((ListView) launcher.findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void tapOnARowStartsThatStation() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = (ListView) launcher.findViewById(android.R.id.list);
        PackageManager packages = launcher.getPackageManager();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each click starts one activity, which getNextStartedActivity then takes off the
            // started list in order.
            rows.performItemClick(rows, i, i);
            ComponentName station = shadowOf(launcher).getNextStartedActivity().getComponent();
            assertEquals(rows.getItemAtPosition(i).toString(),
                packages.getActivityInfo(station, 0).loadLabel(packages).toString());
        }
    }
}
