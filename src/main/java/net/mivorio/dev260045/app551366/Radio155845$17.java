package net.mivorio.dev260045.app551366;

final class Radio155845$17 implements Runnable {
	final Radio155845 this$0;
	final AudioItem val$item;

	Radio155845$17(Radio155845 p1, AudioItem p2) {
		this$0 = p1;
		val$item = p2;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		this$0.prepareTrackInfoDialog();
		// The title and description come from the item itself, and the other fields are cleared,
		// so the dialog shows only what the item holds.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
