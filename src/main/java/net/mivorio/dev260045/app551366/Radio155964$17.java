package net.mivorio.dev260045.app551366;

final class Radio155964$17 implements Runnable {
    final Radio155964 this$0;
    final AudioItem val$item;

    Radio155964$17(Radio155964 radio, AudioItem audioItem) {
        this$0 = radio;
        val$item = audioItem;
    }

    /**
     * Fills the same fields as Radio155964$16 with no track data, so only title and description
     * come from the item. Here access$5500 runs before the fields are set, not after.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
