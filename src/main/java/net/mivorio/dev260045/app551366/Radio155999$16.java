/*
 * Callback that fills Radio155999's track-info fields for an AudioItem when track info arrives,
 * then removes dialog 3 and shows dialog 2. With null info, artist, album and year become empty
 * strings; the shoutcast field is emptied either way, and title and description come from the
 * item.
 */
package net.mivorio.dev260045.app551366;

final class Radio155999$16
  implements TrackInfoListener
{
  final Radio155999 radio;
  final AudioItem item;
  
  Radio155999$16(Radio155999 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfoState();
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.bindTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
