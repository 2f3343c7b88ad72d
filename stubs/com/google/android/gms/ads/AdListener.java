// Stand-in for Google Mobile Ads' AdListener: the callbacks an ad reports to the app.
package com.google.android.gms.ads;

/**
 * Unlike the real AdListener, there is no onAdOpened or onAdLeftApplication.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
