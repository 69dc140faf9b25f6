/*
 * Sets up every screen in a fixed order: onCreate lays it out, configures the action bar and
 * creates the interstitial helper; onPostCreate passes the primary colour to the screen and
 * schedules the ad load two seconds later. The load starts the interstitial and then polls every
 * half second until it is no longer loading, then tries to show it. onDestroy cancels both pending
 * runs and destroys the helper, so no ad work outlives the screen.
 */
package net.mivorio.dev540217.app656642;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it lays out the screen through the {@link #setContentView()}
 * hook, keeps the title in the toolbar, hands the toolbar's colours to the screen, leads up to a
 * parent screen, and loads the ads a little after the screen starts: the interstitial, shown as
 * soon as it has loaded, and through the screen the content ad.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** How long after a screen is created its ads load. */
    private static final long AD_LOAD_DELAY_MILLIS = 2000;
    private static final long AD_CHECK_MILLIS = 500;

    /** Tells whether the app runs in a theme whose name holds a given word. */
    static class ThemeHelper {
        /**
         * Compares against the entry name of the application's theme, ignoring case: for a theme
         * named "AppTheme.Dark", asking for "dark" gives true, and an app with no theme set gives
         * false.
         */
        boolean hasTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase().contains(name.toLowerCase());
        }
    }

    /**
     * Created on the main thread together with the activity, so both runnables run there.
     */
    private final Handler handler = new Handler();
    private InterstitialHelperBase interstitialHelper;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    private final Runnable showInterstitial = new Runnable() {
        @Override
        public void run() {
            // Polls while the ad loads; once it has loaded or failed, show is tried, and show
            // returns false when nothing is loaded. With the load started at 2.0 s and finishing
            // at 3.2 s, checks run at 2.0, 2.5, 3.0 and 3.5 s, and the ad shows at 3.5 s.
            if (interstitialHelper.isLoading()) {
                handler.postDelayed(this, AD_CHECK_MILLIS);
            } else {
                interstitialHelper.show(MivorioActivity.this);
            }
        }
    };

    /** Lays out the screen; called from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The classes of the screens that up leads to, tried in order. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        // getSupportActionBar is null for a theme without an action bar, so such screens skip this
        // setup.
        if (toolbar != null) {
            if (!isToolbarEnabled()) {
                toolbar.hide();
            }
            // The up arrow appears only when some parent class resolves.
            toolbar.setDisplayHomeAsUpEnabled(getParentScreen() != null);
        }
        interstitialHelper = new AdMobInterstitialHelper(getString(R.string.interstitial_ad_unit_id));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views are all there now; -1: the theme gives the text colour.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Both runnables are removed before the helper is destroyed, so neither can reach it or
        // this screen afterwards.
        handler.removeCallbacks(delayedAdLoad);
        handler.removeCallbacks(showInterstitial);
        interstitialHelper.destroy();
        super.onDestroy();
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The toolbar's background and text colours, -1 for none; screens colour their controls. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Loads the interstitial, to show once it has loaded. Screens add their content ad. */
    public void onDelayedAdLoad() {
        // Polling starts only when a load actually began; a disabled network posts nothing.
        if (interstitialHelper.initialize(this)) {
            handler.post(showInterstitial);
        }
    }

    /** Finishes a screen's options menu; the base adds no items of its own, whatever baseItems asks. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = getParentScreen();
        if (item.getItemId() == android.R.id.home && parent != null) {
            // With CLEAR_TOP an existing instance of the parent in the back stack comes to the
            // front and the screens above it close; finish also closes this one.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> getParentScreen() {
        if (isParentReachable()) {
            // The first name that loads and is not this screen's own class wins: from a screen of
            // class B, the array {B, A} gives A, and a name that is not found is skipped.
            for (String name : getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (parent != getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this app: the next one is tried
                }
            }
        }
        return null;
    }
}
