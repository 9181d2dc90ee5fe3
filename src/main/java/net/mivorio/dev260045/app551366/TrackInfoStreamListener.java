package net.mivorio.dev260045.app551366;

/**
 * Forwards fetched stream metadata to the activity for the given item.
 */
final class TrackInfoStreamListener implements StreamInfoTask.Listener {
	final Radio155887 radio;
	final AudioItem item;

	TrackInfoStreamListener(Radio155887 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only response codes -3 and -1 keep the returned text; all others are dropped.
		if ((responseCode == -3) || (responseCode == -1)) {
			// Keep the returned text for these response codes
			radio.lastBadHtml = html;
		}
	}


	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

}
