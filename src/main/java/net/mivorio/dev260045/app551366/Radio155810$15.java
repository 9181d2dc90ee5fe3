package net.mivorio.dev260045.app551366;

/**
 * Receives stream status and metadata for item val$a.
 */
final class Radio155810$15 implements StreamInfoTask.Listener {
	final Radio155810 this$0;
	final AudioItem val$a;

	Radio155810$15(Radio155810 radio, AudioItem item) {
		this$0 = radio;
		val$a = item;
	}

	@Override
	public final void onError(String url, int errorStatus){
		switch (errorStatus) {
		// Both statuses store the reported url as redirectUrl. Any other status leaves it
		// unchanged.
		case -3:
		case -1:
			this$0.lastBadHtml = url;
        	break;
		default:
			break;
		}
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		this$0.fetchTrackInfo(val$a, metadata);
	}
}
