/*
 * Falls back to showing dialog 2 with only the item's title and description, after removing dialog
 * 3. Unlike the TrackInfo listener, it calls prepareTrackInfoDialog before the fields are set and
 * leaves artist, album, year and shoutcast blank.
 */
package net.mivorio.dev260045.app551366;

final class Radio155978$17 implements Runnable {
    final Radio155978 owner;
    final AudioItem item;
    Radio155978$17(Radio155978 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
