/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155978$18 implements Runnable {
    final Radio155978 owner;
    Radio155978$18(Radio155978 owner) {
        this.owner = owner;
    }
    @Override public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
