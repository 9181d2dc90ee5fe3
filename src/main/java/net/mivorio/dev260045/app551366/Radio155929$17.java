/*
 * Opens the track-info dialog for one audio item without any looked-up details, filling only title
 * and description from the item and clearing the other fields before dialog 3 is removed and
 * dialog 2 shown.
 */
package net.mivorio.dev260045.app551366;

/** Shows the track info dialog without looked-up details. */
final class Radio155929$17 implements Runnable {
    final Radio155929 radio;
    final /* synthetic */ AudioItem item;

    Radio155929$17(final Radio155929 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        // Unlike Radio155929$16, the dialog is prepared before the fields are assigned;
        // refreshTrackInfoViews below then pushes the new values.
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
