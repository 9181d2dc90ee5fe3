package net.mivorio.dev260045.app551366;

final class Radio155999$15
  implements StreamInfoTask.Listener
{
  final Radio155999 radio;
  final AudioItem item;
  
  Radio155999$15(Radio155999 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep the url in lastBadHtml. Other codes
    // leave it unchanged.
    if ((code == StreamInfoTask.ERROR_HTTP) || (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE)) {
      this.radio.lastBadHtml = url;
    }
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.radio.showTrackInfo(this.item, metadata);
  }
}
