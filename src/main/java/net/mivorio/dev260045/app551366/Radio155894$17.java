/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description. It removes
 * dialog 3 first and clears artist, album, year and the shoutcast field to empty strings.
 */
package net.mivorio.dev260045.app551366;

final class Radio155894$17 implements Runnable {
   final Radio155894   radio;
   final AudioItem     item;

   Radio155894$17(Radio155894 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same result as a TrackInfoListener call with null info. Here prepareTrackInfoDialog runs
      // before the fields are filled.
      this.radio.removeDialog(3);
      this.radio.clearTrackInfoState();
      this.radio.prepareTrackInfoDialog();
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.refreshTrackInfoViews();
      // The flag is already true when showDialog(2) is called.
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
