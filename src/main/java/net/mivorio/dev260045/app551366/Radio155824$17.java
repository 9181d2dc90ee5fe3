/*
 * When run, fills the Radio155824 track info dialog from an AudioItem alone, with empty artist,
 * album, year and shoutcast fields, after removing dialog 3 and clearing old state, then shows
 * dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class Radio155824$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        // Unlike the TrackInfo listener, this prepares the dialog before showingTrackInfo is set
        // to true.
        radio.prepareTrackInfoDialog();
        // Only the title and description come from the item here.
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

    Radio155824$17(Radio155824 radio155824, AudioItem audioitem)
    {
        radio = radio155824;
        item = audioitem;
    }

    final Radio155824 radio;
    final AudioItem item;
}
