/*
 * Removes dialog 3 and tells the user, with a long toast, that track info could not be obtained.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155873$18 implements Runnable {
        final Radio155873 radio;

        Radio155873$18(Radio155873 radio) {
            this.radio = radio;
        }

        @Override
        public  final void run() {
            this.radio.removeDialog(3);
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
