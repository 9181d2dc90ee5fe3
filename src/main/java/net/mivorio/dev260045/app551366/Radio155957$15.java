package net.mivorio.dev260045.app551366;

final class Radio155957$15 implements StreamInfoTask.Listener {
    final Radio155957 radio;
    final AudioItem item;

    Radio155957$15(Radio155957 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep the url in radio.lastBadHtml; other
        // codes are dropped.
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            radio.lastBadHtml = url;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
        radio.showTrackInfo(item, info);
    }
}
