package net.mivorio.dev260045.app551366;

final class Radio155964$16 implements TrackInfoListener {
    final Radio155964 this$0;
    final AudioItem val$item;

    Radio155964$16(Radio155964 radio, AudioItem audioItem) {
        this$0 = radio;
        val$item = audioItem;
    }

    /**
     * Fills the info fields from the lookup result and shows dialog 2 after dismissing dialog 3.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year. Genre is always blanked, and the
        // description always comes from the item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
