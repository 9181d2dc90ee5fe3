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
    public final void onError(final String contents, final int responseCode) {
        // Only codes -3 and -1 keep the returned contents in lastHtml; other stream errors are
        // ignored.
        if ((responseCode == -3) || (responseCode == -1)) {
            radio.lastHtml = contents;
        }
    }
}
