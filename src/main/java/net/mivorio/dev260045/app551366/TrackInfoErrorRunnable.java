/*
 * Closes dialog 3 on the Radio227833 and shows a long toast saying track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio227833 radio;

    TrackInfoErrorRunnable(Radio227833 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
