package net.mivorio.dev260045.app551366;

final class Radio155817$15 implements StreamInfoTask.Listener {
  final Radio155817 radio;
  final AudioItem item;

  Radio155817$15(Radio155817 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    switch (code)
    {
    // Only codes -3 and -1 keep the returned HTML on the radio. Every other code is ignored.
    case -3:
    case -1:
      this.radio.lastBadHtml = url;
      return;
    }
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.radio.postTrackInfo(this.item, metadata);
  }
}
