package net.mivorio.dev260045.app551366;

/**
 * Called with the looked-up details for item. Dialog 3 is dismissed before dialog 2 is shown.
 */
final class Radio227832$16 implements TrackInfoListener {
   final Radio227832 radio;
   final AudioItem item;

   Radio227832$16(Radio227832 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      radio.removeDialog(3);
      Radio227832.access$5300(radio);

      radio.trackInfoTitle = item.title;
      // A null trackInfo blanks artist, album and year with empty strings, not null, the same as
      // the fallback in Radio227832$17.
      if (trackInfo != null) {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;
      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }

      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio227832.access$5000(radio);

      radio.showingTrackInfo = true;
      Radio227832.access$5500(radio);

      radio.showDialog(2);
   }
}
