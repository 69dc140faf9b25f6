/*
 * Keeps the personalised-ads consent flag in static state: loadAd binds the preferences from the
 * given activity, reads the flag again, then passes the activity and layout to the shared content
 * ad helper and returns its answer.
 */
package net.mivorio.dev540217.app656642;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

/**
 * Whether the user agreed to personalised ads, as stored in the app's preferences, and the content
 * ad that each screen shows in its ad layout.
 */
final class ConsentChecker {
  private static final AdViewHelperBase contentAdHelper = new NullBannerAdHelper();
  private static SharedPreferences preferences;
  private static boolean consent;

  private ConsentChecker() {
  }

  static boolean hasConsent() {
    return consent;
  }

  /** Adds the content ad to the screen's layout; false when none was added. */
  static boolean loadAd(Activity activity, LinearLayout adLayout) {
    preferences = activity.getSharedPreferences("net.mivorio.dev540217.app656642.Consent",
        Context.MODE_PRIVATE);
    update();
    return contentAdHelper.addAdView(activity, adLayout, 0);
  }

  /** Reads the stored consent again: the user may have changed it while the screen was away. */
  static void update() {
    // Until loadAd has bound the preferences, and whenever the key is absent, consent is false.
    consent = preferences != null && preferences.getBoolean("consent", false);
  }
}
