/*
 * Opens the track info dialog without any lookup result: artist, album, year and shoutcast are
 * blank, and only the item's title and description are shown.
 */
package net.mivorio.dev260045.app551366;

final class Radio156006$17 implements Runnable {

   final Radio156006 radio;
   final AudioItem item;

    Radio156006$17(Radio156006 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoState();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
