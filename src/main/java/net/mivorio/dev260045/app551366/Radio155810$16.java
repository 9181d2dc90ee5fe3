/*
 * Track-info listener for one item: it fills the Radio155810 track-info fields from the lookup
 * result, removes dialog 3, prepares the dialog and shows dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class Radio155810$16 implements TrackInfoListener {
	final Radio155810 radio;
	final AudioItem item;

	Radio155810$16(Radio155810 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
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
