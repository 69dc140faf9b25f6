/*
 * A plain holder for a track's artist, album and year, each defaulting to an empty string.
 */
package net.mivorio.dev540217.app656642;

/** The tags of a track that a track-info lookup read, "" where it has none. */
public class TrackMetadata {
    public String artist = "";
    public String album = "";
    public String year = "";
}
