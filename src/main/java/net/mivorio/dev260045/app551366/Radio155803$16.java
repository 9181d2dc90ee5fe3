/*
 * Fills radio's track info fields from an AudioItem and a TrackInfo result, then refreshes the
 * views and shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev260045.app551366;

final class Radio155803$16 implements TrackInfoListener
{
	final Radio155803 radio;
	final AudioItem item;

	Radio155803$16(Radio155803 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;

		// With no result, artist, album and year are blanked, while title and description still
		// come from the item.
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

		// Views are refreshed and showingTrackInfo set before the dialog is prepared and shown.
		radio.refreshTrackInfoViews();

		radio.showingTrackInfo = true;

		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
};
