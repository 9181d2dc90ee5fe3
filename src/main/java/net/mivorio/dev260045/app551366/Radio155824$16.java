/*
 * Shows an AudioItem's track info in dialog 2 of Radio155824 once a TrackInfo arrives, after
 * removing dialog 3 and clearing old state, then refreshing the views before the dialog opens.
 */
package net.mivorio.dev260045.app551366;

final class Radio155824$16
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with empty artist, album and year beside the
        // item's own title and description.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        // The dialog is prepared after showingTrackInfo is set.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    Radio155824$16(Radio155824 radio155824, AudioItem audioitem)
    {
        radio = radio155824;
        item = audioitem;
    }

    final Radio155824 radio;
    final AudioItem item;
}
