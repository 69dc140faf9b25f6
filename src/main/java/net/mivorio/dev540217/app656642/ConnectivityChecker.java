/*
 * Answers network and cache questions from one static Context: canUseCache only checks that it is
 * set, while isOnline and canDownload ask the system's connectivity service.
 */
package net.mivorio.dev540217.app656642;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that hold no Context; AudioCacheService.onCreate sets the context.
 */
public final class ConnectivityChecker {
    static Context context;

    /** True when the system reports an active, connected network. */
    public static boolean isOnline() {
        // The static context must be set before this is called, since it is dereferenced here
        // without a check.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** True when cached files can be read: the app's files folder is known. */
    public static boolean canUseCache() {
        return context != null;
    }

    /** True when a download can start now. */
    public static boolean canDownload() {
        return isOnline();
    }
}
