/*
 * Runnable that shows dialog 2 for an audio item using only its title and description, with every
 * other track info field blank.
 */
package net.mivorio.dev260045.app551366;

final class Radio155880$17 implements Runnable {
	
	final Radio155880 radio;
	final net.mivorio.dev260045.app551366.AudioItem item;
	
	Radio155880$17(Radio155880 radio, net.mivorio.dev260045.app551366.AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	};
	
	@Override
	public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        // Here the dialog is prepared before the fields are filled, and the views are then
        // refreshed from them.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.trackInfoShowing = true;
        radio.showDialog(2);
	}

}
