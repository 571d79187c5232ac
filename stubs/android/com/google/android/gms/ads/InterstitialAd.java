// Stand-in for the Google Mobile Ads SDK's InterstitialAd: an ad service that never fills an ad.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /** No ad is ever filled, so the listener is never told of one. */
    public void loadAd(AdRequest request) {
    }

    /**
     * Fixed at false, where the real InterstitialAd turns true once an ad has loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing: no ad is ever loaded. */
    public void show() {
    }
}
