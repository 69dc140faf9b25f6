/*
 * Wraps one network's interstitial ad in a small state machine used by the screens. initialize
 * starts a load unless the network is off, isLoading stays true until the subclass reports the ad
 * loaded or calls onInterstitialFailed, and show displays it only when it has loaded and none is
 * showing. Subclasses call onInterstitialClosed and onInterstitialFailed from their ad callbacks,
 * and both call clearInterstitial. A local broadcast receiver records the track that the audio
 * service reports as paused.
 */
package net.mivorio.dev540217.app656642;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A full-screen ad of one network. Subclasses load and show it; this class runs those steps for
 * the screens and keeps what the audio service answers while an ad shows: the track it paused,
 * which is resumed when the ad closes.
 */
public abstract class InterstitialHelperBase {
  /**
   * Shared by all helpers; it must be set before registerPausedReceiver or
   * unregisterPausedReceiver is called.
   */
  static LocalBroadcastManager broadcastManager;
  /** The screen an ad shows over, while it shows. */
  Context showingContext;
  boolean showing;
  boolean audioServiceExists;
  /** The track that the audio service paused for the ad, if any. */
  AudioItem pausedAudioItem;
  private boolean loading;

  private final BroadcastReceiver pausedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Each PAUSED broadcast replaces the stored track; one without the extra sets it to null.
      pausedAudioItem = intent.getParcelableExtra("net.mivorio.dev540217.app656642.extra.AUDIO_ITEM");
    }
  };

  protected abstract boolean isEnabled();

  protected abstract int getAdType();

  protected abstract boolean initializeInterstitial(Activity activity);

  protected abstract boolean showInterstitial(Activity activity);

  protected abstract boolean isInterstitialLoaded();

  protected abstract void destroyInterstitial();

  protected void clearInterstitial() {
  }

  void registerPausedReceiver() {
    IntentFilter filter = new IntentFilter("net.mivorio.dev540217.app656642.broadcast.PAUSED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.registerReceiver(pausedReceiver, filter);
  }

  void unregisterPausedReceiver() {
    broadcastManager.unregisterReceiver(pausedReceiver);
  }

  protected void onInterstitialClosed() {
    showing = false;
    clearInterstitial();
  }

  protected void onInterstitialFailed() {
    loading = false;
    clearInterstitial();
  }

  /** Starts loading an ad; false if this network is off or could not start. */
  public boolean initialize(Activity activity) {
    // isEnabled is checked first, so a disabled network never starts a load.
    loading = isEnabled() && initializeInterstitial(activity);
    return loading;
  }

  /** True from initialize until the ad has loaded or failed to. */
  public boolean isLoading() {
    return loading && !isInterstitialLoaded();
  }

  /** Shows the loaded ad over the screen; false if there is none or one shows already. */
  public boolean show(Activity activity) {
    if (!isEnabled() || showing || !isInterstitialLoaded()) {
      return false;
    }
    // Showing ends the loading state, so isLoading stays false afterwards.
    loading = false;
    return showInterstitial(activity);
  }

  public void destroy() {
    loading = false;
    destroyInterstitial();
  }
}
