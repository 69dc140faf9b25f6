// Stand-in for Google Mobile Ads, which is not served here: the app names only the class.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
