/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * blanking artist, album, year and shoutcast.
 */
package net.mivorio.dev260045.app551366;

final class Radio155817$17 implements Runnable
{
  final Radio155817 radio;
  final AudioItem item;

  Radio155817$17(Radio155817 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfoState();
    // prepareTrackInfoDialog runs before the fields are assigned here.
    this.radio.prepareTrackInfoDialog();
    this.radio.trackTitle = this.item.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackYear = "";
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
