package net.mivorio.dev260045.app551366;

final class Radio155831$17 implements Runnable {
    final Radio155831 outer;
    final AudioItem item;

    Radio155831$17(Radio155831 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    /**
     * Sets the same fields as the null-result case in Radio155831$16, but calls access$5500 before
     * setting them instead of after.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio155831.access$5300(outer);
        Radio155831.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio155831.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
