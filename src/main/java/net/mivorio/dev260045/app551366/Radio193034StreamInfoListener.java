/*
 * Binds one activity and one audio item to a StreamInfoTask callback. The first argument of
 * onError is the stream URL that StreamInfoTask passes.
 */
package net.mivorio.dev260045.app551366;

/** Passes stream info results for an audio item back to the activity. */
final class Radio193034StreamInfoListener implements StreamInfoTask.Listener {
  final Radio193034   radio;
  final AudioItem item;

  Radio193034StreamInfoListener(final Radio193034 radio, final AudioItem item) {
    this.radio     = radio;
    this.item      = item;
  }

  @Override
  public final void onMetadata(final TrackMetadata tm) {
    // Passes the item this listener was built for, so the metadata stays tied to that item.
    radio.handleTrackMetadata(item, tm);
  }

  @Override
  public final void onError(String html, int status) {
    // Only statuses -3 and -1 store the HTML on the activity. Other statuses leave lastBadHtml
    // unchanged.
    if (status == -3 || status == -1) radio.lastBadHtml = html;
  }
}
