/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * owner as the context.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155950$18 implements Runnable {
    final Radio155950 owner;

    Radio155950$18(final Radio155950 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
