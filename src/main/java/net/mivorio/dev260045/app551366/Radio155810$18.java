/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155810$18 implements Runnable {
	final Radio155810 radio;

	Radio155810$18(Radio155810 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
