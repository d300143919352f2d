// Stand-in for Google Analytics v4 (play-services-analytics, not served): a tracker that keeps the
// hits it is sent until GoogleAnalytics dispatches them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final String trackingId;
    private String screenName;
    private boolean advertisingIdCollection;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    /**
     * Unlike the library, which dispatches hits on its own schedule, this stub keeps every hit
     * until dispatchLocalHits takes it.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(params);
        hit.put("tid", trackingId);
        if (screenName != null) hit.put("screen", screenName);
        hit.put("adid", advertisingIdCollection ? "collected" : "off");
        synchronized (hits) {
            hits.add(hit);
        }
    }

    List<Map<String, String>> takeHits() {
        synchronized (hits) {
            List<Map<String, String>> taken = new ArrayList<Map<String, String>>(hits);
            hits.clear();
            return taken;
        }
    }
}
