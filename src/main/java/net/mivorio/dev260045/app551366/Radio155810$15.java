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
	public final void onStreamStatus(String url, int errorStatus){
		switch (errorStatus) {
		// Both statuses store the reported url as redirectUrl. Any other status leaves it
		// unchanged.
		case -3:
		case -1:
			this$0.redirectUrl = url;
        	break;
		default:
			break;
		}
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		Radio155810.access$3100(this$0, val$a, metadata);
	}
}
