package net.mivorio.dev260045.app551366;

final class Radio155964$15 implements StreamInfoTask.Listener {
    final Radio155964 radio;
    final AudioItem item;

    Radio155964$15(Radio155964 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes ERROR_HTTP and ERROR_NOT_STATUS_PAGE record the url; any other code returns
        // early and leaves lastBadHtml unchanged.
        if (errorCode != StreamInfoTask.ERROR_HTTP && errorCode != StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            return;
        }
        radio.lastBadHtml = url;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        radio.fetchTrackInfo(item, trackMetadata);
    }
}
