/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio227832$18 implements Runnable {
   final Radio227832 radio;

   Radio227832$18(Radio227832 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      // Dismisses dialog 3 before the message.
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
