/*
 * Fills the Radio155929 track-info fields from an ITunesTrackInfo lookup for one audio item and
 * opens dialog 2 after removing dialog 3; title and description always come from the item, and
 * artist, album and year fall back to empty strings when the lookup returned null.
 */
package net.mivorio.dev260045.app551366;

/** Shows the track info dialog with the looked-up details. */
final class Radio155929$16 implements TrackInfoListener {
    final Radio155929 radio;
    final /* synthetic */ AudioItem item;

    Radio155929$16(final Radio155929 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(ITunesTrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.releaseDate;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whether or not the lookup succeeded.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The views are refreshed after all fields are assigned, so they show the new values
        // rather than those cleared by clearTrackInfoState.
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
