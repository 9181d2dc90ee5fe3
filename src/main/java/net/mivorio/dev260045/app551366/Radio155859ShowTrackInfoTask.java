/*
 * Runnable that shows the track-info dialog using only the AudioItem's own title and description,
 * with artist, album, year and shoutcast left empty. It closes dialog 3 and opens dialog 2 on the
 * radio.
 */
package net.mivorio.dev260045.app551366;

final class Radio155859ShowTrackInfoTask
	implements Runnable
{
	Radio155859ShowTrackInfoTask(
		Radio155859 tp,
		AudioItem it
	)
	{
		radio = tp;
		item = it;
	}

	@Override
	public final void run(
	)
	{
		radio.removeDialog(3);

		radio.resetTrackInfo();
		radio.updateTrackInfoPanel();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}


	@SuppressWarnings("FieldCanBeLocal")
	private final Radio155859 radio;
	private final AudioItem item;

}
