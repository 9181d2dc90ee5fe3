/*
 * Reports stream info for one AudioItem to its Radio155916: metadata is shown for that item, and
 * the url of an HTTP or not-status-page error is stored in lastBadHtml.
 */
package net.mivorio.dev260045.app551366;

final class Radio155916$15 implements StreamInfoTask.Listener {
	final Radio155916 radio;
	final AudioItem item;
	
	Radio155916$15(Radio155916 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		// only these error codes keep the url
		switch (code) {
		case StreamInfoTask.ERROR_HTTP:
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
			this.radio.lastBadHtml = url;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.radio.showTrackInfo(this.item, metadata);
	}
}
