/*
 * Runnable that shows dialog 2 for an item with only its title and description, leaving artist,
 * album, year and shoutcast blank; it prepares the dialog before the fields are set.
 */
package net.mivorio.dev260045.app551366;

final class Radio155810$17 implements Runnable {
	final Radio155810 radio;
	final AudioItem item;

	Radio155810$17(Radio155810 radio, AudioItem item) {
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
