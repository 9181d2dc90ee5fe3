/*
 * Callback for a track-info lookup on the Radio155845 activity. It removes dialog 3, resets and
 * refills the activity's track-info fields for item, and uses empty artist, album and year when
 * info is null. It then shows dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class Radio155845$16 implements TrackInfoListener {
	final Radio155845 radio;
	final AudioItem item;

	Radio155845$16(Radio155845 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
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
