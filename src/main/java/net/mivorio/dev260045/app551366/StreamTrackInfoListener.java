/*
 * Connects a StreamInfoTask to a Radio155971 activity for one audio item. Errors may leave the
 * task's stream URL in the activity's lastBadHtml, and the metadata, null after any failure, goes
 * with the item to fetchTrackInfo.
 */
package net.mivorio.dev260045.app551366;

/**
 * Listens for StreamInfoTask events
 */
final class StreamTrackInfoListener implements StreamInfoTask.Listener {
    StreamTrackInfoListener(Radio155971 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep the url on the activity. All other codes
        // are dropped.
        switch(errorCode) {
            case StreamInfoTask.ERROR_HTTP:
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
                activity.lastBadHtml = url;
                break;
        }
    }


    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // The item is passed along so the lookup is tied to the item this listener was created
        // for.
        activity.fetchTrackInfo(item, metadata);
    }

    /**
     * Both are fixed at construction, so one listener serves one lookup.
     */
    final Radio155971 activity;
    final AudioItem item;
}
