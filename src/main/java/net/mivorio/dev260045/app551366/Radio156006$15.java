package net.mivorio.dev260045.app551366;

// Receives stream info results for the given item
final class Radio156006$15 implements StreamInfoTask.Listener {
   final Radio156006 radio;
   final AudioItem item;

    Radio156006$15(Radio156006 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onError(String url, int code) {
        // Only codes ERROR_HTTP and ERROR_NOT_STATUS_PAGE record the url; any other code leaves
        // lastBadHtml unchanged.
        if(code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE){
            this.radio.lastBadHtml = url;
        }
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        this.radio.showTrackInfo(this.item, metadata);
    }
}
