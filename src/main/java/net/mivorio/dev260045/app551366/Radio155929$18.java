package net.mivorio.dev260045.app551366;

import android.widget.Toast;

/** Shows an error toast when track info could not be retrieved. */
final class Radio155929$18 implements Runnable {
    final Radio155929 radio;

    Radio155929$18(final Radio155929 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, as on the paths that show track info.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
