package com.zalvotec.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Wraps one interstitial ad unit and walks it through State: PENDING or CLOSED to LOADING, then
 * LOADED or ERROR, then SHOWING and CLOSED. Each load attempt ends the active finish listener at
 * most once, through _triggerOnFinish.
 */
public class InterstitialAdLoader {

    private static final boolean DEBUG_PRELOADING = false;

    public static final int STATUS_CODE_SHOWN_AND_CLOSED = -1;
    public static final int STATUS_CODE_ERROR_TIMEOUT = -2;
    public static final int STATUS_CODE_ERROR_OVERWRITTEN = -3;
    public static final int STATUS_CODE_ERROR_TOO_SOON = -4;
    public static final int STATUS_CODE_ERROR_INSTALL_TIME_INTERSTITIAL_INAPPLICABLE = -5;
    public static final int STATUS_CODE_ERROR_INTERSTITIALS_DISABLED = -6;
    public static final int STATUS_CODE_ERROR_ALREADY_SHOWING = -7;

    private long loadStartTimeMs = -1;

    private InterstitialAd ad;
    private Context context;
    /**
     * Volatile so that getState() sees writes made under the lock by the timeout thread and the ad
     * callbacks.
     */
    private volatile State state = State.PENDING;
    private Toast _lastToast;
    public String _lastErrorDesc;

    public static final int MAX_CONSECUTIVE_FAILED_LOADS = 4;
    private int consecutiveFailedLoads = 0;
    private int preloadAttempts = 0;

    @Nullable
    private InterstitialAdEventsListener activeFinishListener;

    public InterstitialAd getAd() {
        return ad;
    }

    public State getState() {
        return state;
    }

    InterstitialAdLoader(@NonNull Context context, @NonNull String adUnitId) {
        this.context = context;
        ad = new InterstitialAd(context);
        ad.setAdUnitId(adUnitId);
        // Loading starts as soon as the loader is built, so a later showIfPreloaded call may find
        // the ad already LOADED.
        _preload();
    }

    /**
     * Shows at once only when an ad is LOADED. Otherwise it starts a preload and returns false,
     * and the passed listener is never stored or called.
     */
    public synchronized boolean showIfPreloaded(@Nullable InterstitialAdEventsListener newFinishListener) {
        if (state == State.LOADED) {
            activeFinishListener = newFinishListener;
            _showAd();
            return true; // loaded
        }
        _preload();
        return false; // not loaded yet
    }

    public void preload() {
        _preload();
    }

    /**
     * Any earlier pending listener is first finished with STATUS_CODE_ERROR_OVERWRITTEN, so each
     * caller gets exactly one onInterstitialAdFinished. While an ad shows, the new listener is
     * finished with STATUS_CODE_ERROR_ALREADY_SHOWING instead. A LOADED ad is shown; any other
     * state is forced back to PENDING so that an ERROR or CLOSED loader can load again.
     */
    public synchronized void tryToShow(int timeoutMs, @Nullable InterstitialAdEventsListener newFinishListener) {
        if (state == State.SHOWING) {
            if (newFinishListener != null)
                newFinishListener.onInterstitialAdFinished(STATUS_CODE_ERROR_ALREADY_SHOWING);
            return;
        }
        _triggerOnFinish(STATUS_CODE_ERROR_OVERWRITTEN); // failure (auto cancelled)
        if (state != State.LOADED)
            state = State.PENDING; // allow a new attempt
        activeFinishListener = newFinishListener;
        _load(true, timeoutMs);
    }

    public int getPreloadAttempts() {
        return preloadAttempts;
    }

    /**
     * Preloads never pass show=true or a timeout, so they only fill the LOADED state.
     */
    private synchronized void _preload() {
        if (state == State.LOADING || state == State.LOADED) {
            return; // no preloading if already loading or loaded
        }

        // The counter grows even when no load follows, so after a run of failures the backoff
        // check below passes again.
        preloadAttempts++;
        // only preload if (maybe) not many consecutive fails
        if (consecutiveFailedLoads < MAX_CONSECUTIVE_FAILED_LOADS
                || preloadAttempts >= Math.pow(consecutiveFailedLoads, 1.5)) {
            _load(false, -1);
        }
    }

    /**
     * A negative timeoutMs means no timeout thread runs. A LOADING state is logged and then
     * overwritten, so two loads may be in flight at once.
     */
    private synchronized void _load(boolean show, int timeoutMs) {
        if (state == State.LOADED) {
            if (show) {
                // As in onAdLoaded, a listener that returns false blocks the show.
                if (activeFinishListener != null && !activeFinishListener.onInterstitialAdBeforeOpened())
                    _triggerOnFinish(STATUS_CODE_ERROR_INTERSTITIALS_DISABLED);
                else
                    _showAd();
            }
            return;
        }
        if (state == State.SHOWING) {
            return;
        }
        if (state == State.LOADING) {
            A.sendDebugEvent("interstitial load call while loading", "trace=" + D.getTrace());
        }
        state = State.LOADING;

        // The thread is built on every call but only started when timeoutMs >= 0. If it is never
        // started, the interrupt() calls on it have no effect.
        final Thread timeoutMonitor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeoutMs);
                    synchronized (InterstitialAdLoader.this) {
                        // Only a still-LOADING attempt times out. If the ad arrives later,
                        // onAdLoaded moves ERROR to LOADED without showing it.
                        if (state == State.LOADING) {
                            state = State.ERROR;
                            _lastErrorDesc = "timeout" + "@" + timeoutMs;
                            _triggerOnFinish(STATUS_CODE_ERROR_TIMEOUT); // failure (timeout)
                        }
                    }
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        });
        if (timeoutMs >= 0) {
            timeoutMonitor.start();
        }

        AdHelper._runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The listener is set again on each load and captures this call's show flag and
                // timeout thread, so callbacks from an older request act with the newest values.
                ad.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        synchronized (InterstitialAdLoader.this) {
                            // Any success resets the backoff, even when the state is no longer
                            // LOADING.
                            consecutiveFailedLoads = 0;
                            if (state == State.LOADING) {
                                state = State.LOADED;
                                timeoutMonitor.interrupt();
                                if (activeFinishListener != null) {
                                    // A listener that returns false blocks the show and is
                                    // finished, but the state stays LOADED, so a later
                                    // showIfPreloaded can still show this ad.
                                    if (!activeFinishListener.onInterstitialAdBeforeOpened()) {
                                        _triggerOnFinish(STATUS_CODE_ERROR_INTERSTITIALS_DISABLED);
                                        return; // cancel if needed
                                    }
                                }
                                if (show || activeFinishListener != null) { // a waiting listener asked for a show
                                    _showAd();
                                }
                            } else if (state == State.ERROR) {
                                state = State.LOADED; // success after timeout
                            }
                        }
                        _sendLoadTimeEvent("success");
                        _debugPreloading("[interstitial preload SUCCESS for {SO}: {AC}]");
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Code to be executed when an ad request fails.
                        synchronized (InterstitialAdLoader.this) {
                            consecutiveFailedLoads++;
                            // Invalid request errors are never retried, and neither is the fourth
                            // consecutive failure. Only those cases finish the listener. A
                            // retryable failure leaves the listener waiting for the retry, which
                            // shows the ad when it loads, or the timeout.
                            boolean needsRetry = consecutiveFailedLoads < MAX_CONSECUTIVE_FAILED_LOADS
                                && errorCode != AdRequest.ERROR_CODE_INVALID_REQUEST; // don't retry if invalid ad id

                            if (state == State.LOADING) {
                                state = State.ERROR;
                                _lastErrorDesc = "fail" + "@" + errorCode;
                                if (!needsRetry) {
                                    timeoutMonitor.interrupt();
                                    _triggerOnFinish(errorCode); // failure
                                }
                            }
                            // This runs outside the LOADING check and the state is now ERROR, so
                            // _preload goes ahead and calls _load again.
                            if (needsRetry) {
                                _preload();
                            }
                        }
                        _sendLoadTimeEvent("fail");
                        _sendLoadTimeEvent("fail code " + errorCode);
                        _debugPreloading("[interstitial preload FAILED for {SO}: {AC}, cons-fails="
                            + consecutiveFailedLoads + "]");
                    }

                    @Override
                    public void onAdOpened() {
                        // These callbacks run outside the lock, so they read activeFinishListener
                        // without synchronizing.
                        if (activeFinishListener != null) {
                            activeFinishListener.onInterstitialAdOpened();
                        }
                        AdHelper._sendAdEvent("interstitial", "opened");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        if (activeFinishListener != null) {
                            activeFinishListener.onInterstitialAdLeftApplication();
                        }
                        AdHelper._sendAdEvent("interstitial", "left app");
                    }

                    @Override
                    public void onAdClosed() {
                        // The state is CLOSED before the listener is finished, so a show that the
                        // listener asks for starts a new load. Setting CLOSED before _preload is
                        // what lets the next preload start, unless that show is loading already.
                        state = State.CLOSED;
                        _triggerOnFinish(STATUS_CODE_SHOWN_AND_CLOSED); // success
                        _preload(); // preload again
                        AdHelper._sendAdEvent("interstitial", "closed");
                    }
                });

                AdRequest.Builder builder = new AdRequest.Builder();
                AdHelper.setRequestTestDevices(context, builder);

                // This is the start time for _sendLoadTimeEvent. It is shared by all requests, so
                // overlapping loads report times measured from the latest start.
                loadStartTimeMs = System.currentTimeMillis();
                try {
                    ad.loadAd(builder.build());
                    _debugPreloading("[interstitial preload STARTED for {SO}: {AC}]");

                } catch (Throwable e) {
                    Toast.makeText(context, "Google Play Services is outdated. Please update it from the Play Store.", Toast.LENGTH_LONG).show();
                    _debugPreloading("[interstitial load error: " + e.getMessage() + "]");
                }
            }
        });

    }

    /**
     * Clears the listener before calling it, so a status is delivered at most once per listener,
     * also when that listener asks for another show.
     */
    private void _triggerOnFinish(int statusCode) {
        if (activeFinishListener != null) {
            InterstitialAdEventsListener finishListener = activeFinishListener;
            activeFinishListener = null;
            finishListener.onInterstitialAdFinished(statusCode);
        }
    }

    private void _showAd() {
        if (D.on) {
            SharedPreferences settings = AdHelper._getSettings(context);
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
            String msg =
                    "s=" + state + ", o=" + context.getResources().getConfiguration().orientation
                    + ", ls=" + settings.getString(AdHelper.SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY, "?")
                    + ", ad=" + false
                    + ", ap=" + AdHelper.getInterstitialAdsProgressDialogShown(context)
                    + ", as=" + AdHelper.getInterstitialAdsShown(context)
                    + ", al=" + AdHelper.getInterstitialAdsLeftApp(context)
                    + ", fl=" + (activeFinishListener != null);
            // One preference key is written per show, with the time as its name. These keys are
            // never removed here.
            settings.edit().putString("__ad_show_" + date, msg).apply();

            // DEBUG
            for (String key : settings.getAll().keySet()) {
                if (key.startsWith("__ad_show_")) {
                    D.v("    [ADS DEBUG] " + key + ": " + settings.getString(key, null));
                }
            }
        }

        // SHOWING blocks new loads in _load until onAdClosed moves the state to CLOSED.
        state = State.SHOWING;
        ad.show();
    }

    private void _debugPreloading(String msg) {
        // debug output for preloading is disabled
        if (D.on != null) {
            D.on.booleanValue();
        }
    }

    private void _sendLoadTimeEvent(String eventName) {
        AdHelper._sendAdEvent("interstitial load " + eventName + " time",
            A.getHumanReadableRange(System.currentTimeMillis() - loadStartTimeMs) + "ms");
    }

    public enum State {
        PENDING,
        LOADING,
        LOADED,
        ERROR,
        SHOWING,
        CLOSED
    }

    /**
     * Forwards every event to the wrapped listener and passes on its answer whether the ad may
     * open (true when there is none).
     */
    public static class InterstitialAdEventsWrapper implements InterstitialAdEventsListener {

        @Nullable
        InterstitialAdEventsListener wrappedListener;

        public InterstitialAdEventsWrapper(@Nullable InterstitialAdEventsListener listener) {
            wrappedListener = listener;
        }

        @Override
        public boolean onInterstitialAdBeforeOpened() {
            // notify caller (if needed)
            if (wrappedListener != null) {
                return wrappedListener.onInterstitialAdBeforeOpened();
            }
            return true; // open automatically
        }

        @Override
        public void onInterstitialAdOpened() {
            // notify caller (if needed)
            if (wrappedListener != null) {
                wrappedListener.onInterstitialAdOpened();
            }
        }

        @Override
        public void onInterstitialAdLeftApplication() {
            // notify caller (if needed)
            if (wrappedListener != null) {
                wrappedListener.onInterstitialAdLeftApplication();
            }
        }

        @Override
        public void onInterstitialAdFinished(int statusCode) {
            // notify caller (if needed)
            if (wrappedListener != null) {
                wrappedListener.onInterstitialAdFinished(statusCode);
            }
        }
    }

    // implemented by whoever uses the class
    public interface InterstitialAdEventsListener {

        boolean onInterstitialAdBeforeOpened();

        void onInterstitialAdOpened();

        void onInterstitialAdLeftApplication();

        void onInterstitialAdFinished(int statusCode);
    }
}
