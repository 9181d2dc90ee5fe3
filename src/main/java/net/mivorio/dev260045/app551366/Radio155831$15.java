package net.mivorio.dev260045.app551366;

/**
 * Listener for metadata fetched for one AudioItem of outer.
 */
final class Radio155831$15 implements StreamInfoTask.Listener {
    final Radio155831 outer;
    final AudioItem item;

    Radio155831$15(Radio155831 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    /**
     * For other codes, lastBadHtml keeps whatever it held before.
     */
    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the received text
        switch (code) {
            case -3:
                outer.lastBadHtml = url;
                break;
            default:
                break;
            case -1:
                outer.lastBadHtml = url;
                break;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Passes the result on together with the item captured at construction.
        outer.showTrackInfo(item, metadata);
    }
}
