/*
 * Bridges a StreamInfoTask to a Radio227833 activity for one item: the metadata, or null after a
 * failure, goes to showTrackInfo with that item. The first argument of onError is the stream URL
 * the task passes.
 */
package net.mivorio.dev260045.app551366;

/**
 * Only failure codes -3 and -1 keep the response in lastBadHtml. Any other failure is ignored.
 */
final class Radio227833StreamInfoListener implements StreamInfoTask.Listener {

    final Radio227833 radio;
    final AudioItem item;

    Radio227833StreamInfoListener(Radio227833 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String response, int code)
    {
        // These are StreamInfoTask.ERROR_HTTP and ERROR_NOT_STATUS_PAGE; ERROR_NETWORK (-2) is
        // dropped.
        if ((code != -3) && (code != -1))
        {
            return;
        }
        else {
            this.radio.lastBadHtml = response;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        this.radio.showTrackInfo(this.item, metadata);
    }
}
