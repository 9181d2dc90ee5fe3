/*
 * Runnable that fills the activity's track-info fields from an AudioItem alone, with artist,
 * album, year and stream fields blanked, then removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class ShowTrackInfoTask implements Runnable {
    ShowTrackInfoTask(Radio155971 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        // The reset runs here before the fields are filled; TrackInfoLoadListener resets only
        // after filling them.
        activity.resetTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Radio155971 activity;
    final AudioItem item;
}
