package net.mivorio.dev260045.app551366;

final class Radio155964$17 implements Runnable {
    final Radio155964 radio;
    final AudioItem item;

    Radio155964$17(Radio155964 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    /**
     * Fills the same fields as Radio155964$16 with no track data, so only title and description
     * come from the item. Here prepareTrackInfoDialog runs before the fields are set, not after.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
