/*
 * Receives StreamInfoTask results for one AudioItem on behalf of a Radio155838: some raw responses
 * are kept in lastBadHtml, and loaded metadata goes to handleTrackMetadata.
 */
package net.mivorio.dev260045.app551366;

final class Radio155838$15
  implements StreamInfoTask.Listener
{
  final Radio155838 activity;
  final AudioItem item;
  
  Radio155838$15(Radio155838 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResponse(String response, int code)
  {
    // only codes -3 and -1 keep the raw response
    if ((code == -3) || (code == -1)) {
      this.activity.lastBadHtml = response;
    }
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    // The item captured at construction is passed along so the activity knows which track the
    // metadata belongs to.
    this.activity.handleTrackMetadata(this.item, metadata);
  }
}
