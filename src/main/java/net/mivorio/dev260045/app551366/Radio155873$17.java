/*
 * Shows the track info dialog for one AudioItem using only its own title and description. The
 * artist, album, year and shoutcast fields are left empty.
 */
package net.mivorio.dev260045.app551366;

/** Shows the track info dialog with the AudioItem's own title and description */
final class Radio155873$17 implements Runnable {
        final Radio155873 radio;
        final AudioItem item;

        Radio155873$17(Radio155873 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public  final void run() {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfoState();
            // Unlike the listener in Radio155873$16, this prepares the dialog before the fields
            // are set. refreshTrackInfoViews below then pushes the new values.
            this.radio.prepareTrackInfoDialog();

            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;

            this.radio.refreshTrackInfoViews();

            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2);
        }
    }
