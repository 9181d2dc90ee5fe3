package net.mivorio.dev260045.app551366;

/**
 * Fallback that shows dialog 2 with only the item's title and description. The other fields are
 * emptied so values from an earlier track do not remain.
 */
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
      Radio227832.access$5300(radio);
      Radio227832.access$5500(radio);

      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio227832.access$5000(radio);
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
