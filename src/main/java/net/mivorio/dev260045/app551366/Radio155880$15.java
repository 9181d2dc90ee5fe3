package net.mivorio.dev260045.app551366;

/**
 * Receives the stream info task's error and result for the given audio item.
 */
final class Radio155880$15 implements net.mivorio.dev260045.app551366.StreamInfoTask.Listener {
   
	final Radio155880 radio;
	final net.mivorio.dev260045.app551366.AudioItem item;
	
	Radio155880$15(Radio155880 radio, net.mivorio.dev260045.app551366.AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	};

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only ERROR_HTTP and ERROR_NOT_STATUS_PAGE remember the URL
        if (errorCode != StreamInfoTask.ERROR_HTTP && errorCode != StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            return;
        }
        // Other codes leave lastFailedUrl unchanged.
        radio.lastFailedUrl = url;
    }

    @Override
    public final void onMetadata(net.mivorio.dev260045.app551366.TrackMetadata metadata)
    {
        // The result is shown for the item captured when this listener was created.
        radio.showTrackInfo(item, metadata);
    }
}
