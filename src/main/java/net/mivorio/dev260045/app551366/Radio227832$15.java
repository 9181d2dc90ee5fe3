package net.mivorio.dev260045.app551366;

final class Radio227832$15 implements StreamInfoTask.Listener {
   final Radio227832 radio;
   final AudioItem item;

   Radio227832$15(Radio227832 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onError(String url, int errorCode) {
      // Only errorCode values ERROR_HTTP and ERROR_NOT_STATUS_PAGE store the url; any other value
      // leaves lastBadHtml unchanged.
      if (errorCode != StreamInfoTask.ERROR_HTTP && errorCode != StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
         return;
      }
      radio.lastBadHtml = url;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      radio.showTrackInfo(item, metadata);
   }
}
