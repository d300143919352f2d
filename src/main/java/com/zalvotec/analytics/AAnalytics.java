package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Map;

/**
 * An analytics back end behind the static facade A.
 */
public interface AAnalytics {

    /**
     * @return false if the back end is not available on the device
     */
    boolean init(@NonNull Context context);

    void setScreenName(@NonNull String name);

    /**
     * One hit, given as field name to value pairs. The map must not be null.
     */
    void send(@NonNull Map<String, String> params);

    void enableAdvertisingIdCollection(boolean enabled);

    void dispatchLocalHits();

    /**
     * Takes the activity that is starting. reportActivityStop takes the same activity when it
     * stops.
     */
    void reportActivityStart(@NonNull Activity activity);

    void reportActivityStop(@NonNull Activity activity);
}
