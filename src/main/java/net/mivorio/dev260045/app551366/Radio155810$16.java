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
		Radio155810.access$5300(this$0);
		this$0.infoTitle = val$a.title;
		if (result != null) {
			this$0.infoArtist = result.artist;
			this$0.infoAlbum = result.album;
			this$0.infoArtwork = result.artwork;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoArtwork = "";
		}
		// Notes are always cleared. Title and description come from the item, not from the lookup.
		this$0.infoNotes = "";
		this$0.infoDescription = val$a.description;
		Radio155810.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio155810.access$5500(this$0);
		this$0.showDialog(2);
	}
}
