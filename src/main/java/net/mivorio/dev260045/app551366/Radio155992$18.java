/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155992$18 implements Runnable
{
	final Radio155992 radio;

	Radio155992$18(Radio155992 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
