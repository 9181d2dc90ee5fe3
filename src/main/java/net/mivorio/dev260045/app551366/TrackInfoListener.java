package net.mivorio.dev260045.app551366;

/** Receives the tags that AssetInfoTask or MetadataFetchTask read. */
public interface TrackInfoListener {

    /** info is never null; its fields are null when a tag is absent or the read failed. */
    void onTrackInfo(TrackInfo info);
}
