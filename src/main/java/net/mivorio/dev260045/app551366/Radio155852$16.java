/*
 * Fills the activity's track-info fields from a TrackInfo result, using empty artist, album and
 * year when the result is null, and takes the title and description from the audio item. It then
 * removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class Radio155852$16 implements TrackInfoListener {
	
	final Radio155852 activity;
	final AudioItem item;
	
	Radio155852$16(Radio155852 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.dismissTrackInfoProgress();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
