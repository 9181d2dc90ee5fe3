/*
 * A background task that reads the tags of an opened asset with MediaMetadataRetriever and
 * delivers them on the main thread. The constructor chosen decides the outcome. With a
 * TrackInfoListener the tags are read and passed on as a TrackInfo. With a plain Listener nothing
 * is read and TrackMetadata.empty() is passed on. In every case the descriptor passed in is
 * closed, so the caller must not use it afterwards.
 */
package net.mivorio.dev260045.app551366;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset the activity opened; always closes its descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoListener infoListener;
    private final TrackInfoTask.Listener listener;

    public AssetInfoTask(TrackInfoListener l) {
        infoListener = l;
        listener = null;
    }

    /** For callers that show stream data only: reports TrackMetadata.empty() without reading. */
    public AssetInfoTask(TrackInfoTask.Listener l) {
        infoListener = null;
        listener = l;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The stream-only listener needs no tags; the finally block still releases the
            // retriever and closes the descriptor.
            if (infoListener == null) {
                return null;
            }
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects gives an all-null TrackInfo, so the info listener
            // still receives an object.
            return new TrackInfo(null, null, null, null);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Released all the same.
            }
            try {
                afd.close();
            } catch (IOException e) {
                // Nothing left to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        // The constructor sets exactly one of the two listeners, so exactly one branch runs.
        if (infoListener != null) {
            infoListener.onTrackInfo((TrackInfo) info);
        } else {
            listener.onTrackInfo(TrackMetadata.empty());
        }
    }
}
