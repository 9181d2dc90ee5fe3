/*
 * Two modes, chosen by the constructor. With a TrackInfoListener it reads tags in the background
 * and delivers a TrackInfo on the main thread. With a TrackInfoTask.Listener the background step
 * does nothing and the listener gets empty metadata.
 */
package net.mivorio.dev260045.app551366;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote http(s) file, or of a local path (with or without file://). */
public class MetadataFetchTask extends TrackInfoTask<String> {

    private final TrackInfoListener infoListener;
    private final TrackInfoTask.Listener listener;

    public MetadataFetchTask(TrackInfoListener l) {
        infoListener = l;
        listener = null;
    }

    /** For callers that show stream data only: reports TrackMetadata.empty() without reading. */
    public MetadataFetchTask(TrackInfoTask.Listener l) {
        infoListener = null;
        listener = l;
    }

    @Override
    protected Object doInBackground(String... params) {
        if (infoListener == null) {
            return null;
        }
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Remote sources need the overload that takes a header map; an empty map sends no
                // extra headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened or read still reports a TrackInfo, built from four
            // nulls, rather than no result.
            return new TrackInfo(null, null, null, null);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Released all the same.
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        if (infoListener != null) {
            infoListener.onTrackInfo((TrackInfo) info);
        } else {
            listener.onTrackInfo(TrackMetadata.empty());
        }
    }
}
