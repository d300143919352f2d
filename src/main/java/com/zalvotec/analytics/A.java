/*
 * Static analytics front end. contextStart sets whether tracking is on and creates the backend,
 * and the send methods then build hits and pass them to that single AAnalytics instance. Every
 * public send first asks canNotTrack, which refuses until contextStart has run, and also whenever
 * tracking was switched off or the backend failed to initialise. The screen name sent is the
 * optional prefix, then the last screen name, then all suffixes in key order. Changing a prefix or
 * suffix resends the last screen at once. On test devices, screens and exceptions also force a
 * dispatch.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.HitBuilders;
import com.zalvotec.debug.D;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class A {

    private static final boolean DEBUG = false;

    public enum Type {
        GOOGLE_ANALYTICS,
        FIREBASE_ANALYTICS
    }

    /**
     * Set by getAnalytics only after a successful init. When init fails it is reset to null, and
     * analyticsEnabled is cleared too.
     */
    private static AAnalytics analytics;
    /**
     * Null until contextStart runs, which canNotTrack treats as a call-order error. After that it
     * is true only if the caller enabled tracking, the test-device rule allows it and the backend
     * initialised.
     */
    private static Boolean analyticsEnabled;
    private static boolean isOnTestDevice;
    /**
     * Only contextStart sets this, and nothing here clears it. canNotTrack(true) refuses to track
     * while it is false.
     */
    private static boolean activityStarted;
    /**
     * Kept so that prefix and suffix changes can resend the same screen. A null name is sent as
     * "?".
     */
    private static String lastScreenName;

    @Nullable
    private static String viewPrefix = "";

    @NonNull
    // TreeMap keeps the suffixes alphabetically ordered by key
    private static SortedMap<String, String> viewSuffixes = Collections.synchronizedSortedMap(new TreeMap<String, String>());

    /**
     * Like the two builders below, each thread gets its own builder, created on its first get and
     * reused for that thread's later hits, so threads sending at the same time never share one.
     */
    protected static ThreadLocal<HitBuilders.AppViewBuilder> appViewBuilders =
        new ThreadLocal<HitBuilders.AppViewBuilder>() {
            @Override protected HitBuilders.AppViewBuilder initialValue() {
                return new HitBuilders.AppViewBuilder();
            }
        };

    protected static ThreadLocal<HitBuilders.EventBuilder> eventBuilders =
        new ThreadLocal<HitBuilders.EventBuilder>() {
            @Override protected HitBuilders.EventBuilder initialValue() {
                return new HitBuilders.EventBuilder();
            }
        };

    protected static ThreadLocal<HitBuilders.ExceptionBuilder> exceptionBuilders =
        new ThreadLocal<HitBuilders.ExceptionBuilder>() {
            @Override protected HitBuilders.ExceptionBuilder initialValue() {
                return new HitBuilders.ExceptionBuilder();
            }
        };

    public static AAnalytics getAnalytics() {
        return analytics;
    }

    public static Boolean isOn() {
        return analyticsEnabled;
    }

    /**
     * Read by getAnalytics, so contextStart sets it first. Only GOOGLE_ANALYTICS leads to a
     * backend being created.
     */
    public static Type type = Type.GOOGLE_ANALYTICS;

    public static void contextStart(Context context, boolean analyticsEnabled, boolean enableOnlyOutsideTestDevice) {
        contextStart(context, Type.GOOGLE_ANALYTICS, analyticsEnabled, enableOnlyOutsideTestDevice);
    }

    // if enableOnlyOutsideTestDevice == true, enable only if is not test device
    public static void contextStart(Context context, Type type, boolean analyticsEnabled, boolean enableOnlyOutsideTestDevice) {
        // The order matters here. The type and test-device flag must be set before getAnalytics
        // runs. activityStarted must be true before the closing updateScreenSuffix, or canNotTrack
        // would refuse its sendScreen.
        A.type = type;
        isOnTestDevice = D.isTestDevice(context);
        viewPrefix = isOnTestDevice? "[TESTER] " : "";
        // A test device turns tracking off only when enableOnlyOutsideTestDevice is set. For
        // example, enabled=true with onlyOutside=true on a test device gives false.
        A.analyticsEnabled =
            analyticsEnabled && !(enableOnlyOutsideTestDevice && isOnTestDevice);
        activityStarted = true;
        if (enableOnlyOutsideTestDevice && isOnTestDevice) {
            D.e("<<< This is a test device, analytics will be disabled >>>");
        } else if (canNotTrack(false)) {
            D.e("<<< Analytics will be disabled (probably disabled from settings, on=" + analyticsEnabled + ") >>>");
        } else {
            getAnalytics(context);
            D.w(A.analyticsEnabled ? "<<< Analytics is turned on >>>" : "<<< Analytics is turned off >>>");
        }
        // On the first call the "state" entry is absent, so setting "" counts as a change and also
        // sends the current screen when tracking is on.
        updateScreenSuffix("state", ""); // init the var
    }

    public static void activityStart(Activity activity) {
        if (canNotTrack()) {
            return;
        }
        AAnalytics tracker = getAnalytics(activity);
        if (tracker != null) {
            tracker.reportActivityStart(activity);
        }
    }

    public static void activityStop(Activity activity) {
        if (canNotTrack()) {
            return;
        }
        // The suffix is set before the stop is reported, so the resent screen carries "
        // (stopped)".
        updateScreenSuffix("state", " (stopped)");
        getAnalytics(activity).reportActivityStop(activity);
    }

    public static void activityResume() {
        updateScreenSuffix("state", "");
    }

    /**
     * Pause and resume only change the suffix. Nothing is sent while tracking is off, because
     * sendScreen checks canNotTrack itself.
     */
    public static void activityPause() {
        updateScreenSuffix("state", " (paused)");
    }

    public static void sendScreen(@Nullable String screenName) {
        if (canNotTrack()) {
            return;
        }
        lastScreenName = screenName;

        // process screen name with prefix and suffix if needed
        StringBuilder sb = new StringBuilder();
        if (viewPrefix != null) {
            sb.append(viewPrefix);
        }
        sb.append((screenName != null) ? screenName : "?");
        // Iterating the values of a synchronized map needs the map's own lock, or a concurrent
        // updateScreenSuffix could break the loop.
        synchronized (viewSuffixes) {
            // Values come in key order. With keys "error" and "state", screen "Main" on a test
            // device becomes "[TESTER] Main <error text> (paused)".
            for (String suffix : viewSuffixes.values()) {
                if (suffix != null) {
                    sb.append(suffix);
                }
            }
        }

        // This relies on analytics being non-null whenever tracking is on, which contextStart and
        // getAnalytics maintain.
        analytics.setScreenName(sb.toString());
        analytics.send(appViewBuilders.get().build());

        if (isOnTestDevice) {
            A.dispatch(); // force dispatch on test devices
        }
    }

    public static void updateScreenPrefix(@Nullable String prefix) {
        viewPrefix = prefix;
        sendScreen(lastScreenName); // update the view
    }

    public static void updateScreenSuffix(@NonNull String key, @Nullable String suffix) {
        // Only a real change is stored and resent. Setting null for an absent key, or the same
        // text again, does nothing.
        if (!equals(suffix, viewSuffixes.get(key))) {
            if (suffix != null) {
                viewSuffixes.put(key, suffix);
            } else {
                viewSuffixes.remove(key);
            }

            sendScreen(lastScreenName); // update the view
        }
    }

    /**
     * Sends with value 0 and no sampling.
     */
    @Deprecated
    public static void sendEvent(String category, String action, String label) {
        sendEvent(category, action, label, 0L);
    }


    @Deprecated
    public static void sendEvent(String category, String action, String label, long value) {
        if (canNotTrack()) {
            return;
        }

        D.w("category=" + category);
        D.w("action=" + action);
        D.w("label=" + label);
        D.w("value=" + value);

        // Note that the total # of characters in category cannot exceed 512.
        // Google Analytics will automatically truncate values that exceed the limit.
        if (category != null && category.length() > 512) {
            D.w("Analytics category length limit is 512 and may be truncated: " + category);
        }
        if (action != null && action.length() > 512) {
            D.w("Analytics action length limit is 512 and may be truncated: " + action);
        }

        Map<String, String> map;

        map = eventBuilders.get()
            .setCategory(category)
            .setAction(action)
            .setLabel(label)
            .setValue(value)
            .build();

        analytics.send(map);

        if (DEBUG) {
            debugMap(map);
        }
    }

    protected static void debugMap(Map<String, String> map) {
        D.w("---map.size()=" + map.size());
        D.printCallers(2);
        for (String key : map.keySet()) {
            D.w(key + "=" + map.get(key));
        }
        D.w("---");
    }

    /**
     * Same as sendEvent() but with sampling: the event is sent only with probability sampleRatio
     * and the sampling percentage is appended to the action.
     * sampleRatio 0.0 .. 1.0
     */
    @Deprecated
    public static void sendEvent(String category, String action, String label, long value, float sampleRatio) {
        if (canNotTrack()) {
            return;
        }

        // A ratio of 1 or more always sends. Otherwise Math.random() in [0, 1) decides, so 0.25
        // sends about one call in four.
        if (sampleRatio >= 1 || (Math.random() <= sampleRatio)) {
            // set action suffix for sample rate
            double sPercent = Math.round(sampleRatio * 10000.0) / 100.0; // 0.01234567f -> 1.23
            // The suffix is added only when the ratio rounds below 100%. For example, 0.25 gives
            // 25.0, making the action end in " [sampling 25%]". A ratio of 0.005 gives 0.5, takes
            // the under-1 branch and yields " [sampling 0.5%]".
            if (sPercent < 100) {
                action += " [sampling ";
                if (sPercent >= 1) {
                    action += Math.round(sPercent); // 99.13 -> 99
                } else {
                    action += Math.round(sPercent * 100) / 100.0; // 0.5 -> 0.5
                }
                action += "%]";
            }
            sendEvent(category, action, label, value);
        }
    }

    /**
     * Same as sendEvent() but for 'behavior' category.
     */
    public static void sendBehaviorEvent(String action, String label) {
        sendBehaviorEvent(action, label, 0, 1f);
    }

    public static void sendBehaviorEvent(String action, String label, long value, float sampleRatio) {
        sendEvent("behavior", action, label, value, sampleRatio);
    }

    /**
     * Same as sendEvent() but for 'debug' category.
     */
    public static void sendDebugEvent(String action, String label) {
        sendDebugEvent(action, label, 0, 1f);
    }

    public static void sendDebugEvent(String action, String label, long value, float sampleRatio) {
        sendEvent("debug", action, label, value, sampleRatio);
    }

    public static void sendAdEvent(String action, String label, long value, float sampleRatio) {
        sendEvent("ad", action, label, value, sampleRatio);
    }

    public static void sendException(@NonNull String desc, boolean fatal) {
        if (canNotTrack()) {
            return;
        }

        Map<String, String> map = exceptionBuilders.get()
            .setDescription(desc)
            .setFatal(fatal)
            .build();
        analytics.send(map);

        if (isOnTestDevice) {
            A.dispatch(); // force dispatch in test devices
        }
    }

    protected static AAnalytics getAnalytics(Context context) {
        // The backend is created once and then reused. A failed init leaves it null and clears
        // analyticsEnabled, so sends stay off until a later contextStart that enables tracking
        // tries again.
        if (analytics == null) {
            // Only GOOGLE_ANALYTICS creates an instance. Any other type leaves analytics null, which
            // counts as a failed init.
            if (type == Type.GOOGLE_ANALYTICS) {
                analytics = new AGoogleAnalytics();
            }

            if (analytics == null || !analytics.init(context)) {
                D.e("Analytics disabled: Play Services not installed on device");
                analyticsEnabled = false;
                analytics = null;
                return null;
            }
            // Runs only right after a fresh successful init.
            analytics.enableAdvertisingIdCollection(true);
        }
        return analytics;
    }

    public static void dispatch() {
        if (canNotTrack()) {
            return;
        }

        if (analytics != null) {
            analytics.dispatchLocalHits();
        }
    }

    public static boolean canNotTrack() {
        return canNotTrack(true);
    }

    /**
     * The checks run in this order: contextStart not yet called, then activityStarted false (only
     * when asked), then the enabled flag. The first two are logged as errors.
     */
    private static boolean canNotTrack(boolean checkActivityStarted) {
        if (analyticsEnabled == null) {
            D.e("Analytics ERROR: activate() was not called!");
            D.printCallers(9999);
            return true;
        }
        if (checkActivityStarted && !activityStarted) {
            D.e("Analytics ERROR: activityStart() was not called!");
            D.printCallers(9999);
            return true;
        }
        return !analyticsEnabled;
    }

    /**
     * Rounds a value down into a bucket whose width depends on its leading digit. ord is 10 or the
     * largest power of ten not above the value, whichever is bigger. The width is ord/10 times 1,
     * 2, 5 or 10. For 347, ord is 100, lead is 3 and the width is 50, giving "[300..350)". For
     * 1500, the width is 200, giving "[1400..1600)". For 5, the width is 1, giving "[5..6)". Zero
     * and negative values give "[0..1)".
     */
    public static String getHumanReadableRange(long value) {
        long d = 1;
        if (value > 0) {
            long ord = 10;
            while (ord * 10 <= value) {
                ord *= 10L;
            }
            long lead = value / ord;
            long mult =
                lead < 1? 1 : (
                lead < 2? 2 : (
                lead < 5? 5 :
                10L)
                );
            d = (ord * mult) / 10;
            // d = 2 x 10^n = 200 -> from=200, to=400
            value = (((int) (value / d)) * d);
        } else {
            value = 0;
        }
        return "[" + value + ".." + (value + d) + ")";
    }

    /**
     * Null-safe equality, where two nulls count as equal.
     */
    private static boolean equals(@Nullable Object a, @Nullable Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
