package net.mivorio.dev260045.app551366;

/**
 * Receives stream status and metadata for its item.
 */
final class Radio155810$15 implements StreamInfoTask.Listener {
	final Radio155810 radio;
	final AudioItem item;

	Radio155810$15(Radio155810 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorStatus){
		switch (errorStatus) {
		// Both statuses store the reported url as lastBadHtml. Any other status leaves it
		// unchanged.
		case StreamInfoTask.ERROR_HTTP:
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
			radio.lastBadHtml = url;
        	break;
		default:
			break;
		}
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		radio.fetchTrackInfo(item, metadata);
	}
}
