/*
 * Handles a track info result for one AudioItem: it removes dialog 3, fills the radio's track info
 * fields from the result and the item, then shows dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class Radio155908TrackInfoListener implements TrackInfoListener {
	final Radio155908 radio;
	final AudioItem item;
	
	Radio155908TrackInfoListener(Radio155908 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank and the title
		// and description taken from the item.
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
