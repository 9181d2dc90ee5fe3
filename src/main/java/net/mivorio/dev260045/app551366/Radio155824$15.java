package net.mivorio.dev260045.app551366;

final class Radio155824$15
    implements StreamInfoTask.Listener
{

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only failure codes ERROR_HTTP and ERROR_NOT_STATUS_PAGE store the url in lastBadHtml. Any
        // other code leaves the previous value in place.
        if(errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
            radio.lastBadHtml = url;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Passes the item captured at construction, even if a different item is current when
        // metadata arrives.
        radio.showTrackInfo(item, trackmetadata);
    }

    Radio155824$15(Radio155824 radio155824, AudioItem audioitem)
    {
        radio = radio155824;
        item = audioitem;
    }

    final Radio155824 radio;
    final AudioItem item;
}
