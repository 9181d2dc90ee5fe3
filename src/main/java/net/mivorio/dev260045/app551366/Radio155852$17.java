/*
 * Shows dialog 2 with only the item's title and description, clearing the artist, album, year and
 * Shoutcast fields. Unlike Radio155852$16, it calls prepareTrackInfoDialog before filling those
 * fields.
 */
package net.mivorio.dev260045.app551366;

final class Radio155852$17 implements Runnable {
	
	final Radio155852 activity;
	final AudioItem item;
	
	Radio155852$17(Radio155852 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);
		activity.dismissTrackInfoProgress();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
