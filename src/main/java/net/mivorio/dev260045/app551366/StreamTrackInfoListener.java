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
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 keep their message on the activity. All other codes are dropped.
        switch(errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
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

    final Radio155971 activity;
    final AudioItem item;
}
