package net.mivorio.dev260045.app551366;

/** Another name some activities give the cache service type. */
public interface PendingLoader extends ArtworkLoader {
}
