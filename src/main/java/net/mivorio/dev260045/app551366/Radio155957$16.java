/*
 * When track info arrives, removes dialog 3 and resets the radio's track-info state. It fills the
 * title and description from the item, takes artist, album and year from info or blanks them when
 * info is null, refreshes the views, marks track info as showing and opens dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class Radio155957$16 implements TrackInfoListener {
    final Radio155957 radio;
    final AudioItem item;

    Radio155957$16(Radio155957 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
