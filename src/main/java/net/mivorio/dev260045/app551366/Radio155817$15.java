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
    // Only codes ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep the url on the radio. Every other code
    // is ignored.
    case StreamInfoTask.ERROR_HTTP:
    case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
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
