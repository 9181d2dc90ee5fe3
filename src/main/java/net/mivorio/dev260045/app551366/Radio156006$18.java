/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio156006$18 implements Runnable {
	final Radio156006 radio;

	Radio156006$18(Radio156006 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
