/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, blanking artist,
 * album, year and the shoutcast field. Unlike Radio155992$16, it prepares the dialog before
 * filling the fields.
 */
package net.mivorio.dev260045.app551366;

final class Radio155992$17 implements Runnable
{
	final Radio155992 radio;

	final AudioItem item;

	Radio155992$17(Radio155992 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
