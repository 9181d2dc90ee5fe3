package net.mivorio.dev260045.app551366;

/**
 * Opens dialog 2 from the item alone, with artist, album, artwork and notes blanked so an earlier
 * track's values do not show.
 */
final class Radio155810$17 implements Runnable {
	final Radio155810 this$0;
	final AudioItem val$a;

	Radio155810$17(Radio155810 radio, AudioItem item) {
		this$0 = radio;
		val$a = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
