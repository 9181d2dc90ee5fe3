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
    // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes leave it unchanged.
    if ((code == -3) || (code == -1)) {
      this.radio.lastBadHtml = url;
    }
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.radio.showTrackInfo(this.item, metadata);
  }
}
