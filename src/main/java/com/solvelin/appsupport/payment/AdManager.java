/*
 * Decides whether and which ads to show (a banner inserted into a holder layout, or an
 * interstitial) by combining the app settings, a stored "show_ads" preference, interstitial
 * counters from AdHelper and the in-app billing no_ads state. Ad type is resolved by
 * _getKnownAdTypeQuick, which returns null while billing is still unresolved; _getAdTypeAsync then
 * waits on InAppBillingHelper callbacks and retries. The banner path runs from
 * updateBannerAdWithIAPCheck through _updateBannerAd and _toggleAdBanner, with adVisible as the
 * shared state that _updateAdLayout, onResume and onPause read. The holder should be set with
 * setBannerAdHolder before updating the banner, or the built view is never attached.
 */
package com.solvelin.appsupport.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.runnables.Runnable1;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.InterstitialAdLoader;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

/**
 * Handles banner and interstitial ads. The banner ad view is appended to the given adHolder.
 */
public class AdManager {
    /**
     * When false, _debug discards every message, so the string concatenations passed to it only
     * cost time.
     */
    private static final boolean DEBUG = false;

    private BaseActivity<?, ?, ?> activity;
    private AdManagerEventsListener eventsListener;

    private AdInfo adBanner = new AdInfo();
    private AdInfo adInterstitial = new AdInfo();

    /**
     * Null while no banner is meant to be shown; _toggleAdBanner(true) dereferences it, so it must
     * be set first, as _updateBannerAd does.
     */
    private AdInfo adVisible; // the ad which is currently shown
    /**
     * Holds the same instances as the two fields above, so setting adView on either field is seen
     * when iterating here.
     */
    private AdInfo[] ads = new AdInfo[]{adInterstitial, adBanner};
    /**
     * May be null; every use below checks it first.
     */
    private LinearLayout adHolder;

    public AdManager(BaseActivity<?, ?, ?> activity, AdManagerEventsListener eventsListener) {
        this.activity = activity;
        this.eventsListener = eventsListener;
    }



    /**
     * Once "show_ads" is true it is never set back to false here, so later calls return true
     * without asking AdHelper.
     */
    public static boolean initialiseShowAds(Context context) {
        _debug("initialiseShowAds()");

        // ads shown: ask preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showAds = prefs.getBoolean("show_ads", false);

        // ads not shown yet: enable them once enough time has passed since the last interstitial
        if (!showAds) {
            Boolean timeSinceLastInterstitialShown =
                    AdHelper.isTimeSinceLastInterstitialShown(context, 10, 7 * 24);
            _debug("timePassed=" + timeSinceLastInterstitialShown);
            // A null result from AdHelper is treated the same as false, leaving ads off.
            if (timeSinceLastInterstitialShown != null && timeSinceLastInterstitialShown) {
                showAds = true;
                prefs.edit().putBoolean("show_ads", true).apply();
            }
        }

        return showAds;
    }

    /**
     * Pre-loads an interstitial ad according to the app preferences
     */
    public void preloadInterstitialAdIfAppropriate() {
        // Any Throwable from preloading is reported as a debug event instead of propagating to the
        // caller.
        try {
            if (areInterstitialsPotentiallyEnabled() || canShowInstallTimeInterstitial())
                AdHelper.preloadInterstitialAd(activity, getInterstitialAdCode());
        } catch (Throwable e) {
            e.printStackTrace();
            A.sendDebugEvent("AdManager.preloadInterstitialAd() error", "e=" + D.getExceptionInfo(e));
        }
    }

    /**
     * @noinspection RedundantIfStatement
     */
    public void showInstallTimeInterstitialAdIfAppropriate(@Nullable final InterstitialAdLoader.InterstitialAdEventsListener externalEventsListener) {
        int interstitialAdsProgressDialogShown = AdHelper.getInterstitialAdsProgressDialogShown(activity);
        // The install-time interstitial is refused if any interstitial was already shown, the
        // banner type is configured, no_ads is known purchased, or the progress dialog counter is
        // nonzero; the listener still gets a finished callback with an error code.
        if (!canShowInstallTimeInterstitial() || interstitialAdsProgressDialogShown != 0) {
            if (externalEventsListener != null)
                externalEventsListener.onInterstitialAdFinished(InterstitialAdLoader.STATUS_CODE_ERROR_INSTALL_TIME_INTERSTITIAL_INAPPLICABLE);
            return;
        }

        InterstitialAdLoader.InterstitialAdEventsWrapper internalEventsListener =
                new InterstitialAdLoader.InterstitialAdEventsWrapper(externalEventsListener) {

                    @Override
                    public boolean onInterstitialAdBeforeOpened() {
                        // With in-app purchases disabled the interstitial may always open;
                        // otherwise it opens unless billing reports that a no_ads purchase is
                        // known, and an unresolved (null) billing state still allows it.
                        if (!activity.app.settInAppPurchases) return true;

                        Boolean canShow = InAppBillingHelper.canShowAds(activity);
                        boolean canShowBool;
                        if (canShow == null) canShowBool = true;
                        else canShowBool = canShow;
                        return canShowBool;
                    }

                };
        AdHelper.showInterstitialAdWithProgress(activity, getInterstitialAdCode(), internalEventsListener);
    }

    public boolean showInterstitialAdIfPreloaded(@Nullable InterstitialAdLoader.InterstitialAdEventsListener eventsListener) {
        // Either check passing is enough, so a pending billing state (null ad type) or an
        // install-time case still reaches AdHelper.
        if (!areInterstitialsPotentiallyEnabled() && !canShowInstallTimeInterstitial()) {
            if (eventsListener != null) eventsListener.onInterstitialAdFinished(InterstitialAdLoader.STATUS_CODE_ERROR_INTERSTITIALS_DISABLED);
            return false;
        }

        return AdHelper.showInterstitialAdIfPreloaded(activity, getInterstitialAdCode(), eventsListener);
    }

    public boolean canShowInstallTimeInterstitial() {
        AdType adType = _getKnownAdTypeQuick();
        int interstitialAdsShown = AdHelper.getInterstitialAdsShown(activity);
        // NONE and null both pass the first test; only a configured banner blocks this, together
        // with any interstitial already shown or a known no_ads purchase.
        return adType != AdType.BANNER &&
                interstitialAdsShown == 0 && !InAppBillingHelper.knownPurchasedNoAds();
    }

    public String getInterstitialAdCode() {
        // The true argument selects the interstitial code; the banner build below passes false.
        return activity.getAdCodeString(true);
    }

    public boolean areInterstitialsPotentiallyEnabled() {
        AdType adType = _getKnownAdTypeQuick();
        // Null (billing still pending) counts as possibly enabled, so preloading can start before
        // the purchase state is known.
        return adType == null || adType == AdType.INTERSTITIAL;
    }


    /*****************************
     * banner ad
     ******************************/

    public void setBannerAdHolder(LinearLayout adHolder) {
        _debug("setBannerAdHolder(adHolder:" + adHolder + ")");
        this.adHolder = adHolder;
        // The holder stays hidden until a banner update decides to show it.
        if (adHolder != null)
            adHolder.setVisibility(View.GONE);

    }

    /**
     * Updates the banner ad, taking possible no_ads IAB purchases into account.
     * <p/>
     * Creates the banner (if not yet created) and updates the layout; always changes the visibility
     * of the ad holder linear layout.
     * <p/>
     * If the ad is not allowed to be shown (IAB) the adHolder is hidden.
     */

    public void updateBannerAdWithIAPCheck() {
        updateBannerAdWithIAPCheck(false);
    }

    public void updateBannerAdWithIAPCheck(final boolean forceHideAds) {
        _debug("updateBannerAdWithIAPCheck(forceHideAds=" + forceHideAds + ")");
        _getAdTypeAsync(new Runnable1<AdType>() {
            @Override
            public void run(AdType adType) {
                // Only a resolved BANNER type shows the banner; NONE, INTERSTITIAL or
                // forceHideAds=true all hide it and free any built view.
                _updateBannerAd(adType == AdType.BANNER && !forceHideAds);
            }

        });
    }

    private void _updateBannerAd(final boolean show) {
        _debug("_updateBannerAd(show:" + show + ")");
        if (show) {
            adVisible = adBanner;
            _toggleAdBanner(true);
        } else {
            adVisible = null;
            if (adHolder != null) adHolder.setVisibility(View.GONE);
            // Resetting clears initialised, so a later show builds a fresh AdView instead of
            // reusing a destroyed one.
            if (adBanner.initialised) resetAdBanner();
        }
    }

    private void _toggleAdBanner(final boolean visible) {
        _debug("_toggleAdBanner(visible:" + visible + "), adHolder=" + adHolder +
                ", adVisible=" + adVisible + ", adVisible.initialised=" + (adVisible != null ? adVisible.initialised : "?"));

        if (visible) {
            // not yet initialised -> init it now

            if (!adVisible.initialised) {
                // Marked before the task runs so repeated calls while the build is pending do not
                // schedule a second build.
                adVisible.initialised = true;
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // The background step is empty; the task only defers the build to
                        // onPostExecute on the main thread.
                        return null;
                    }

                    @Override
                    synchronized protected void onPostExecute(Void v) {
                        if (activity.isFinishingOrDestroyed())
                            return;

                        _debug("[SETUP] adVisible=" + adVisible);
                        // adVisible may have been cleared by a hide request while the task was
                        // pending, in which case nothing is built.
                        if (adVisible == null) return;

                        // build the ad
                        adVisible.adView = AdHelper.buildAd(activity, AdSize.BANNER, activity.getAdCodeString(false));
                        _debug("[SETUP] adVisible.adView*=" + adVisible.adView + ", adCode=\"" + activity.getAdCodeString(false) + "\"");
                        // append to ad holder
                        if (adVisible.adView != null) {
                            _debug("[SETUP] adHolder=" + adHolder);
                            // Index 0 puts the banner first in the holder; with a null holder the
                            // view is built but never attached.
                            if (adHolder != null)
                                adHolder.addView(adVisible.adView, 0);
                        }

                        // update the layout to hide all the invisible ads
                        _updateAdLayout();
                        if (eventsListener != null)
                            eventsListener.onAdShown();
                    }
                }.execute();
            }

            // Runs immediately as well; on the first show adView is still null, so the layout pass
            // skips it and onAdShown fires again once the build finishes.
            _updateAdLayout();
            if (eventsListener != null)
                eventsListener.onAdShown();
        }

        if (adHolder != null)
            adHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void _updateAdLayout() {
        _debug("_updateAdLayout()");
        // Shows and resumes only the ad equal to adVisible; every other built ad is hidden and
        // paused, so with adVisible null all are paused.
        for (AdInfo ad : ads) {
            if (ad == null || ad.adView == null) continue;

            if (ad == adVisible) {
                ad.adView.setVisibility(View.VISIBLE);
                AdHelper.resumeAd(ad.adView);
            } else {
                ad.adView.setVisibility(View.GONE);
                AdHelper.pauseAd(ad.adView);
            }
        }
    }

    public void onResume() {
        // Nothing to do until a visible ad has a built view.
        if (adVisible == null || adVisible.adView == null) return;
        AdHelper.resumeAd(adVisible.adView);
    }

    public void onPause() {
        if (adVisible == null || adVisible.adView == null) return;
        AdHelper.pauseAd(adVisible.adView);
    }

    public void onDestroyView() {
        // destroy all ads
        try {
            // Destroys each built view and drops the reference; initialised flags are left
            // unchanged.
            for (AdInfo ad : ads) {
                if (ad.adView != null) {
                    AdHelper.destroyAd(ad.adView);
                    ad.adView = null;
                }
            }

            adVisible = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /***********************
     * Helpers
     ***********************/

    private enum AdType {
        NONE, BANNER, INTERSTITIAL
    }

    private void _getAdTypeAsync(Runnable1<AdType> runnable) {
        _getAdTypeAsync(runnable, 2);
    }

    /**
     * With the default of 2 retries, billing is waited on up to three times; e.g. null, null, null
     * resolves to NONE rather than retrying forever.
     */
    private void _getAdTypeAsync(final Runnable1<AdType> callback, final int retriesLeft) {
        AdType knownAdTypeQuick = _getKnownAdTypeQuick();
        if (knownAdTypeQuick != null) {
            callback.run(knownAdTypeQuick);
            return;
        }

        // the ad type isn't known yet, wait for the iab query
        InAppBillingHelper.canShowAdsAsync(activity, new Runnable() {

            @Override
            public void run() {
                // canShowAdsAsync may run this callback synchronously when the answer is already
                // known, so this path also serves that case.
                Boolean canShowAds = InAppBillingHelper.canShowAds(activity);

                if (canShowAds == null && retriesLeft != 0) { // still unresolved: retry
                    _getAdTypeAsync(callback, retriesLeft - 1);
                } else {
                    AdType knownAdTypeQuick = _getKnownAdTypeQuick();

                    if (knownAdTypeQuick == null)
                        knownAdTypeQuick = AdType.NONE;

                    callback.run(knownAdTypeQuick);
                }
            }
        });
    }

    /**
     * Returns the ad type to be shown, e.g. banner or interstitial.
     *
     * @return null if it cannot be resolved yet because of the iab
     */
    @Nullable
    private AdType _getKnownAdTypeQuick() {
        // settShowAds false gives NONE; with in-app purchases disabled ads are allowed without
        // asking billing.
        if (activity.app.settShowAds) {
            Boolean canShowAds = activity.app.settInAppPurchases ? InAppBillingHelper.canShowAds(activity) : Boolean.TRUE;

            // A known no_ads purchase (false) falls through to NONE below; any settAdType other
            // than "banner" means INTERSTITIAL.
            if (canShowAds == null) return null;
            else if (canShowAds) {
                boolean isBanner = "banner".equals(activity.app.settAdType);
                if (isBanner) return AdType.BANNER;
                else return AdType.INTERSTITIAL;
            }
        }

        return AdType.NONE;
    }

    /**
     * Only the banner is reset; adVisible is not cleared, so a later layout pass still treats
     * adBanner as the visible ad.
     */
    public void reset() {
        D.w("");
        if (adBanner.initialised) resetAdBanner();
    }

    private void resetAdBanner() {
        D.w("");
        if (adBanner.adView != null) {
            // The view is detached from whatever parent holds it before destruction, not only from
            // adHolder.
            ViewParent parent = adBanner.adView.getParent();
            if (parent != null)
                ((ViewGroup) parent).removeView(adBanner.adView);

            AdHelper.destroyAd(adBanner.adView);
        }
        adBanner.adView = null;
        adBanner.initialised = false;
    }

    /**
     * initialised is true from the moment a build is scheduled, before adView exists, and stays
     * true until resetAdBanner.
     */
    private static class AdInfo {
        AdView adView;
        boolean initialised = false;
    }

    static private void _debug(@NonNull String info) {
        if (DEBUG) D.w(info);
    }
}
