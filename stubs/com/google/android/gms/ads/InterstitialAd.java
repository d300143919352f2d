// Stand-in for the Google Mobile Ads SDK (play-services-ads, not served): a full-screen ad. A load
// reports through the AdListener; show() opens a plain full-screen placeholder over the app's started
// activity (the ad may outlive the activity it was made with), reporting onAdOpened and, when it is
// closed, onAdClosed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Stands in for the SDK's full-screen ad: loadAd posts the outcome to the main looper, while
 * application lifecycle callbacks keep a weak reference to the latest started activity, which
 * show() uses as the host of a placeholder dialog and then clears its loaded flag.
 */
public class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;
    private WeakReference<Activity> startedActivity = new WeakReference<Activity>(null);

    public InterstitialAd(Context context) {
        this.context = context;
        if (context instanceof Activity) startedActivity = new WeakReference<Activity>((Activity) context);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) { startedActivity = new WeakReference<Activity>(activity); }
            @Override public void onActivityStopped(Activity activity) { if (startedActivity.get() == activity) startedActivity.clear(); }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Answers asynchronously, to the listener set when the answer comes.
     */
    public void loadAd(final AdRequest request) {
        Log.d(AdView.TAG, "interstitial load " + adUnitId + " " + request);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Unlike the real SDK, no ad is fetched here: the outcome comes only from
                // AdRequest's local check of the unit id and the connection.
                int outcome = request.load(context, adUnitId);
                loaded = outcome == AdRequest.LOADED;
                if (adListener == null) return;
                if (loaded) adListener.onAdLoaded();
                else adListener.onAdFailedToLoad(outcome);
            }
        });
    }

    /**
     * Shows the loaded ad once; does nothing when none is loaded or no activity of the app is started.
     */
    public void show() {
        Activity host = startedActivity.get();
        if (!loaded || host == null || host.isFinishing()) {
            Log.w(AdView.TAG, "interstitial not shown: loaded=" + loaded + ", activity=" + host);
            return;
        }
        loaded = false;

        final Dialog dialog = new Dialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.DKGRAY);
        TextView text = new TextView(host);
        text.setText("Test ad (full screen)");
        text.setTextColor(Color.WHITE);
        text.setTextSize(24);
        layout.addView(text);
        Button close = new Button(host);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (adListener != null) adListener.onAdClosed();
            }
        });
        dialog.show();
        if (adListener != null) adListener.onAdOpened();
    }
}
