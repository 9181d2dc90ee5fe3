/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155845$18 implements Runnable {
	final Radio155845 radio;

	Radio155845$18(Radio155845 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
