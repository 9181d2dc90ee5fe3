/*
 * Runnable that removes dialog 3 on the given Radio155887 and shows a long toast saying track info
 * could not be fetched.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Radio155887 radio;

	TrackInfoErrorToast(Radio155887 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
