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
        // Only codes -3 and -1 record the ICY data; any other status returns early and leaves
        // url unchanged.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        radio.lastBadHtml = url;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        radio.fetchTrackInfo(item, trackMetadata);
    }
}
