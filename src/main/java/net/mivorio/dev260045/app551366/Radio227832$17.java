/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the AudioItem's title and
 * description, blanking the other fields. Unlike the TrackInfo callback, it prepares the dialog
 * before filling the fields.
 */
package net.mivorio.dev260045.app551366;

final class Radio227832$17 implements Runnable {
   final Radio227832 radio;
   final AudioItem item;

   Radio227832$17(Radio227832 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      radio.clearTrackInfoState();
      radio.prepareTrackInfoDialog();

      radio.trackTitle = item.title;
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
      radio.trackShoutcast = "";
      radio.trackDescription = item.description;
      radio.refreshTrackInfoViews();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
