package com.zalvotec.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zalvotec.ad.playservices.R;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility class for displaying banner and interstitial advertisements.
 * Interstitial advertisements are only shown after a reshow interval has passed; the interval
 * depends on the user's click-through rate.
 */
public class AdHelper {
    private static final boolean DEBUG = false;
    static final boolean DEBUG_ALWAYS_INTERVAL_PASSED = false;

    /**
     * Writes and parses the stored last show time. The pattern includes the zone offset, so a
     * stored value reads back to the same instant in any time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);

    /**
     * Expected average normalized (i.e. share of ad-shown that are ad-clicks) click-through rate of interstitial ad.
     */
    private static final double INTERSTITIAL_AVG_CTR = 0.0205;
    /**
     * Reshow interval of an interstitial ad (in minutes)
     * when user's click-through-rate is high (where 1 = 100% of all impressions were clicks)
     */
    private static final double RESHOW_INTERVAL_MINS_HIGH_CTR = 30.0;
    /**
     * Reshow interval of an interstitial ad (in minutes)
     * when user's click-through-rate is low (where 1 = 100% of all impressions were clicks)
     */
    private static final double RESHOW_INTERVAL_MINS_LOW_CTR = 6 * 60.0;
    /**
     * Reshow interval of an interstitial ad (in minutes)
     * when user's click-through-rate equals INTERSTITIAL_AVG_CTR
     */
    private static final double RESHOW_INTERVAL_MINS_AVG_CTR = 60.0;

    private static final String SETT_INTERSTITIAL_ADS_PROGRESS_DIALOG_SHOWN_KEY = "interstitial_ads_progress_dialog_shown";
    private static final String SETT_INTERSTITIAL_ADS_SHOWN_KEY = "interstitial_ads_shown";
    private static final String SETT_INTERSTITIAL_ADS_LEFT_APP_KEY = "interstitial_ads_opened";
    /**
     * Holds a DATE_FORMAT string. The presence of this key is what marks that an interstitial has
     * ever been shown.
     */
    static final String SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY = "interstitial_ad_last_show_time";


    /**
     * Use this controller to override default progress dialog.
     */
    public static ProgressDialogController progressDialogController = new ProgressDialogController() {
        @Override
        public Dialog show(@NonNull Activity activity, boolean displayProgressBar) {
            return ExtProgressDialog.showSafe(activity, "Please wait", "Loading sponsored ad", true, false, null);
        }
    };
    /**
     * Shared interstitial ad loaders, keyed by ad code and orientation
     */
    private static final ConcurrentHashMap<String, InterstitialAdLoader> interstitialAds = new ConcurrentHashMap<String, InterstitialAdLoader>();

    /**
     * Wrapper that will wrap given listener and implement some additional logic before calling wrapped listener methods
     */
    private static class InterstitialAdEventsHelperWrapper extends InterstitialAdLoader.InterstitialAdEventsWrapper {
        /**
         * Wraps the caller's listener so that shows and left-app clicks are counted in settings
         * before the wrapped listener is notified. These counts drive the CTR-based reshow
         * interval.
         */
        @NonNull
        Context context;

        InterstitialAdEventsHelperWrapper(@NonNull Context context, @Nullable InterstitialAdLoader.InterstitialAdEventsListener l) {
            super(l);
            this.context = context;
        }

        @Override
        public void onInterstitialAdLeftApplication() {
            // Increments the left-app counter before delegating. This counter is the numerator of
            // the user's CTR.
            _logAdLeftApp(context);

            super.onInterstitialAdLeftApplication();
        }

        @Override
        public void onInterstitialAdFinished(int statusCode) {
            // The progress dialog is dismissed on every finish code, not only on success.
            _dismissProgressDialog();

            // -1: the ad was shown
            if (statusCode == InterstitialAdLoader.STATUS_CODE_SHOWN_AND_CLOSED) {
                _updateAdLastShowTime(context);
            }

            super.onInterstitialAdFinished(statusCode);
        }
    }

    private static Dialog progressDialog;



    /********** banner ad show methods ***************************/
    /**
     * Creates, sets and loads ad banner for given activity using specified ad unit and size parameters
     * @param a Activity for which banner ad is built
     * @param adSize size of the ad to be shown
     * @param adUnitId Upon signing up to ad network specific ad code is provided. It is needed for successful ad loading process.
     * @return created AdView, or null on failure. You should take care of calling AdView.resume(), pause() and destroy() methods
     */
    public static AdView buildAd(@NonNull Activity a, @NonNull AdSize adSize, @NonNull String adUnitId) {
        _debug("buildAd(activity:" + a + ", adSize:" + adSize + ", adCode:\"" + adUnitId + "\")");
        try {
            // check Google Play Services; if unavailable prevent showing AdMob ads that require this service
            int avail = GooglePlayServicesUtil.isGooglePlayServicesAvailable(a);
            _debug("    avail=" + avail);
            // Without Google Play Services available, no AdView is created and null is returned.
            if (avail != ConnectionResult.SUCCESS) {
                D.e("AdPlayServices unavailable, error code: " + avail);
                return null;
            }

            AdView adView = new AdView(a);
            adView.setAdUnitId(adUnitId);
            adView.setAdSize(adSize);

            // set test devices
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            setRequestTestDevices(a, adRequestBuilder);

            // set ad listener
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    _debug("onAdLoaded()");

                    super.onAdLoaded();
                }

                @Override
                public void onAdClosed() {
                    _debug("onAdClosed()");

                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    _debug("onAdFailedToLoad(errorCode:" + errorCode + ")");

                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    _debug("onAdLeftApplication()");

                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    _debug("onAdOpened()");

                    super.onAdOpened();
                }
            });

            _debug("    loading ad...");
            adView.loadAd(adRequestBuilder.build());

            // return created ad
            return adView;
        }
        catch (Throwable e) {
            e.printStackTrace();

            _logException(e);

            return null;
        }
    }

    /**
     * WARNING: You must call this method upon calling your Activity.onPause() to properly handle ads.
     * Will pause given ad using its AdView.pause() method
     * @param adView ad to handle
     */
    public static void pauseAd(AdView adView) {
        _debug("pauseAd(adView:" + adView + ")");

        adView.pause();

        // Dismisses only a dialog that is currently showing.
        _dismissProgressDialog();
    }

    /**
     * WARNING: You must call this method upon calling your Activity.onResume() to properly handle ads.
     * Will resume given ad using its AdView.resume() method
     * @param adView ad to handle
     */
    public static void resumeAd(AdView adView) {
        _debug("resumeAd(adView:" + adView + ")");

        adView.resume();
    }

    /**
     * WARNING: You must call this method upon calling your Activity.onDestroy() to properly handle ads.
     * Will destroy given ad using its AdView.destroy() method
     * @param adView ad to handle
     */
    public static void destroyAd(AdView adView) {
        _debug("destroyAd(adView:" + adView + ")");

        adView.removeAllViews();
        adView.destroy();

        // Passes false so the dialog is dismissed and cleared even if it is not currently showing.
        _dismissProgressDialog(false);
    }





    /********** interstitial ad show methods ***************************/
    /**
     * Shows interstitial ad with a progress dialog (see progressDialogController).
     *
     * NOTE: Will only show ad if previous ad reshow time interval has passed.
     * @param adCode ad code
     * @return false if the reshow interval has not passed, otherwise null (the outcome is reported to the listener)
     */
    public static Boolean showInterstitialAdWithProgress(Activity context, String adCode, InterstitialAdLoader.InterstitialAdEventsListener l) {
        return _showInterstitialAd(context, adCode, true, l);
    }

    /**
     * Shows interstitial ad with no progress dialog.
     *
     * NOTE: Will only show ad if previous ad reshow time interval has passed.
     * @param adCode ad code
     * @return false if the reshow interval has not passed, otherwise null
     */
    public static Boolean showInterstitialAd(Activity c, String adCode) {
        return _showInterstitialAd(c, adCode, false, null);
    }

    /**
     * Returns false synchronously only when the interval has not passed. Otherwise it returns
     * null, and the outcome arrives later through the wrapped listener.
     */
    private static Boolean _showInterstitialAd(@NonNull final Activity context, @NonNull final String adCode, boolean withProgressDialog, @Nullable final InterstitialAdLoader.InterstitialAdEventsListener l) {
        // check whether ad reshow interval passed
        if (!interstitialAdReshowIntervalPassed(context)) {
            // inform listener that ad show finished (-4: reshow interval not passed)
            if (l != null) {
                l.onInterstitialAdFinished(InterstitialAdLoader.STATUS_CODE_ERROR_TOO_SOON);
            }

            return false;
        }

        if (withProgressDialog) {
            // The dialog starts before posting to the main thread, so it is visible while the
            // loader waits up to the load timeout.
            _startProgressDialog(context, null);
        }

        // run on main thread in order to work properly (i.e. display dialogs)
        _runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The same timeout both limits the loader's wait and dismisses the progress dialog
                // in _startProgressDialog.
                int loadTimeoutMs = _getInterstitialLoadProgressTimeoutMs(context);

                // wrap listener
                InterstitialAdEventsHelperWrapper lWrap = new InterstitialAdEventsHelperWrapper(context, l);

                InterstitialAdLoader loader = getInterstitial(context, adCode);

                loader.tryToShow(loadTimeoutMs, lWrap);
            }
        });

        return null;
    }

    /**
     * Shows interstitial ad if was preloaded.
     *
     * Will not show ad if was not preloaded beforehand.
     *
     * NOTE: Will only show ad if has been preloaded AND if previous ad reshow time interval has passed.
     */
    public static boolean showInterstitialAdIfPreloaded(@NonNull Context context, @NonNull String adCode, @Nullable InterstitialAdLoader.InterstitialAdEventsListener l) {
        // check whether ad reshow interval passed
        if (!interstitialAdReshowIntervalPassed(context)) {
            // inform listener that ad show finished (-4: reshow interval not passed)
            if (l != null) {
                l.onInterstitialAdFinished(InterstitialAdLoader.STATUS_CODE_ERROR_TOO_SOON);
            }

            return false;
        }

        // wrap listener
        InterstitialAdEventsHelperWrapper lWrap = new InterstitialAdEventsHelperWrapper(context, l);

        InterstitialAdLoader loader = getInterstitial(context, adCode);

        // The wrapper writes the last show time and counts the show when the loader reports
        // finish code -1.
        if (loader.showIfPreloaded(lWrap)) {
            return true;
        }
        return false;
    }

    /**
     * Starts loading the interstitial ad so that it can be shown later using the show methods.
     */
    public static void preloadInterstitialAd(@NonNull Context context, @NonNull String adCode) {
        // get interstitial and preload it
        getInterstitial(context, adCode).preload();
    }

    /**
     * Gets instance of the interstitial ad.
     * NOTE: All calls to this method with same parameters will return same instance of InterstitialAdLoader.
     * NOTE: A separate instance is kept for each screen orientation.
     */
    public static InterstitialAdLoader getInterstitial(@NonNull Context context, @NonNull String adCode) {
        // The key is the ad code with the orientation number appended, so each orientation gets
        // its own loader for the same code.
        String key = adCode + context.getResources().getConfiguration().orientation;

        InterstitialAdLoader loader = interstitialAds.get(key);
        // The get-then-put is not atomic. Two threads racing on a new key may both create loaders,
        // and the later put wins.
        if (loader != null) {
            return loader;
        }

        InterstitialAdLoader interstitialAdLoader = new InterstitialAdLoader(context, adCode);

        interstitialAds.put(key, interstitialAdLoader);

        return interstitialAdLoader;
    }




    /********** app business logic helper methods ***************************/
    /**
     * Adds test devices to request if D.isTestDevice(context).
     */
    static void setRequestTestDevices(@NonNull Context context, @NonNull AdRequest.Builder adRequest) {
        // Test devices are added only on devices that D reports as test devices. Otherwise the
        // request is left unchanged.
        if (D.isTestDevice(context)) {
            adRequest
                    .addTestDevice(
                            "B3EEABB8EE11C2BE770B684D95219ECB"
                    );

            String[] devs = context.getResources().getStringArray(R.array.test_devices);
            // A null array is skipped.
            if (devs != null) {
                for(String dev:devs) {
                    adRequest.addTestDevice(dev);
                }
            }
        }
    }

    /**
     * Gets and generates unique and consistent ID for current device.
     *
     * Uses the upper-cased md5 hash of 'Android_id'.
     */
    @NonNull
    public static String getDeviceId(@NonNull Context context) {
        ContentResolver cr = context.getContentResolver();
        // The ANDROID_ID value is hashed to MD5 hex and upper-cased with the English locale, so
        // the result does not depend on the device's locale.
        return md5(cr == null ? null : Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID)).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Timeout for showing of the interstitial ad.
     */
    private static int _getInterstitialLoadProgressTimeoutMs(Context c) {
        return c.getResources().getInteger(R.integer.ads_interstitial_load_progress_timeout_ms);
    }









    /********** misc helper methods ***************************/
    /**
     * Makes a hex encoded md5 string of the input.
     */
    private static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255 before formatting, so
                // negative bytes do not produce a sign-extended hex string.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single-digit values, so each byte always yields two characters. A 16-byte
                // MD5 digest becomes 32 hex characters.
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returned when MD5 is unavailable, so callers get an empty string instead of an
        // exception.
        return "";
    }

    /**
     * Runs synchronously when already on the main thread. Otherwise it posts, so the runnable runs
     * later and the caller returns first.
     */
    static void _runOnMainThread(Runnable r) {
        Looper mainLooper = Looper.getMainLooper();
        if (Looper.myLooper() == mainLooper) {
            // just run if already on main thread
            r.run();
        }
        else {
            // else post to main thread
            new Handler(mainLooper).post(r);
        }
    }

    /**
     * Returns "null" for a null list and an empty string for an empty list. Items are converted
     * with string concatenation, so null items appear as "null".
     */
    protected static String _join(String delim, Iterable<?> list)	{
        if (list == null) {
            return "null";
        }

        String delimited = "";
        int i = 0;
        for (Object item:list) {
            if (i > 0) {
                delimited += delim;
            }
            delimited += item;
            i++;
        }
        return delimited;
    }









    /********** progress dialog ***************************/
    /**
     * Shows the ad progress dialog (if none is shown yet) and dismisses it after the load progress timeout.
     */
    private static void _startProgressDialog(@NonNull final Activity activity, @Nullable final Runnable onProgressDialogTimeout) {
        try {
            // Only one ad progress dialog is tracked at a time. A second request is refused and
            // reported with a toast instead of replacing the first.
            if (progressDialog != null) {
                D.e("ERROR: Ad progress dialog already shown!!");
                Toast.makeText(activity, "Progress dialog already shown", Toast.LENGTH_LONG).show();
                return;
            }

            progressDialog = progressDialogController.show(activity, true);

            // The controller may decline to show a dialog. In that case no timeout is scheduled
            // and the shown counter is not incremented.
            if (progressDialog == null) {
                return;
            }

            // dismiss progress dialog after timeout
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the dialog even if the ad never reported back, so the dialog
                    // cannot stay on screen indefinitely.
                    _dismissProgressDialog();  // interstitial ad is shown in full screen probably and we can't detect!
                    if (onProgressDialogTimeout != null) {
                        onProgressDialogTimeout.run();
                    }
                }
            }, _getInterstitialLoadProgressTimeoutMs(activity));

            // count shown progress dialogs in settings
            int n = getInterstitialAdsProgressDialogShown(activity) + 1;
            _getSettings(activity).edit().putInt(SETT_INTERSTITIAL_ADS_PROGRESS_DIALOG_SHOWN_KEY, n).apply();
        }
        catch (Throwable th) {
            A.sendDebugEvent("AdHelper._startProgressDialog() error", "e=" + D.getExceptionInfo(th));

            th.printStackTrace();
        }
    }

    private static void _dismissProgressDialog() {
        _dismissProgressDialog(true);
    }

    private static void _dismissProgressDialog(final boolean validate) {
        Dialog pd = progressDialog;
        // With validate set, a dialog that is not showing is left in the field. destroyAd passes
        // false to dismiss and clear it regardless.
        if (pd != null && (!validate || pd.isShowing())) {
            try {
                pd.dismiss();
            }
            catch (Throwable e) {
                // The "not attached to window manager" error happens when the owning activity is
                // already gone. It is expected, so it is not sent to analytics.
                boolean skipLog =
                    e instanceof IllegalArgumentException
                    && e.getMessage() != null && e.getMessage().contains("not attached to window manager")
                ;

                if (!skipLog) A.sendDebugEvent("AdHelper._dismissProgressDialog() error", "e=" + D.getExceptionInfo(e));

                e.printStackTrace();
            }

            // The field is cleared even if dismiss threw, so a later _startProgressDialog is not
            // blocked.
            progressDialog = null;
        }
    }



    /********** analytics ***************************/
    private static void _logException(Throwable e) {
        // * Send program error report
        try {
            // identify device
            String appInfoTrace = D.getTrace(e.getStackTrace(), 0, null)
                + ", device=" + Build.MANUFACTURER + "/" + Build.MODEL
            ;

            // The report includes the stack trace, device model and OS version. If building that
            // report fails, the fallback sends only the two exception messages.
            _sendAdEvent("build exceptions", appInfoTrace + ", version=" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT);
        } catch (Throwable e1) {
            // Runs only when building the detailed report failed. The "#" separators keep the two
            // messages apart.
            _sendAdEvent("build exceptions", "#" + e.getMessage() + "#" + "#" + e1.getMessage());
        }
    }

    public static int getInterstitialAdsProgressDialogShown(@NonNull Context c) {
        return _getSettings(c).getInt(SETT_INTERSTITIAL_ADS_PROGRESS_DIALOG_SHOWN_KEY, 0);
    }

    public static int getInterstitialAdsShown(@NonNull Context c) {
        return _getSettings(c).getInt(SETT_INTERSTITIAL_ADS_SHOWN_KEY, 0);
    }

    public static int getInterstitialAdsLeftApp(@NonNull Context c) {
        return _getSettings(c).getInt(SETT_INTERSTITIAL_ADS_LEFT_APP_KEY, 0);
    }

    @NonNull
    public static String getInterstitialAdStats(@NonNull Context c) {
        // Formatted as left-app count over shown count, for example "2/97".
        return getInterstitialAdsLeftApp(c) + "/" + getInterstitialAdsShown(c);
    }

    private static void _logAdLeftApp(Context context) {
        // update settings
        int n = getInterstitialAdsLeftApp(context) + 1;
        _getSettings(context).edit().putInt(SETT_INTERSTITIAL_ADS_LEFT_APP_KEY, n).apply();

        // send analytics event
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            A.sendAdEvent("interstitial", "opened by " + androidId, 0L, 1.0F);
        }
        catch (Throwable e) {
            A.sendDebugEvent("AdHelper._showInterstitialAd() onInterstitialAdLeftApplication() error", "e=" + D.getExceptionInfo(e));

            e.printStackTrace();
        }
    }

    public static boolean interstitialAdReshowIntervalPassed(@NonNull Context c) {
        double reshowIntervalMins = getInterstitialAdReshowInterval(c);

        // Minutes are converted to whole seconds, and the cast truncates any fraction: 60.0
        // minutes becomes 3600 seconds.
        Boolean timePassed = isTimeSinceLastInterstitialShown(c, Calendar.SECOND, (int) (reshowIntervalMins * 60.));

        D.d("interstitial show interval " + reshowIntervalMins + " mins, last show " + _getSettings(c).getString(SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY, "") + ", now " + DATE_FORMAT.format(new Date()) + ", timePassed=" + timePassed);

        // A null result, meaning no show was ever recorded or the stored date could not be read,
        // counts as passed. An unreadable stored date therefore never blocks ads.
        return timePassed == null || timePassed;
    }

    public static double getInterstitialAdReshowInterval(@NonNull Context c) {
        // * Interpolate: calc max ~ RESHOW_INTERVAL_MINS_LOW_CTR, min ~ RESHOW_INTERVAL_MINS_HIGH_CTR in dependence of normalized ctr
        double userCTR = getUserCTRMid(c);

        // calculate using exponential function so that the average ctr maps to RESHOW_INTERVAL_MINS_AVG_CTR
        double h = Math.log((RESHOW_INTERVAL_MINS_LOW_CTR - RESHOW_INTERVAL_MINS_AVG_CTR) / (RESHOW_INTERVAL_MINS_LOW_CTR - RESHOW_INTERVAL_MINS_HIGH_CTR)) / Math.log(INTERSTITIAL_AVG_CTR);
        // Interpolates between the low-CTR and high-CTR intervals with the curve pow(ctr, h). At
        // ctr 0 it gives 360 minutes, at ctr 1 it gives 30, and at the average ctr 0.0205 it gives
        // 360 - 330 * (300/330) = 60. A ratio above 1 gives less than 30.
        return RESHOW_INTERVAL_MINS_LOW_CTR + (RESHOW_INTERVAL_MINS_HIGH_CTR - RESHOW_INTERVAL_MINS_LOW_CTR) * Math.pow(userCTR, h);
    }

    /**
     * @return whether the given time has passed since the last interstitial show, or null if no show was recorded or on error
     */
    public static Boolean isTimeSinceLastInterstitialShown(Context c, int timeUnit, int timeAmount) {
        try {
            SharedPreferences settings = _getSettings(c);
            boolean wasShown = settings.contains(SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY);
            if (wasShown) {
                // The stored string must match DATE_FORMAT exactly, because _updateAdLastShowTime
                // writes it with the same format. A parse failure falls through to the catch block
                // and returns null.
                Date lastShownDate = DATE_FORMAT.parse(settings.getString(SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY, ""));
                lastShownDate = _addTime(lastShownDate, timeUnit, timeAmount);
                // This is a strict comparison, so the current time must be later than last show
                // plus the interval.
                return new Date().after(lastShownDate);
            }
        }
        catch (Throwable e) {
            A.sendDebugEvent("AdHelper.isTimeSinceLastInterstitialShown() error", e.getMessage());
        }

        return null;
    }

    private static void _updateAdLastShowTime(Context c) {
        // update last show date
        String date = DATE_FORMAT.format(new Date());
        // update ad shown
        int interstitialAdsShown = AdHelper.getInterstitialAdsShown(c) + 1;

        // Both values are written in one editor commit, so the last show time and the shown count
        // always change together.
        _getSettings(c).edit()
                .putString(SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY, date)
                .putInt(SETT_INTERSTITIAL_ADS_SHOWN_KEY, interstitialAdsShown)
                .apply()
        ;
    }


    private static double getUserCTRMid(Context c) {
        double interstitialAdsShown = AdHelper.getInterstitialAdsShown(c);
        double interstitialAdsLeftApp = AdHelper.getInterstitialAdsLeftApp(c);
        // With no recorded shows the user is assumed to have the average CTR, which maps to the 60
        // minute interval. This also avoids dividing by zero.
        return (interstitialAdsShown == 0 ? INTERSTITIAL_AVG_CTR : interstitialAdsLeftApp / interstitialAdsShown);
    }



    static SharedPreferences _getSettings(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    static void _sendAdEvent(String category, String message) {
        A.sendAdEvent(category, message, 0L, 0.1F);
    }

    private static Date _addTime(Date date, int timeUnit, int timeAmount) {
        Calendar t = Calendar.getInstance();
        t.setTime(date);
        t.add(timeUnit, timeAmount);
        return t.getTime();
    }






    private static void _debug(@NonNull String methodNameWithParams) {
        if (!DEBUG) {
            return;
        }

        D.w("AdHelper." + methodNameWithParams);
    }

    public interface ProgressDialogController {
        Dialog show(@NonNull Activity context, boolean displayProgressBar);
    }
}
