/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155817$18 implements Runnable
{
  final Radio155817 radio;

  Radio155817$18(Radio155817 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
