/*
 * When run, removes dialog 3 of Radio155824 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155824$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio155824$18(Radio155824 radio155824)
    {
        radio = radio155824;
    }

    final Radio155824 radio;
}
