/*
 * Fills the Radio155992 track-info fields from a TrackInfo result and the item, then removes
 * dialog 3 and shows dialog 2. A null TrackInfo leaves artist, album and year as empty strings;
 * title and description always come from the item.
 */
package net.mivorio.dev260045.app551366;

final class Radio155992$16 implements TrackInfoListener {
	final Radio155992 radio;

	final AudioItem item;

	Radio155992$16(Radio155992 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
