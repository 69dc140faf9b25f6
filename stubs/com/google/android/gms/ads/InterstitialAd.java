// Stand-in for Google Mobile Ads, which is not served here. It makes no network call: a request
// with an ad unit id loads at once, and show() opens the ad and closes it after SHOWN_MILLIS, as a
// user who waits for the close button would; each is reported to the listener on the main thread
// as the SDK does.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    public static final long SHOWN_MILLIS = 5000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener = new AdListener() {};
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The request itself is ignored, and a missing ad unit id gives a load failure here, while the
     * SDK throws instead.
     */
    public void loadAd(AdRequest request) {
        handler.post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            } else {
                loaded = true;
                listener.onAdLoaded();
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        handler.post(() -> listener.onAdOpened());
        handler.postDelayed(() -> listener.onAdClosed(), SHOWN_MILLIS);
    }
}
