package net.mivorio.dev260045.app551366;

final class Radio155810$16 implements TrackInfoListener {
	final Radio155810 this$0;
	final AudioItem val$a;

	Radio155810$16(Radio155810 radio, AudioItem item) {
		this$0 = radio;
		val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		this$0.trackInfoTitle = val$a.title;
		if (result != null) {
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Notes are always cleared. Title and description come from the item, not from the lookup.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
