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
	 * Only errorCode ERROR_HTTP or ERROR_NOT_STATUS_PAGE stores the url. Other values leave
	 * lastBadHtml as it was.
	 */
	@Override
	public void onError(String url, int errorCode) {
		if (errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			activity.lastBadHtml = url;
		}
	}
	
	@Override
	public void onMetadata(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
}
