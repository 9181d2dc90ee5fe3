/*
 * Fallback that shows dialog 2 for an item using only its title and description, clearing artist,
 * album, year and shoutcast after removing dialog 3 and the progress indicator.
 */
package net.mivorio.dev260045.app551366;

final class Radio155838$17
  implements Runnable
{
  final Radio155838 activity;
  final AudioItem item;
  
  Radio155838$17(Radio155838 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.removeProgressIndicator();
    this.activity.setTrackInfoMenuVisibility();
    this.activity.trackTitle = this.item.title;
    // Empty strings replace any values left from an earlier track.
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.logTrackInfoDisplayed();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
