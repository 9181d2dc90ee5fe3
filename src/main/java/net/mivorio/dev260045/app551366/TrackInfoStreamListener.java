/*
 * StreamInfoTask listener bound to one AudioItem: metadata is passed with that item to
 * showTrackInfo, and certain errors record the failing url in lastBadHtml.
 */
package net.mivorio.dev260045.app551366;

final class TrackInfoStreamListener implements StreamInfoTask.Listener {
	final Radio155887 radio;
	final AudioItem item;

	TrackInfoStreamListener(Radio155887 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep the url; all others are dropped.
		if ((errorCode == StreamInfoTask.ERROR_HTTP) || (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE)) {
			// Each qualifying error overwrites the previous url, so only the most recent one is
			// kept.
			radio.lastBadHtml = url;
		}
	}


	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

}
