/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155852$18 implements Runnable {
	
	final Radio155852 activity;
	
	Radio155852$18(Radio155852 activity) {
		this.activity = activity;
	}
	
	@Override
	public void run () {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
