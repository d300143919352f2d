// Stand-in for Google Analytics v4 (play-services-analytics, not served): makes trackers from a
// tracker config XML and, at dispatch, hands the hits they keep on to the log (tag "GAv4").
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    static final String TAG = "GAv4";

    private static GoogleAnalytics instance;

    private final Context context;
    private final List<Tracker> trackers = new ArrayList<Tracker>();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics(context.getApplicationContext());
        return instance;
    }

    /**
     * @param configResId an XML resource whose &lt;string name="ga_trackingId"&gt; names the property
     */
    public Tracker newTracker(int configResId) throws XmlPullParserException, IOException {
        String trackingId = null;
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText().trim();
                }
            }
        } finally {
            parser.close();
        }
        if (trackingId == null) throw new IllegalArgumentException("no ga_trackingId in the tracker config");

        Tracker tracker = new Tracker(trackingId);
        synchronized (trackers) {
            trackers.add(tracker);
        }
        return tracker;
    }

    /**
     * Hits only go to the log in this stub; the library sends the queued hits to Google Analytics.
     */
    public void dispatchLocalHits() {
        List<Tracker> all;
        synchronized (trackers) {
            all = new ArrayList<Tracker>(trackers);
        }
        for (Tracker tracker : all) {
            for (Map<String, String> hit : tracker.takeHits()) {
                Log.i(TAG, "hit " + hit);
            }
        }
    }

    /**
     * The library uses this for automatic activity tracking, but this stub only writes a verbose
     * log line.
     */
    public void reportActivityStart(Activity activity) {
        Log.v(TAG, "activity start " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        Log.v(TAG, "activity stop " + activity.getClass().getName());
    }
}
