/*
 * Receives the results of a StreamInfoTask for one AudioItem on behalf of the Radio155831
 * activity. Metadata is shown through showTrackInfo for that item, and some errors record the
 * failing url in the activity's lastBadHtml.
 */
package net.mivorio.dev260045.app551366;

final class Radio155831$15 implements StreamInfoTask.Listener {
    final Radio155831 outer;
    final AudioItem item;

    Radio155831$15(Radio155831 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep the url
        switch (code) {
            case StreamInfoTask.ERROR_HTTP:
                outer.lastBadHtml = url;
                break;
            default:
                break;
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
                outer.lastBadHtml = url;
                break;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The metadata is shown for the item captured at construction, not for whatever is playing
        // now.
        outer.showTrackInfo(item, metadata);
    }
}
