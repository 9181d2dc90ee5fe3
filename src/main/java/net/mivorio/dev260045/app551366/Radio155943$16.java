/*
 * Fills the host's track-info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item. Artist, album and
 * year come from trackInfo, or become empty strings when it is null.
 */
package net.mivorio.dev260045.app551366;

final class Radio155943$16 implements TrackInfoListener {
    final Radio155943 radio;
    final AudioItem item;

    Radio155943$16(Radio155943 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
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
