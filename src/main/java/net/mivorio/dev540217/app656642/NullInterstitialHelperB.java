/*
 * Implements InterstitialHelperBase as a disabled helper of type AdType.NONE; initialize, show,
 * loaded and enabled checks all return false, and destroyInterstitial is empty.
 */
package net.mivorio.dev540217.app656642;

import android.app.Activity;

public final class NullInterstitialHelperB extends InterstitialHelperBase {
  @Override
  protected final boolean isEnabled() {
    return false;
  }

  @Override
  protected final int getAdType() {
    return AdType.NONE;
  }

  @Override
  protected final boolean initializeInterstitial(Activity activity) {
    return false;
  }

  @Override
  protected final boolean showInterstitial(Activity activity) {
    return false;
  }

  @Override
  protected final boolean isInterstitialLoaded() {
    return false;
  }

  @Override
  protected final void destroyInterstitial() {
  }
}
