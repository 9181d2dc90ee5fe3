package net.mivorio.dev260045.app551366;

final class Radio155916$17 implements Runnable {
	final Radio155916 this$0;
	final AudioItem item;
	
	Radio155916$17(Radio155916 radio155916, AudioItem audioitem) {
		this.this$0 = radio155916;
		item = audioitem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoState();
		this.this$0.prepareTrackInfoDialog();
		// Fills the same fields as a null TrackInfo result would, so only the title and
		// description have content.
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		// Shown only after every field has been assigned.
		this.this$0.showDialog(2);
	}
}
