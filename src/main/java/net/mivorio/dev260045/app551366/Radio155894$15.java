package net.mivorio.dev260045.app551366;

final class Radio155894$15 implements StreamInfoTask.Listener {
   final Radio155894   radio;
   final AudioItem     item;

   Radio155894$15(Radio155894 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onError(String url, int errorCode) {
      // The url is kept only for codes ERROR_HTTP and ERROR_NOT_STATUS_PAGE. Other codes are
      // dropped.
      if(errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
         this.radio.lastBadHtml = url;
      }
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.radio.showTrackInfo(this.item, metadata);
   }
}
