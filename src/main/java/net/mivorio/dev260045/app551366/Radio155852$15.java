package net.mivorio.dev260045.app551366;

/**
 * Listener for the stream info lookup of an audio item.
 */
final class Radio155852$15 implements StreamInfoTask.Listener {
	
	final Radio155852 activity;
	final AudioItem item;
	
	Radio155852$15(Radio155852 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Only icyLength -3 or -1 stores the HTML. Other values leave lastBadHtml as it was.
	 */
	@Override
	public void onError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = url;
		}
	}
	
	@Override
	public void onMetadata(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
}
