package net.mivorio.dev260045.app551366;

final class Radio155845$15 implements StreamInfoTask.Listener {
	final Radio155845 this$0;
	final AudioItem val$item;

	Radio155845$15(Radio155845 p1, AudioItem p2) {
		this$0 = p1;
		val$item = p2;
	}

	@Override
	public final void onError(String errorHtml, int errorResponseCode) {
		// Only codes -1 and -3 keep the error HTML in lastBadHtml; all other codes are ignored.
		if (errorResponseCode == -1 || errorResponseCode == -3) {
			this$0.lastBadHtml = errorHtml;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this$0.showTrackInfo(val$item, metadata);
	}
}
