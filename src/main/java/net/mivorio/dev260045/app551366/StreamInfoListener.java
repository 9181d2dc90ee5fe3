package net.mivorio.dev260045.app551366;

/**
 * Listens for StreamInfoTask events
 */
final class StreamInfoListener implements StreamInfoTask.Listener {
    StreamInfoListener(Radio155971 radio155971, AudioItem audioitem)
    {
        activity = radio155971;
        item = audioitem;
    }

    @Override
    public final void onMessage(String html, int errorCode)
    {
        // Only codes -3 and -1 keep their message on the activity. All other codes are dropped.
        switch(errorCode) {
            case -3:
            case -1:
                activity.streamInfoMessage = html;
                break;
        }
    }


    @Override
    public final void onStreamInfo(TrackMetadata metadata)
    {
        // The item is passed along so the lookup is tied to the item this listener was created
        // for.
        activity.fetchTrackInfo(item, metadata);
    }

    final Radio155971 activity;
    final AudioItem item;
}
