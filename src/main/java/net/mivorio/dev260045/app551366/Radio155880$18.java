/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app551366;

final class Radio155880$18 implements Runnable {

	final Radio155880 radio;
	
	Radio155880$18(Radio155880 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(3);
        android.widget.Toast.makeText(radio, net.mivorio.dev260045.app551366.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}

}
