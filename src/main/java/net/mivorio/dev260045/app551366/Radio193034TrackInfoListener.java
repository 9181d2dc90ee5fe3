/*
 * Finishes a track-info lookup on the activity: fills its trackInfo fields from the item and the
 * result, refreshes the views and shows dialog 2.
 */
package net.mivorio.dev260045.app551366;

/** Fills in the track info of the activity once it has been looked up and shows the track info dialog. */
final class Radio193034TrackInfoListener implements TrackInfoListener {
  final Radio193034   radio;
  final AudioItem item;

  Radio193034TrackInfoListener(final Radio193034 radio, final AudioItem item) {
    this.radio = radio;
    this.item  = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    radio.removeDialog(3);
    radio.finishTrackInfoLookup();
    radio.trackInfoTitle = item.title;
    // A null result gives empty strings rather than nulls.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum  = trackInfo.album;
      radio.trackInfoYear   = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum  = "";
      radio.trackInfoYear   = "";
    }
    // The Shoutcast field is cleared on every path.
    radio.trackInfoShoutcast  = "";
    radio.trackInfoDescription = item.description;
    // All fields are set before the views read them.
    radio.updateTrackInfoViews();
    // Set before the dialog is prepared and shown.
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }
}
