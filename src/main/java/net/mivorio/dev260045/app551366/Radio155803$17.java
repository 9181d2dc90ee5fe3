/*
 * Shows dialog 2 with only the item's title and description and all other track info fields blank,
 * after removing dialog 3 and clearing the previous state.
 */
package net.mivorio.dev260045.app551366;

final class Radio155803$17 implements Runnable
{
	final Radio155803 radio;
	final AudioItem item;

	Radio155803$17(Radio155803 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfoState();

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
};
