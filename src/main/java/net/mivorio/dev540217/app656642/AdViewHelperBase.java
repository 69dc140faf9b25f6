/*
 * Subclasses supply one network's ad: whether it is enabled, its AdType code, how its layout is
 * set up, and how it enters a view group.
 */
package net.mivorio.dev540217.app656642;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** An ad that sits in a screen's layout, of one network. */
public abstract class AdViewHelperBase {
  protected abstract boolean isEnabled();

  protected abstract int getAdType();

  protected abstract boolean initializeAdView(Activity activity, View adViewLayout);

  /** Adds the ad view to the layout at the index; false if nothing was added. */
  public abstract boolean addAdView(Activity activity, ViewGroup viewGroup, int adViewIndex);
}
