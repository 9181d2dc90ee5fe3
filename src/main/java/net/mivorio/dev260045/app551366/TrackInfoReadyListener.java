/*
 * Handles a fetched TrackInfo. It takes the artist, album and year from the TrackInfo and the
 * title and description from the audio item, then closes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class TrackInfoReadyListener implements TrackInfoListener {

    final Radio227833 radio;
    final AudioItem item;

    TrackInfoReadyListener(Radio227833 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;

        // A null TrackInfo still opens the dialog with those three fields blank, rather than
        // showing the error toast.
        if (trackInfo != null)
        {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;

        // Unlike ShowTrackInfoRunnable, this prepares the dialog after the fields are set and the
        // views refreshed.
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
