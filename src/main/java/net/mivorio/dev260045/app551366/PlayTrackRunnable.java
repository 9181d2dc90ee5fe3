/*
 * Fills the radio activity's track info fields from an audio item and shows the info dialog,
 * blanking artist, album, year and shoutcast so values from an earlier lookup do not appear.
 */
package net.mivorio.dev260045.app551366;

/** Shows the track info dialog with only the title and description of the audio item. */
final class PlayTrackRunnable implements Runnable {
  final AudioItem item;
  final Radio193034   radio;

  PlayTrackRunnable(final Radio193034 radio, final AudioItem item) {
    this.radio = radio;
    this.item  = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(Radio193034.DIALOG_RETRIEVING_TRACK_INFO);
    radio.finishTrackInfoLookup();
    radio.prepareTrackInfoDialog();
    radio.trackInfoTitle       = item.title;
    radio.trackInfoArtist      = "";
    radio.trackInfoAlbum       = "";
    radio.trackInfoYear        = "";
    radio.trackInfoShoutcast   = "";
    radio.trackInfoDescription = item.description;
    // The views are refreshed from the fields before the dialog is shown, so it opens with the new
    // values.
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(Radio193034.DIALOG_TRACK_INFO);
  }
}
