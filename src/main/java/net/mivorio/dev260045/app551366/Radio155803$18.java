/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155803$18 implements Runnable
{
	final Radio155803 radio;

	Radio155803$18(Radio155803 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
};
