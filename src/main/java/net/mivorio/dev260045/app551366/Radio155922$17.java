package net.mivorio.dev260045.app551366;

final class Radio155922$17 implements Runnable {
    final /* synthetic */ Radio155922 this$0;
    final /* synthetic */ AudioItem val$a;

    Radio155922$17(Radio155922 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void run() {
        // Fallback without track info: everything except title and description is blanked.
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        // Called before the fields are set, in the opposite order from the track info listener.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
