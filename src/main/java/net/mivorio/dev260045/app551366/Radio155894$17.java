package net.mivorio.dev260045.app551366;

final class Radio155894$17 implements Runnable {
   final Radio155894   this$0;
   final AudioItem     val$item;

   Radio155894$17(Radio155894 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Same result as a TrackInfoListener call with null info. Here access$5500 runs before the
      // fields are filled.
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfoState();
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshTrackInfoViews();
      // Must be set before showDialog(2) so the dialog sees the filled fields.
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
