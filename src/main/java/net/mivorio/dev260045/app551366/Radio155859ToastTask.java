/*
 * Runnable that closes dialog 3 on the radio and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155859ToastTask implements Runnable
{
	Radio155859ToastTask(
		Radio155859 tp
	)
	{
		radio = tp;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(				radio,
							   R.string.unable_to_get_track_info,
							   Toast.LENGTH_LONG
		).show();
	}

	@SuppressWarnings("FieldCanBeLocal")
	private final Radio155859 radio;
}
