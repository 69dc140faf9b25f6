/*
 * Callback for per-item cache status changes, keyed by the item's key.
 */
package net.mivorio.dev540217.app656642;

/**
 * Told of every status that an AudioCacheMap sets on one of its items.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
