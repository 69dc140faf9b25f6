/*
 * Wraps a Google Mobile Ads interstitial for one ad unit id and plugs it into
 * InterstitialHelperBase's lifecycle. initializeInterstitial creates the ad, attaches a listener
 * and starts loading with a request from buildAdRequest, which adds test devices and asks for
 * non-personalized ads when ConsentChecker reports no consent. showInterstitial acts only on a
 * loaded ad: it asks AudioService to pause playback and records state in base-class fields
 * (showingContext, showing, audioServiceExists) that onAdClosed later reads to resume audio and
 * reset. Closing or failing to load drops the ad, so initializeInterstitial must run again before
 * another show.
 */
package net.mivorio.dev540217.app656642;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {
  /**
   * Null means no ad; set by initializeInterstitial and cleared on close, load failure,
   * destroyInterstitial and clearInterstitial.
   */
  InterstitialAd interstitialAd;
  private String adUnitId;

  public AdMobInterstitialHelper(String unitID) {
    adUnitId = unitID;
  }

  /**
   * Returns the builder unchanged when it is null or the list is empty, otherwise adds each id in
   * list order; a null list is not accepted because isEmpty is called on it.
   */
  private static AdRequest.Builder addTestDevices(
      AdRequest.Builder builder, List<String> testDeviceList) {
    if (builder == null || testDeviceList.isEmpty()) {
      return builder;
    }
    for (int i = 0; i < testDeviceList.size(); i++) {
      builder.addTestDevice(testDeviceList.get(i));
    }
    return builder;
  }

  /**
   * A fresh request is built on every load, so a change in consent takes effect at the next
   * initializeInterstitial.
   */
  private static AdRequest buildAdRequest() {
    AdRequest.Builder builder = new AdRequest.Builder();
    builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

    builder = AdMobInterstitialHelper.addTestDevices(builder, Arrays.asList(
        "C39203941AC786B976B85F06ACEB89BE"
        , "5444FE11789FF7333B9F56DB9EC0C446"
        , "390628E1FDFD79E35567637E2603A8EB"
        ,"EED192D773A9B7436C3A9A743587FA4D"
            ,"622AA3C27ADCC76B9ABFE62D22F8D4EF"
            ,"2286CDC2A13EC017EDC99FCD411F0C92"
            ,"40B1500D2CDD19C0520EF1919AB29C70"
            ,"E43A84FAA5F4D1437B4F711DB66BCD5E"
            ,"C59B8D0CED3705D8942A7832FB2A3C28"

    ));
    builder = AdMobInterstitialHelper.addTestDevices(builder,
        !"".isEmpty() ? Arrays.asList("".split("\\s*,\\s*")) : new ArrayList<String>());

    // Without consent, request non-personalized ads
    if (!ConsentChecker.hasConsent()) {
      Bundle extras = new Bundle();
      extras.putString("npa", "1");
      builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
    }
    return builder.build();
  }

  @Override
  protected final boolean isEnabled() {
    return true;
  }

  @Override
  protected final int getAdType() {
    return AdType.ADMOB;
  }

  @Override
  protected final boolean initializeInterstitial(Activity activity) {

    // A null activity returns false and leaves any existing ad untouched.
    if (activity == null) {
      return false;
    }

    // Each call replaces the previous ad object; it is built from the application context rather
    // than the activity.
    interstitialAd = new InterstitialAd(activity.getApplicationContext());
    interstitialAd.setAdUnitId(adUnitId);

    if (interstitialAd != null) {
      if (!interstitialAd.isLoaded()) {
        final AdRequest adRequest = AdMobInterstitialHelper.buildAdRequest();

        interstitialAd.setAdListener(new AdListener() {
          @Override public final void onAdClosed() {
            // Cleared first so isInterstitialLoaded reports false and the next show needs a new
            // initializeInterstitial.
            interstitialAd = null;

            Context context = showingContext;
            // audioServiceExists comes from showInterstitial; when it was false, the receiver was
            // already unregistered there and showing already reset.
            if (context != null && audioServiceExists) {
              unregisterPausedReceiver();

              // With a recorded paused item, showing is left as it is here; without one, only
              // showing is reset.
              if (pausedAudioItem != null) {
                // Resume the audio that was paused for the interstitial
                final Intent intent =
                    new Intent("net.mivorio.dev540217.app656642.audio.action.PLAY_IF_PAUSED", null, context,
                        AudioService.class);
                intent.putExtra("net.mivorio.dev540217.app656642.extra.AUDIO_ITEM", pausedAudioItem);
                context.startService(intent);
                pausedAudioItem = null;
              } else {
                showing = false;
              }
            }

            showingContext = null;

            // Runs on every close, after the shared fields have been reset.
            onInterstitialClosed();
          }

          @Override public final void onAdFailedToLoad(int errorCode) {
            if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
            }
            // Dropping the ad makes isInterstitialLoaded false before the base class is told of
            // the failure.
            interstitialAd = null;
            onInterstitialFailed();
          }

          @Override public final void onAdLoaded() {
            if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
            }
          }

          @Override public final void onAdOpened() {
            if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
            }
          }
        });

        // Start loading the ad.
        interstitialAd.loadAd(adRequest);
      }
      return true;
    }
    return false;
  }

  @Override
  protected final boolean showInterstitial(Activity activity) {

    // With no ad, or one still loading, nothing changes and false is returned.
    if (interstitialAd != null) {
      if (interstitialAd.isLoaded()) {
        // The shared broadcast manager is set from this activity before registerPausedReceiver
        // runs.
        InterstitialHelperBase.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
        showingContext = activity;
        registerPausedReceiver();
        showing = true;
        // Pause any playing audio while the interstitial is shown
        final Intent intent =
            new Intent("net.mivorio.dev540217.app656642.audio.action.PAUSE_IF_PLAYING", null, activity,
                AudioService.class);
        // startService returns null when no matching service is found; that rolls back the
        // pause-tracking state just set.
        audioServiceExists = activity.startService(intent) != null;
        if (!audioServiceExists) {
          Log.e("InterstitialHelperBase",
              "No audio service, so no point listening for PAUSED broadcast!");
          showingContext = null;
          showing = false;
          unregisterPausedReceiver();
        }
        // The ad is shown whether or not an audio service was found.
        interstitialAd.show();
        return true;
      }
    }
    return false;
  }

  @Override
  protected final boolean isInterstitialLoaded() {
    if (interstitialAd != null) {
      return interstitialAd.isLoaded();
    }
    return false;
  }

  @Override
  protected final void destroyInterstitial() {
    // Only the reference is dropped; no method is called on the ad itself.
    if (interstitialAd != null) {
      interstitialAd = null;
    }
  }

  @Override
  protected final void clearInterstitial() {
    // Same effect as destroyInterstitial: the reference is set to null.
    if (interstitialAd != null) {
      interstitialAd = null;
    }
  }
}
