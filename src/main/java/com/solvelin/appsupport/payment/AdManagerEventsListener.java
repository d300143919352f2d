package com.solvelin.appsupport.payment;

/**
 * Receives the ad events of an {@link AdManager}.
 */
public interface AdManagerEventsListener {
	/** An ad (banner or interstitial) has become visible. */
	void onAdShown();
}
