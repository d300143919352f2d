// Stand-in for the Google Mobile Ads SDK (play-services-ads, not served): an ad request and the
// outcome a placeholder ad gives it. No ad server is asked: a request succeeds when the ad unit id
// has the form ca-app-pub-<16 digits>/<10 digits> and the device has a network connection.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    /**
     * Package-private in this stub; the SDK makes it public.
     */
    static final int ERROR_CODE_NETWORK_ERROR = 2;
    /** Outcome of a load that succeeds. */
    static final int LOADED = -1;

    private final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    /**
     * @return LOADED, or the error code the ad listener is given
     */
    int load(Context context, String adUnitId) {
        if (adUnitId == null || !adUnitId.matches("ca-app-pub-\\d{16}/\\d{10}")) {
            return ERROR_CODE_INVALID_REQUEST;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return ERROR_CODE_NETWORK_ERROR;
        }
        return LOADED;
    }

    @Override
    public String toString() {
        return "AdRequest(testDevices=" + testDevices + ")";
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<String>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<String>(testDevices));
        }
    }
}
