/*
 * Shows the track info dialog for one AudioItem using only its title and description, with artist,
 * album, year and Shoutcast left blank.
 */
package net.mivorio.dev260045.app551366;

final class Radio155908InfoRunnable implements Runnable {
	final Radio155908 radio;
	final AudioItem item;
	
	Radio155908InfoRunnable(Radio155908 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields are filled before refreshTrackInfo and showDialog(2) so the dialog shows
		// these values.
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
