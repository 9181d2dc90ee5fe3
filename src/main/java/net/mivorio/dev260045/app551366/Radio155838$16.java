/*
 * Fills the activity's track fields from a TrackInfo result for one AudioItem, then shows dialog 2
 * in place of dialog 3 and the progress indicator. Title and description always come from the
 * item; artist, album and year come from trackInfo or are cleared when it is null.
 */
package net.mivorio.dev260045.app551366;

final class Radio155838$16
  implements TrackInfoListener
{
  final Radio155838 activity;
  final AudioItem item;
  
  Radio155838$16(Radio155838 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.removeProgressIndicator();
    this.activity.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackYear = trackInfo.year;
    }
    else
    {
      // A null result leaves empty strings rather than the values from an earlier track.
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    // Cleared in both cases, since this path never supplies a shoutcast value.
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.logTrackInfoDisplayed();
    this.activity.showingTrackInfo = true;
    this.activity.setTrackInfoMenuVisibility();
    this.activity.showDialog(2);
  }
}
