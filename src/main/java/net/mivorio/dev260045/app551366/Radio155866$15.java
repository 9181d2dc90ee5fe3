package net.mivorio.dev260045.app551366;

final class Radio155866$15 implements StreamInfoTask.Listener {
    final Radio155866 radio;
    final AudioItem item;

    Radio155866$15(final Radio155866 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        radio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only codes ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep the url in lastHtml; other stream
        // errors are ignored.
        if ((errorCode == StreamInfoTask.ERROR_HTTP) || (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE)) {
            radio.lastHtml = url;
        }
    }
}
