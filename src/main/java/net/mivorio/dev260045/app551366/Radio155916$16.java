/*
 * Fills the Radio155916 track-info fields for one AudioItem from a TrackInfo result, then shows
 * dialog 2 after removing dialog 3.
 */
package net.mivorio.dev260045.app551366;

final class Radio155916$16 implements TrackInfoListener {
	final Radio155916 radio;
	final AudioItem item;
	
	Radio155916$16(Radio155916 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.radio.removeDialog(3);
		// Cleared first, so the values set below are not wiped.
		this.radio.clearTrackInfoState();
		this.radio.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, but the title and description from the item
		// are still shown.
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
