package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    TrackInfoFailureTask(Radio155971 radio155971)
    {
        activity = radio155971;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio155971 activity;
}
