/*
 * Google Analytics backend behind AAnalytics. init fetches the shared GoogleAnalytics instance and
 * builds one Tracker from the analytics XML resource. Every other method forwards to one of those
 * two objects, which only a successful init sets, so A.getAnalytics calls init first and checks
 * its result.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zalvotec.debug.D;

import java.util.Map;

class AGoogleAnalytics implements AAnalytics {

    private GoogleAnalytics analytics;
    private Tracker appTracker;

    public AGoogleAnalytics() {
        D.w();
    }

    @Override
    public void setScreenName(@NonNull String name) {
        appTracker.setScreenName(name);
    }

    @Override
    public void send(@NonNull Map<String, String> params) {
        appTracker.send(params);
    }

    @Override
    public boolean init(@NonNull Context context) {
        // Setup runs only while analytics is null. A failure resets it to null and returns false,
        // so a later init call retries.
        if (analytics == null) {
            try {
                analytics = GoogleAnalytics.getInstance(context);
                Log.e(D.TAG, "analytics=" + analytics);
                appTracker = analytics.newTracker(R.xml.analytics);
                Log.e(D.TAG, "appTracker=" + appTracker);
            } catch (Throwable e) {
                // A missing class means the Play Services library is absent at runtime. That is
                // logged as one line instead of a stack trace.
                if (e instanceof NoClassDefFoundError) {
                    D.e("Analytics disabled: Play Services not installed on device");
                } else {
                    e.printStackTrace();
                }
                analytics = null;
                return false;
            }
            appTracker.enableAdvertisingIdCollection(true);
        }
        return true;
    }

    @Override
    public void enableAdvertisingIdCollection(boolean enabled) {
        appTracker.enableAdvertisingIdCollection(enabled);
    }

    @Override
    public void dispatchLocalHits() {
        analytics.dispatchLocalHits();
    }

    @Override
    public void reportActivityStart(@NonNull Activity activity) {
        analytics.reportActivityStart(activity);
    }

    @Override
    public void reportActivityStop(@NonNull Activity activity) {
        analytics.reportActivityStop(activity);
    }
}
