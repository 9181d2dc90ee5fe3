/*
 * Shows dialog 2 for an item without lookup data: every field except title and description is
 * empty. Unlike the listener variant, access$5500 runs before the fields are set and before
 * showingTrackInfo becomes true.
 */
package net.mivorio.dev260045.app551366;

final class Radio155950$17 implements Runnable {
    final Radio155950 owner;
    final AudioItem item;

    Radio155950$17(final Radio155950 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio155950.access$5300(this.owner);
        Radio155950.access$5500(this.owner);
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        Radio155950.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
