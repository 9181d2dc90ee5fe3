/*
 * Receives the callbacks of a StreamInfoTask for one audio item: failures with response code -3 or
 * -1 store the returned HTML on the Radio155929 instance, and metadata results go to
 * updateTrackInfoPaneInUiThread together with that item.
 */
package net.mivorio.dev260045.app551366;

/** Listener for {@link StreamInfoTask}. */
final class Radio155929$15 implements StreamInfoTask.Listener {
    final Radio155929 radio;
    final /* synthetic */ AudioItem item;
    
    Radio155929$15(final Radio155929 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }
    
    @Override
    public final void onFailure(String htmlFromSite, int responseCode) {
        // Any other response code is ignored, leaving lastBadHtml unchanged.
        if (responseCode != -3 && responseCode != -1) {
            return;
        }
        radio.lastBadHtml = htmlFromSite;
    }
    
    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        radio.updateTrackInfoPaneInUiThread(item, metadata);
    }
}
