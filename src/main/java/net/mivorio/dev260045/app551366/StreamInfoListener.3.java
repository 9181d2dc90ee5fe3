package net.mivorio.dev260045.app551366;

/**
 * Only failure codes -3 and -1 keep the response in lastBadHtml. Any other failure is ignored.
 */
final class StreamInfoListener implements StreamInfoTask.Listener {

    final Radio227833 radio;
    final AudioItem item;

    StreamInfoListener(Radio227833 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onFailure(String response, int code)
    {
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
        Radio227833.access$3100(this.radio, this.item, metadata);
    }
}
