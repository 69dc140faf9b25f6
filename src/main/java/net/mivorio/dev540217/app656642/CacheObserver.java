package net.mivorio.dev540217.app656642;

/** Watches the audio cache for a screen; the screens keep one while the cache is bound. */
interface CacheObserver {
}
