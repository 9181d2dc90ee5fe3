/*
 * Receives StreamInfoTask results for one AudioItem and hands metadata to radio.startTrackInfo
 * together with that item.
 */
package net.mivorio.dev260045.app551366;

final class Radio155859StreamInfoListener
	implements StreamInfoTask.Listener
{
	Radio155859StreamInfoListener(
		Radio155859 tp,
		AudioItem it
	)
	{
		radio = tp;
		item = it;
	}

	@Override
	public final void onError(
		String html,
		int error
	)
	{
		// Only error codes -3 and -1 keep the returned HTML in radio.lastBadHtml; other codes are
		// ignored.
		if(
			error == -3
				|| error == -1
		)
		{
			radio.lastBadHtml=html;
		}
	}

	@Override
	public final void onMetadata(
		TrackMetadata metadata
	)
	{
		radio.startTrackInfo(item, metadata);
	}

	@SuppressWarnings("FieldCanBeLocal")
	private final Radio155859 radio;
	private final AudioItem item;
}
