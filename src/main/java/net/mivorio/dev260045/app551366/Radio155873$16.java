/*
 * Fills the Radio's track info fields for one AudioItem and then shows the track info dialog. The
 * item always supplies the title and description. The received TrackInfo, when present, supplies
 * the artist, album and year. The old dialog is removed and the state is cleared first, so no
 * values from an earlier track remain.
 */
package net.mivorio.dev260045.app551366;

/** Listener that shows the received track info in the Radio */
final class Radio155873$16 implements TrackInfoListener {
        final Radio155873 radio;
        final AudioItem item;

        Radio155873$16(Radio155873 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfoState();

            // Leave no field unset; use an empty string where nothing is known.
            this.radio.trackInfoTitle = this.item.title;
            // A null trackInfo still opens the dialog, with only the item's own title and
            // description filled in.
            if (trackInfo != null) {
                this.radio.trackInfoArtist = trackInfo.artist;
                this.radio.trackInfoAlbum = trackInfo.album;
                this.radio.trackInfoYear = trackInfo.year;
            } else {
                this.radio.trackInfoArtist = "";
                this.radio.trackInfoAlbum = "";
                this.radio.trackInfoYear = "";
            }
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;

            // The views are refreshed before the dialog is shown, so it opens with the values just
            // set.
            this.radio.refreshTrackInfoViews();

            this.radio.showingTrackInfo = true;
            this.radio.prepareTrackInfoDialog();
            this.radio.showDialog(2);
        }
    }
