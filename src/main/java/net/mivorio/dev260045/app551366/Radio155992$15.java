package net.mivorio.dev260045.app551366;

final class Radio155992$15 implements StreamInfoTask.Listener {

	final Radio155992 radio;
	
	final AudioItem item;

	Radio155992$15(Radio155992 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.radio.showTrackInfo(item, metadata);
	}
    
	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep the url in lastBadHtml; all
		// other codes are ignored.
		if (errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			this.radio.lastBadHtml = url;
		}
	}
}
