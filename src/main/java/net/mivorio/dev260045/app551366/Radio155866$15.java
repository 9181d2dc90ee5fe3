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
        // Only codes -3 and -1 keep the returned url in lastHtml; other stream errors are
        // ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            radio.lastHtml = url;
        }
    }
}
