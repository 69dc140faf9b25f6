/*
 * Implements AdViewHelperBase as a disabled banner helper: it reports AdType.NONE, and isEnabled,
 * addAdView and initializeAdView each return false without touching the activity or views.
 */
package net.mivorio.dev540217.app656642;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullBannerAdHelper extends AdViewHelperBase {
  @Override
  protected final boolean isEnabled() {
    return false;
  }

  @Override
  protected final int getAdType() {
    return AdType.NONE;
  }

  @Override
  public final boolean addAdView(Activity activity, ViewGroup viewGroup, int adViewIndex) {
    return false;
  }

  @Override
  protected final boolean initializeAdView(Activity activity, View adViewLayout) {
    return false;
  }
}
