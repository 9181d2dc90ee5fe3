package net.mivorio.dev260045.app551366;

import android.os.AsyncTask;

/**
 * Base of the track info lookups (stream status, tags). Activities keep the running lookup in a
 * field of this type to cancel it. Results arrive on the main thread; a cancelled lookup reports
 * nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** One-method result callback. */
    public interface Listener {

        /**
         * The stream's status, null when a stream lookup failed; a tag lookup always reports
         * TrackMetadata.empty().
         */
        void onTrackInfo(TrackMetadata metadata);
    }
}
