package net.mivorio.dev260045.app551366;

final class Radio155894$16 implements TrackInfoListener {
   final Radio155894   this$0;
   final AudioItem     val$item;

   Radio155894$16(Radio155894 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
      this.this$0.removeDialog(3);
      Radio155894.access$5300(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      // A null info still shows the dialog, with artist, album and year blank.
      if(info != null) {
         this.this$0.infoArtist = info.artist;
         this.this$0.infoAlbum = info.album;
         this.this$0.infoYear = info.year;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoYear = "";
      }

      this.this$0.infoExtra = "";
      this.this$0.infoDescription = this.val$item.description;
      Radio155894.access$5000(this.this$0);
      // Set before showDialog(2), so the dialog is built with the fields already filled.
      this.this$0.infoReady = true;
      Radio155894.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
