/*
 * TrackInfoListener that closes dialog 3, fills the radio's track-info fields and opens dialog 2.
 * Title and description always come from the AudioItem, while artist, album and year come from the
 * TrackInfo, or are empty when it is null.
 */
package net.mivorio.dev260045.app551366;

final class Radio155859TrackInfoCallback
	implements TrackInfoListener
{
	Radio155859TrackInfoCallback(
		Radio155859 tp,
		AudioItem it
	)
	{
		radio = tp;
		item = it;
	}

	@Override
	public final void onTrackInfo(
		TrackInfo info
	)
	{
		radio.removeDialog(3);

		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// The panel is refreshed only after every field is set, so it shows these values.
		if(info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";

		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoPanel();
		radio.showDialog(2);
	}

	@SuppressWarnings("FieldCanBeLocal")
	private final Radio155859 radio;
	private final AudioItem item;
}
