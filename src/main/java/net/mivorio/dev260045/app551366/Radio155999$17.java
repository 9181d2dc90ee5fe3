/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * emptying artist, album, year and shoutcast. Unlike the $16 callback, prepareTrackInfoDialog runs
 * before the fields are filled.
 */
package net.mivorio.dev260045.app551366;

final class Radio155999$17
  implements Runnable
{
  final Radio155999 radio;
  final AudioItem item;
  
  Radio155999$17(Radio155999 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfoState();
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.bindTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
