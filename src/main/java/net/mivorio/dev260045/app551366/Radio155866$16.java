/*
 * Handles a track-info result by removing dialog 3 and resetting the radio's track-info state. It
 * then fills the title and description from the item, and fills artist, album and year from the
 * result, or with empty strings when the result is null. Finally it refreshes the views and shows
 * dialog 2.
 */
package net.mivorio.dev260045.app551366;

/**
 * The Shoutcast field is always cleared here, whether or not a result arrived.
 */
final class Radio155866$16 implements TrackInfoListener {
    final Radio155866 radio;
    final AudioItem item;

    Radio155866$16(final Radio155866 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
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
