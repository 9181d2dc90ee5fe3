package net.mivorio.dev260045.app551366;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are cleared so
 * earlier values do not appear.
 */
final class Radio156006$17 implements Runnable {

   final Radio156006 this$0;
   final AudioItem val$item;

    Radio156006$17(Radio156006 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public void run() {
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
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
