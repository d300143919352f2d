// Stand-in for the Google Mobile Ads SDK (play-services-ads, not served): a banner ad view. It
// shows a plain placeholder banner of its AdSize instead of a served ad, reports the load through
// its AdListener and logs its life cycle (tag "Ads").
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    static final String TAG = "Ads";

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Answers asynchronously, as a served ad does.
     */
    public void loadAd(final AdRequest request) {
        // The SDK throws IllegalStateException when the size or the unit id is unset; this stub
        // checks neither, and a missing size fails only on a successful load.
        Log.d(TAG, "banner load " + adUnitId + " " + request);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                int outcome = request.load(getContext(), adUnitId);
                if (outcome != AdRequest.LOADED) {
                    if (adListener != null) adListener.onAdFailedToLoad(outcome);
                    return;
                }
                removeAllViews();
                addView(placeholder(), new LayoutParams(dp(adSize.widthDp), dp(adSize.heightDp), Gravity.CENTER));
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    public void pause() {
        Log.d(TAG, "banner pause");
    }

    public void resume() {
        Log.d(TAG, "banner resume");
    }

    public void destroy() {
        Log.d(TAG, "banner destroy");
        destroyed = true;
        adListener = null;
        removeAllViews();
    }

    private TextView placeholder() {
        TextView text = new TextView(getContext());
        text.setText("Test ad " + adSize);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(Color.LTGRAY);
        return text;
    }

    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
