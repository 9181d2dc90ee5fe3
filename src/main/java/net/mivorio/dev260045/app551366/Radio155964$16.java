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
        Radio155964.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // A null result blanks artist, album and year. Genre is always blanked, and the
        // description always comes from the item.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoGenre = "";
        this$0.infoDescription = val$item.description;
        Radio155964.access$5000(this$0);
        this$0.trackInfoShown = true;
        Radio155964.access$5500(this$0);
        this$0.showDialog(2);
    }
}
