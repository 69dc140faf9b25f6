/*
 * Reads the app label's resource id from the application info; getName turns an id into its
 * string.
 */
package net.mivorio.dev540217.app656642;

import android.content.Context;

/** The app's name, as the manifest labels the app. */
final class AppInfo {
    private AppInfo() {
    }

    static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
