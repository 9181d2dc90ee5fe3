/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155838$18
  implements Runnable
{
  final Radio155838 activity;
  
  Radio155838$18(Radio155838 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The literal 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
