/*
 * When track info arrives, removes dialog 3 and refills the owner's track-info fields before
 * showing dialog 2. Title and description always come from the item; artist, album and year come
 * from trackInfo or are blank when it is null; shoutcast is always blank.
 */
package net.mivorio.dev260045.app551366;

final class Radio155978$16 implements TrackInfoListener {
    final Radio155978 owner;
    final AudioItem item;
    Radio155978$16(Radio155978 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
