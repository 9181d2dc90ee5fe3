package net.mivorio.dev260045.app551366;

final class Radio155922$15 implements StreamInfoTask.Listener {
    final Radio155922 radio;
    final AudioItem item;

    Radio155922$15(Radio155922 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes ERROR_HTTP and ERROR_NOT_STATUS_PAGE record the url as lastBadHtml;
        // other codes are ignored.
        if ((errorCode == StreamInfoTask.ERROR_HTTP) || (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE)) {
            radio.lastBadHtml = url;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Passes the item captured at construction along with the metadata.
        radio.showTrackInfo(item, metadata);
    }
}
