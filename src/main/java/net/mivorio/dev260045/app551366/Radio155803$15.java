/*
 * Receives StreamInfoTask results for one AudioItem: metadata is passed with the item to
 * radio.showTrackInfo. For HTTP and not-status-page errors the failing url is kept in
 * radio.lastBadHtml.
 */
package net.mivorio.dev260045.app551366;

final class Radio155803$15 implements StreamInfoTask.Listener
{
	final Radio155803 radio;
	final AudioItem item;

	Radio155803$15(Radio155803 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Every other error code leaves lastBadHtml unchanged.
		switch(errorCode)
		{
			// Keep the stream url for these error codes
			case StreamInfoTask.ERROR_HTTP:
			case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
				radio.lastBadHtml = url;
				break;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata)
	{
		radio.showTrackInfo(item, trackMetadata);
	}
};
