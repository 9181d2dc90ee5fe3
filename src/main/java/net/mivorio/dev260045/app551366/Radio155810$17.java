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
		Radio155810.access$5300(this$0);
		Radio155810.access$5500(this$0);
		this$0.infoTitle = val$a.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoArtwork = "";
		this$0.infoNotes = "";
		this$0.infoDescription = val$a.description;
		Radio155810.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
