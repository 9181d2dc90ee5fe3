package net.mivorio.dev260045.app551366;

import android.content.DialogInterface;

/**
 * Receives the stream info dialog's actions and result for the given audio item.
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
        // Only the neutral and positive buttons remember the URL
        if (errorCode != DialogInterface.BUTTON_NEUTRAL && errorCode != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        // Other buttons leave lastFailedUrl unchanged.
        radio.lastFailedUrl = url;
    }

    @Override
    public final void onMetadata(net.mivorio.dev260045.app551366.TrackMetadata metadata)
    {
        // The result is shown for the item captured when this listener was created.
        radio.showTrackInfo(item, metadata);
    }
}
