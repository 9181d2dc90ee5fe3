/*
 * Shows track-info dialog 2 for item without looked-up details. It removes dialog 3, resets state,
 * then fills only the title and description. Unlike the lookup callback, it calls
 * prepareTrackInfoDialog before setting the fields.
 */
package net.mivorio.dev260045.app551366;

final class Radio155845$17 implements Runnable {
	final Radio155845 radio;
	final AudioItem item;

	Radio155845$17(Radio155845 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
