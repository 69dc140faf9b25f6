/*
 * A single callback that delivers a lookup's tags to its caller.
 */
package net.mivorio.dev540217.app656642;

/** Takes the tags that a track-info lookup read: null when the lookup failed. */
interface MetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
