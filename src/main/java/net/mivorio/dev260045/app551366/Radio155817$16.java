/*
 * Track-info listener that removes dialog 3, fills the radio's track fields from the item and the
 * TrackInfo it receives, then prepares and shows dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class Radio155817$16 implements TrackInfoListener {
    final Radio155817 radio;
    final AudioItem item;

    Radio155817$16(Radio155817 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        // Here the fields are set before prepareTrackInfoDialog, while Radio155817$17 prepares the
        // dialog first.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
