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
        Radio155964.access$5300(this$0);
        Radio155964.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoGenre = "";
        this$0.infoDescription = val$item.description;
        Radio155964.access$5000(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
