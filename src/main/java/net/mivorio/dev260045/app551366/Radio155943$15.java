package net.mivorio.dev260045.app551366;

final class Radio155943$15 implements StreamInfoTask.Listener {
    final Radio155943 radio;
    final AudioItem item;

    Radio155943$15(Radio155943 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes ERROR_HTTP and ERROR_NOT_STATUS_PAGE record the URL; any other code
        // leaves lastUrl unchanged.
        if (errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            radio.lastUrl = url;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }
}
