/*
 * Shows dialog 2 in place of dialog 3 with only the item's title and description filled in and the
 * other track info fields blank; here prepareTrackInfoDialog runs before the fields are set.
 */
package net.mivorio.dev260045.app551366;

final class Radio155922$17 implements Runnable {
    final Radio155922 radio;
    final AudioItem item;

    Radio155922$17(Radio155922 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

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
