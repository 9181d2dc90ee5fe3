package net.mivorio.dev260045.app551366;

final class Radio155845$16 implements TrackInfoListener {
	final Radio155845 this$0;
	final AudioItem val$item;

	Radio155845$16(Radio155845 p1, AudioItem p2) {
		this$0 = p1;
		val$item = p2;
	}

	@Override
	public final void onTrackInfo(TrackInfo p1) {
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		this$0.trackInfoTitle = val$item.title;
		if (p1 != null) {
			this$0.trackInfoArtist = p1.artist;
			this$0.trackInfoAlbum = p1.album;
			this$0.trackInfoYear = p1.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		// Always empty on this path, whether or not track info arrived.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
