/*
 * Listener for a track-info result: it removes dialog 3, fills the activity's fields from the
 * item's title and description plus the result's artist, album and year, then shows dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class TrackInfoLoadListener implements TrackInfoListener {
    TrackInfoLoadListener(Radio155971 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, the same as
        // ShowTrackInfoTask.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // The reset comes after the fields and views are updated, just before the dialog is shown.
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
    }

    final Radio155971 activity;
    final AudioItem item;
}
