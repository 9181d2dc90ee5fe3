package net.mivorio.dev260045.app551366;

final class Radio227832$15 implements StreamInfoTask.Listener {
   final Radio227832 radio;
   final AudioItem item;

   Radio227832$15(Radio227832 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onError(String result, int which) {
      // Only which values -3 and -1 store the result; any other value leaves lastBadHtml
      // unchanged.
      if (which != -3 && which != -1) {
         return;
      }
      radio.lastBadHtml = result;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      radio.showTrackInfo(item, metadata);
   }
}
