/*
 * Listens for one item's stream-info lookup: failure reasons -1 and -3 keep the returned HTML in
 * the owner's lastBadHtml, other reasons are ignored, and metadata is passed with the item to
 * access$3100.
 */
package net.mivorio.dev260045.app551366;

final class Radio155950$15 implements StreamInfoTask.Listener {
    final Radio155950 owner;
    final AudioItem item;
    
    Radio155950$15(final Radio155950 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFailure(String html, int reason) {
        if (reason == -1 || reason == -3) {
            this.owner.lastBadHtml = html;
        }         
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        Radio155950.access$3100(this.owner, item, trackMetadata);
    }
}
