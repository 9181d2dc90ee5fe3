/*
 * Passes stream metadata for one AudioItem to the radio's handleTrackMetadata and stores the HTML
 * of certain errors in lastBadHtml.
 */
package net.mivorio.dev260045.app551366;

final class Radio155908StreamInfoListener implements StreamInfoTask.Listener {
	final Radio155908 radio;
	final AudioItem item;
	
	Radio155908StreamInfoListener(Radio155908 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata result) {
		radio.handleTrackMetadata(item, result);
	}
	
	@Override
	public final void onError(String html, int error) {
		// -Only error codes -3 and -1 keep the returned HTML.
		if (error != -3 && error != -1) {
			return;
		}
		radio.lastBadHtml = html;
	}
}
