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
      Radio155894.access$5300(this.this$0);
      Radio155894.access$5500(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
      this.this$0.infoExtra = "";
      this.this$0.infoDescription = this.val$item.description;
      Radio155894.access$5000(this.this$0);
      // Must be set before showDialog(2) so the dialog sees the filled fields.
      this.this$0.infoReady = true;
      this.this$0.showDialog(2);
   }
}
