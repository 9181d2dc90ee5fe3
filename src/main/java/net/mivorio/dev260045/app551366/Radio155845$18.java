package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155845$18 implements Runnable {
	final Radio155845 this$0;

	Radio155845$18(Radio155845 p1) {
		this$0 = p1;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
