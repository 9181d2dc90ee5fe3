/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    TrackInfoFailureTask(Radio155971 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio155971 activity;
}
