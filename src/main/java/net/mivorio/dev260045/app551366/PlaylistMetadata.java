/*
 * Plain holder of public string fields with no behaviour; every field starts null and is read and
 * written directly by the code that uses it.
 */
package net.mivorio.dev260045.app551366;

/**
 * Metadata of a playlist, copied by the managers from a playlist into its expander. Only
 * description, author and image are saved with the playlist; the others are carried no further.
 */
public class PlaylistMetadata {

    /**
     * The three fields that persist with the playlist.
     */
    public String description, author, image;

    public String copyright, category, artwork, imageUrl, link, album, artist, fileNames, titles,
        descriptions, trackTypes, files, creator, info, location, annotation, baseUrl, fileLength, url,
        md5, logoUri, streamUrl, genre, defaultStreamType, defaultSourceType, defaultPhotoId,
        defaultColorId, defaultArtist, defaultAlbum, defaultImageUrl, defaultGenre, titleBase,
        descriptionBase, typeBase, options, settings, attributes, extras, maxAgeMillis, accessUrl,
        expandable, visible;
}
