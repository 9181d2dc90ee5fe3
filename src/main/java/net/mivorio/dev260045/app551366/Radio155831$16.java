/*
 * Takes a track-info result for one AudioItem and shows it in the activity. It removes dialog 3,
 * clears the old state, and fills the fields from the item and the result. It then refreshes the
 * views, prepares the dialog and shows dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class Radio155831$16 implements TrackInfoListener {
    final Radio155831 outer;
    final AudioItem item;

    Radio155831$16(Radio155831 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks the artist, album and year, so no values from an earlier track
            // remain in the dialog.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
