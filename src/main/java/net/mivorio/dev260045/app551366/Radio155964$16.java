/*
 * Receives the result of a track-info lookup for one audio item and shows it in Radio155964. It
 * removes dialog 3, resets the track-info fields, fills them from the item and the result, then
 * shows dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class Radio155964$16 implements TrackInfoListener {
    final Radio155964 radio;
    final AudioItem item;

    Radio155964$16(Radio155964 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, while the title and
        // description still come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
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
