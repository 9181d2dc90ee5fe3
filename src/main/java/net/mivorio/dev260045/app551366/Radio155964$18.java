/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155964$18 implements Runnable {
    final Radio155964 radio;

    Radio155964$18(Radio155964 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
