package net.mivorio.dev260045.app551366;

/**
 * Shows the track-info dialog for one AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast empty.
 */
final class Radio155916$17 implements Runnable {
	final Radio155916 radio;
	final AudioItem item;
	
	Radio155916$17(Radio155916 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfoState();
		// Called here before the fields are set, whereas the TrackInfo listener calls it after
		// refreshing the views.
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
