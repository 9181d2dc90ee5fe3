/*
 * Shows the item's title and description in the radio's track-info dialog with artist, album, year
 * and shoutcast left blank. It removes dialog 3, resets and prepares the state, fills the fields,
 * refreshes the views and shows dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class Radio155957$17 implements Runnable {
    final Radio155957 radio;
    final AudioItem item;

    Radio155957$17(Radio155957 radio, AudioItem item) {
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
