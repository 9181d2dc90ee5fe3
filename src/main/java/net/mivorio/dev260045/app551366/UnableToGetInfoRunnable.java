package net.mivorio.dev260045.app551366;

import android.widget.Toast;

/** Closes the track info dialog and tells the user that no track info could be fetched. */
final class UnableToGetInfoRunnable implements Runnable {
  final Radio193034   radio;

  UnableToGetInfoRunnable(final Radio193034 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    // The progress dialog is removed, then the activity is used as the toast's context.
    radio.removeDialog(Radio193034.DIALOG_RETRIEVING_TRACK_INFO);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
