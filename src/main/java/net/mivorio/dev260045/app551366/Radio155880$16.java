/*
 * Listener that, once track info arrives for an audio item, clears the old track info state, fills
 * the activity's fields from the item and the metadata, and swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class Radio155880$16 implements net.mivorio.dev260045.app551366.TrackInfoListener {
	
	final Radio155880 radio;
	final net.mivorio.dev260045.app551366.AudioItem item;
	
	Radio155880$16(Radio155880 radio, net.mivorio.dev260045.app551366.AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(net.mivorio.dev260045.app551366.TrackInfo metadata)
    {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of left unset.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.trackInfoShowing = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
