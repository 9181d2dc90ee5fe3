/*
 * Runs SetRingtoneService synchronously with an AudioItem for a station track and a
 * RingtoneManager type. The media store is a content provider registered under
 * MediaStore.AUTHORITY that records the last inserted row. The service's outcome comes back as
 * local broadcasts, and the receiver keeps their action suffixes in received. Tests then check
 * those suffixes, the recorded row, and the default ringtone URI.
 */
package net.mivorio.dev260045.app551366;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Both action and extra names are the service's class name plus a dot and a suffix, so
     * stripping PREFIX.length() leaves, for example, "ERROR".
     */
    private static final String PREFIX = "net.mivorio.dev260045.app551366.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    /** The host's media store: takes any row and calls every file a WAV sound. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, and the tests can only
         * reach what it recorded through the class.
         */
        static Uri row;
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Every insert gets id 1 appended to the insert URI, and that URI is kept for
            // comparison.
            row = ContentUris.withAppendedId(uri, 1);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Any URI reports a WAV type, whatever file the service copied.
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        Stations.start();
        // Registered under the media store authority, so the service's inserts through the content
        // resolver land in MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // IntentFilter matching needs every category of the intent to be in the filter, so
        // broadcasts carrying DEFAULT match only with it added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void setSound(String file, int type) {
        AudioItem item = new AudioItem(Stations.BASE + "155796/" + file, "Track", "", AudioItem.TrackType.FILE);
        // handleIntent runs the service's work on the test thread, so the copy and insert are done
        // when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, new Intent(context, SetRingtoneService.class)
            .putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "RINGTONE_TYPE", type))
            .create().handleIntent();
        // LocalBroadcastManager delivers through the main looper, so the receiver fills received
        // only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsATrackAsTheRingtone() {
        setSound("track1.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(Arrays.asList("RINGTONE_SET"), received);
        // The DATA column holds the copied file's path; a nonzero length shows the track's bytes
        // reached it.
        File copy = new File(MediaStoreProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(copy.length() > 0);
        assertTrue(MediaStoreProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // Compared by path only, against the row the provider handed back.
        assertEquals(MediaStoreProvider.row.getPath(),
            RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE).getPath());
    }

    @Test
    public void missingTrackIsAnError() {
        // A file name the station does not serve yields exactly one ERROR and no RINGTONE_SET.
        setSound("track9.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(Arrays.asList("ERROR"), received);
    }
}
