/*
 * Robolectric tests of the interstitial helper and the consent checker: they show and close an ad
 * with and without a playback service, check a failed load, the non-personalised flag in the ad
 * request before and after consent, and that a content ad adds no views.
 */
package net.mivorio.dev540217.app656642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The interstitial and content ads, through the helpers the screens' base creates. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /** A device on which the playback service can't be started. */
    public static class WithoutServices extends Activity {
        /**
         * Android's startService returns null when the service can't be found, which leaves the
         * helper with no playback service.
         */
        @Override
        public ComponentName startService(Intent service) {
            return null;
        }
    }

    ScreenHost host;
    Activity activity;
    AdMobInterstitialHelper helper;

    @Before
    public void setUp() {
        host = new ScreenHost();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new AdMobInterstitialHelper(activity.getString(R.string.interstitial_ad_unit_id));
    }

    /**
     * Loads the ad, lets queued work run so the load finishes, shows it, then idles for the shown
     * time so the ad has closed before the caller asserts.
     */
    private void showAndClose(Activity over) {
        assertTrue(helper.initialize(over));
        host.idle();
        assertTrue(helper.show(over));
        host.idle();
        host.idleFor(InterstitialAd.SHOWN_MILLIS);
    }

    @Test
    public void withNoTrackPlayingTheAdShowsAndCloses() {
        showAndClose(activity);
        // With nothing playing, nothing is paused for the ad and the playback service ends
        // stopped.
        assertTrue(helper.audioServiceExists);
        assertNull(helper.pausedAudioItem);
        assertFalse(helper.showing);
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void withNoPlaybackServiceTheAdStillShows() {
        Activity bare = Robolectric.buildActivity(WithoutServices.class).setup().get();
        assertTrue(helper.initialize(bare));
        host.idle();
        assertTrue(helper.show(bare));
        // Show succeeded even so; only audioServiceExists records the missing service.
        assertFalse(helper.audioServiceExists);
        assertFalse(helper.showing);
        host.idleFor(InterstitialAd.SHOWN_MILLIS);
        // A shown interstitial is used up, so after closing it no longer counts as loaded.
        assertFalse(helper.isInterstitialLoaded());
    }

    @Test
    public void aFailedLoadDropsTheAd() {
        // The load for this ad unit fails, leaving no ad and nothing to show.
        helper = new AdMobInterstitialHelper("");
        assertTrue(helper.initialize(activity));
        host.idle();
        assertFalse(helper.isLoading());
        assertNull(helper.interstitialAd);
        assertFalse(helper.show(activity));
    }

    @Test
    public void withoutConsentTheRequestAsksForNonPersonalisedAds() throws Exception {
        ConsentChecker.loadAd(activity, new LinearLayout(activity));
        assertFalse(ConsentChecker.hasConsent());
        // buildAdRequest is private and static, so the test reaches it by reflection and invokes
        // it with a null receiver.
        Method build = AdMobInterstitialHelper.class.getDeclaredMethod("buildAdRequest");
        build.setAccessible(true);
        AdRequest request = (AdRequest) build.invoke(null);
        // Without consent the AdMob extras carry npa "1"; once consent is stored and
        // ConsentChecker.update reads it, the request has no such extras bundle.
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        activity.getSharedPreferences("net.mivorio.dev540217.app656642.Consent", 0).edit()
                .putBoolean("consent", true).commit();
        ConsentChecker.update();
        assertNull(((AdRequest) build.invoke(null)).getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void theContentAdOfTheDisabledHelperAddsNothing() {
        LinearLayout layout = new LinearLayout(activity);
        assertFalse(ConsentChecker.loadAd(activity, layout));
        assertEquals(0, layout.getChildCount());
    }
}
