package net.mivorio.dev260045.app551366;

final class Radio155831$17 implements Runnable {
    final Radio155831 outer;
    final AudioItem item;

    Radio155831$17(Radio155831 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    /**
     * Sets the same fields as the null-result case in Radio155831$16, but prepares the dialog before
     * setting them instead of after.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
