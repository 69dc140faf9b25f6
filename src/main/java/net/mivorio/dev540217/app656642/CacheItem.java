/*
 * A mutable record of one cached track, with a status that starts at NONE and public fields that
 * callers set directly.
 */
package net.mivorio.dev540217.app656642;

/**
 * One track of an AudioCacheMap: whether its file is in the cache, the file's name in the cache
 * folder, its status and the saved playback position.
 */
public class CacheItem {
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean local;
    public String fileName;
    public CacheItemStatus status = CacheItemStatus.NONE;
    public int progress;
    public String tempPath;

    /**
     * Each call gives a new instance, so callers never share one empty item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
