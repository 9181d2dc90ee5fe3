/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155831$18 implements Runnable {
    final Radio155831 outer;

    Radio155831$18(Radio155831 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
