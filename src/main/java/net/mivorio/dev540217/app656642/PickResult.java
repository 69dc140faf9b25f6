package net.mivorio.dev540217.app656642;

/**
 * What a track-info lookup found: a live stream's server statistics and its song title, or a
 * file's tags as the title. {@link #empty()} stands for nothing found.
 */
public class PickResult extends TrackMetadata {
    private static final PickResult EMPTY = new PickResult("");

    /** 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /** A file's year tag, "" where it has none; its other tags are those of TrackMetadata. */
    public String year = "";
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
