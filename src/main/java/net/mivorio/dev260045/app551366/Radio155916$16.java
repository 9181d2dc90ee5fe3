package net.mivorio.dev260045.app551366;

final class Radio155916$16 implements TrackInfoListener {
	final Radio155916 this$0;
	final AudioItem item;
	
	Radio155916$16(Radio155916 radio155916, AudioItem audioitem) {
		this.this$0 = radio155916;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoState();
		this.this$0.trackInfoTitle = this.item.title;
		// Without info, artist, album and year are cleared so values from an earlier track are not
		// shown.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Always cleared for tracks looked up this way.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		// All fields are set before showDialog(2), which reads them.
		this.this$0.showDialog(2);
	}
}
