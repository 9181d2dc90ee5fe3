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
      this.this$0.clearTrackInfoState();
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null info still shows the dialog, with artist, album and year blank.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshTrackInfoViews();
      // Set before showDialog(2), so the dialog is built with the fields already filled.
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
