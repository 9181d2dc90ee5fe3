/*
 * Handles a TrackInfo result by clearing the old dialog and state, filling the activity's track
 * info fields from the item and the result, and then showing dialog 2.
 */
package net.mivorio.dev260045.app551366;

// Shows the track info dialog with the result
final class Radio156006$16 implements TrackInfoListener {
   final Radio156006 radio;
   final AudioItem item;

    Radio156006$16(Radio156006 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with the artist, album and year left blank.
        if(info != null){
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }else{
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
