/*
 * Listens for stream info about one AudioItem on behalf of a Radio155978. Metadata is passed to
 * fetchTrackInfo for that item, and HTTP or not-status-page errors store the failing url in
 * lastBadHtml.
 */
package net.mivorio.dev260045.app551366;

final class Radio155978$15 implements StreamInfoTask.Listener {
    final Radio155978 owner;
    final AudioItem item;
    Radio155978$15(Radio155978 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override public final void onError(String url, int errorCode) {
        // Only codes ERROR_HTTP and ERROR_NOT_STATUS_PAGE record the url. All other errors are
        // ignored.
        if (errorCode != StreamInfoTask.ERROR_HTTP && errorCode != StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            return;
        }
        owner.lastBadHtml = url;
    }
    @Override public final void onMetadata(TrackMetadata metadata) {
        owner.fetchTrackInfo(item, metadata);
    }
}
