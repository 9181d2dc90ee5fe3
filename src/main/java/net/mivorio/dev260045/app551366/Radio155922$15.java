package net.mivorio.dev260045.app551366;

final class Radio155922$15 implements StreamInfoTask.Listener {
    final /* synthetic */ Radio155922 this$0;
    final /* synthetic */ AudioItem val$a;

    Radio155922$15(Radio155922 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onError(String file, int errorCode) {
        // Only error codes -3 and -1 record the file as lastBadHtml; other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this$0.lastBadHtml = file;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Passes the item captured at construction along with the metadata.
        this$0.showTrackInfo(val$a, metadata);
    }
}
