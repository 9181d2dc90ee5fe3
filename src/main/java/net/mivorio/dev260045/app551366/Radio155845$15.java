package net.mivorio.dev260045.app551366;

final class Radio155845$15 implements StreamInfoTask.Listener {
	final Radio155845 radio;
	final AudioItem item;

	Radio155845$15(Radio155845 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String errorHtml, int errorResponseCode) {
		// Only codes -1 and -3 keep the error HTML in lastBadHtml; all other codes are ignored.
		if (errorResponseCode == -1 || errorResponseCode == -3) {
			radio.lastBadHtml = errorHtml;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}
}
