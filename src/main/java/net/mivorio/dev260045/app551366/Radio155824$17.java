package net.mivorio.dev260045.app551366;

final class Radio155824$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio155824.stopProgressIndicator(radio);
        // Unlike the TrackInfo listener, this saves the list state before showingTrackInfo is set
        // to true.
        Radio155824.saveListState(radio);
        radio.trackInfoTitle = item.title;
        // Only the item's own title and description are shown. Every other field is cleared.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio155824.updateTrackInfoViews(radio);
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
