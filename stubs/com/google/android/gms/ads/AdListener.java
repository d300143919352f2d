// Stand-in for the Google Mobile Ads SDK (play-services-ads, not served): the ad event callbacks.
// Members must stay limited to these five: anonymous subclasses in AdHelper and InterstitialAdLoader
// call members of their enclosing classes unqualified.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
