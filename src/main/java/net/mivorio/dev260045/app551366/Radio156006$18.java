package net.mivorio.dev260045.app551366;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
final class Radio156006$18 implements Runnable {
	final Radio156006 this$0;

	Radio156006$18(Radio156006 radio) {
		this.this$0 = radio;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
