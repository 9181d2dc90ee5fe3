/*
 * Runnable that shows the track info dialog for an AudioItem using only its title and description,
 * then builds the text and shows dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class TrackInfoFallbackTask implements Runnable {
	final Radio155887 radio;
	final AudioItem item;

	TrackInfoFallbackTask(Radio155887 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Show the track info without any fetched details
		radio.removeDialog(3);
		radio.removeTrackInfoCallbacks();
		radio.prepareTrackInfoDialog();

		radio.trackInfoTitle = item.title;
		// Blank strings overwrite any artist, album, year and shoutcast values left from an
		// earlier display, so buildTrackInfo sees only this item's data.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.buildTrackInfo();
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}

}
