/*
 * A TrackMetadata that adds a stream's listener counts, bitrate, status and a fixed title; all
 * counters are public and start at 0.
 */
package net.mivorio.dev540217.app656642;

/**
 * What a track-info lookup found: a live stream's server statistics and its song title, or a
 * file's tags as the title. {@link #empty()} stands for nothing found.
 */
public class PickResult extends TrackMetadata {
    /**
     * empty() hands out this one instance every time, so a change to its public fields is seen by
     * every holder.
     */
    private static final PickResult EMPTY = new PickResult("");

    /** 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String streamTitle;

    PickResult(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    public static PickResult empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
