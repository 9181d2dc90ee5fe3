/*
 * TrackInfoListener that runs when a lookup finishes: it removes dialog 3, drops pending track
 * info callbacks, copies the item's title and description plus any fetched artist, album and year
 * into the Radio155887 fields, then builds the text and shows dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	final Radio155887 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio155887 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.removeTrackInfoCallbacks();

		radio.trackInfoTitle = item.title;
		// A null trackInfo falls back to empty artist, album and year, so the dialog still opens
		// with the title and description.
		if (trackInfo != null) {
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

		radio.buildTrackInfo();
		radio.showingTrackInfo = true;

		radio.prepareTrackInfoDialog();

		radio.showDialog(2);
	}

}
