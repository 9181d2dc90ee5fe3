package net.mivorio.dev260045.app551366;

final class Radio155978$15 implements StreamInfoTask.Listener {
    final Radio155978 owner;
    final AudioItem item;
    Radio155978$15(Radio155978 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the returned HTML. All other errors are ignored.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        owner.lastBadHtml = url;
    }
    @Override public final void onMetadata(TrackMetadata metadata) {
        owner.fetchTrackInfo(item, metadata);
    }
}
