package net.mivorio.dev260045.app551366;

final class Radio155845$15 implements StreamInfoTask.Listener {
	final Radio155845 radio;
	final AudioItem item;

	Radio155845$15(Radio155845 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes ERROR_NOT_STATUS_PAGE and ERROR_HTTP keep the url in lastBadHtml; all other
		// codes are ignored.
		if (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_HTTP) {
			radio.lastBadHtml = url;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}
}
