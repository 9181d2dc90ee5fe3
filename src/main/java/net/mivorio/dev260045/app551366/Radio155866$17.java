/*
 * Shows the track-info dialog for the item with only its title and description filled in. Artist,
 * album, year and Shoutcast are blanked, after dialog 3 is removed and the track-info state is
 * cleared.
 */
package net.mivorio.dev260045.app551366;

final class Radio155866$17 implements Runnable {
    final Radio155866 radio;
    final AudioItem item;

    Radio155866$17(final Radio155866 radio, final AudioItem item) {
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
