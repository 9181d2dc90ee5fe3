/*
 * Fills the owner's track-info fields from a lookup result, then removes dialog 3 and shows dialog
 * 2. A null result leaves artist, album and year as empty strings. Title and description always
 * come from the item, and the shoutcast field is always cleared.
 */
package net.mivorio.dev260045.app551366;

final class Radio155950$16 implements TrackInfoListener {
    final Radio155950 owner;
    final AudioItem item;
    
    Radio155950$16(final Radio155950 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Radio155950.access$5300(this.owner);
        this.owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;            
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        Radio155950.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        Radio155950.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
