/*
 * Names the calls on the cache: switching or merging cache files, asking about items by key,
 * setting their flag, status and progress, and starting, cancelling or deleting downloads. Items
 * are keyed by their source URL.
 */
package net.mivorio.dev540217.app656642;

import android.app.PendingIntent;

/**
 * The calls that a bound AudioCacheService answers.
 */
public interface AudioCacheApi {
    void switchCacheFile(String fileName);
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean hasItem(String key);
    boolean isItemCached(String key);
    CacheItem getItem(String key);
    String getCachedPath(String key);
    boolean download(String key);
    void setItemFlag(String key, boolean flagged);
    void setItemStatus(String key, CacheItem.CacheItemStatus status);
    void setProgress(String fromUri, int progress);
    void mergeAndDelete(String fileName);
    boolean deleteCachedFile(String fromUri);
    void cancelDownload(String key);
}
