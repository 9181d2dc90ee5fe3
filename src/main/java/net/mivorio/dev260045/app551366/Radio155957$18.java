/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast over the radio
 * activity.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155957$18 implements Runnable {
    final Radio155957 radio;

    Radio155957$18(Radio155957 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
