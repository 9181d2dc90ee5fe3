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
        // Only codes -3 and -1 keep the returned HTML in radio.lastBadHtml; other codes are
        // dropped.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = url;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
        radio.showTrackInfo(item, info);
    }
}
