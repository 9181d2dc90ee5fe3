/*
 * Fills the Radio155894 track-info fields for one AudioItem from a TrackInfo result, then shows
 * dialog 2 after removing dialog 3. The title and description always come from the item, and the
 * shoutcast field is always cleared.
 */
package net.mivorio.dev260045.app551366;

final class Radio155894$16 implements TrackInfoListener {
   final Radio155894   radio;
   final AudioItem     item;

   Radio155894$16(Radio155894 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfoState();
      this.radio.trackInfoTitle = this.item.title;
      // A null info still opens the dialog, with artist, album and year set to empty strings
      // instead of left null.
      if(info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.refreshTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.prepareTrackInfoDialog();
      this.radio.showDialog(2);
   }
}
