/*
 * A single constant, so any check against it always sees STREAM.
 */
package net.mivorio.dev260045.app551366;

/** How the station screens play: they stream. */
public enum PlayerType {
    STREAM
}
