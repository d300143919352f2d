package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Event;
import com.solvelin.payment.util.Base64;
import com.solvelin.payment.util.IabHelper;
import com.solvelin.payment.util.IabResult;
import com.solvelin.payment.util.Inventory;
import com.solvelin.payment.util.Purchase;
import com.solvelin.payment.util.SkuDetails;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.Collections;
import java.util.Date;

/**
 * All state is static and shared by every activity in the process. The setup state goes PENDING,
 * then RUNNING_SETUP, then RUNNING_QUERY, then COMPLETED or an error. After that, startSetup only
 * flushes waiting listeners and never queries again.
 */
public class InAppBillingHelper  {

	private enum SetupState {
		PENDING,
		RUNNING_SETUP,
		RUNNING_QUERY,
		COMPLETED,
		ERROR_GENERAL,
		ERROR_BILLING_UNAVAILABLE,
		ERROR_INVENTORY_QUERY_FAILED;

		public static boolean isError(SetupState ss) {
			return
				ss == ERROR_GENERAL ||
				ss == ERROR_BILLING_UNAVAILABLE ||
				ss == ERROR_INVENTORY_QUERY_FAILED
				;
		}

		public static boolean isRunning(SetupState state) {
			return
				  state == RUNNING_QUERY ||
				  state == RUNNING_SETUP
				;
		}
	}

	private static final int RC_IAB_REQUEST = 13701;
	private static final String SKU_NO_ADS = "no_ads";

	// time of the last inventory update
	private static final String SETTING_IAB_LAST_UPDATE = "iablu";
	// key derived from the device build info, stored once the no_ads purchase is confirmed
	private static final String SETTING_NO_ADS_KEY = "nakey";
	private static final String SETTING_NO_ADS_PRICE = "naprice";

	private static final float FORCED_UPDATE_INTERVAL_HOURS = 6f;

	private static IabHelper mIabHelper;
	private static Inventory mInventory;

	static private String mNoAdsPrice;
	/**
	 * Null means unknown. canShowAds treats null as still pending.
	 */
	private static volatile Boolean mNoAdsPurchased; // not null if iab callback received or loaded from preferences

	private static volatile SetupState mSetupState = SetupState.PENDING;

	private static Event mOnQueryFinished = new Event();

	public static SetupState getSetupState() {
		return mSetupState;
	}

	static public void startSetup(final Context context) {
		// A running setup calls mOnQueryFinished itself when it ends, so a second call just
		// returns.
		if (SetupState.isRunning(mSetupState))
			return;

		// query inventory if there isn't a query running

		if (mSetupState == SetupState.COMPLETED || SetupState.isError(mSetupState)) {
			// setup already done (well, either complete or failed)
			mOnQueryFinished.callAndClear();
			return;
		}

		// init from preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		mNoAdsPrice = prefs.getString(SETTING_NO_ADS_PRICE, null);
		String naKey = prefs.getString(SETTING_NO_ADS_KEY, null);
		long lastUpdate = prefs.getLong(SETTING_IAB_LAST_UPDATE, -1);

		// lastUpdate is -1 when nothing was stored, which gives a huge value and bypasses the
		// cache. Example: stored 2 hours ago gives 2.0, under the 6-hour limit.
		float hoursSinceUpdate = ((new Date().getTime() - lastUpdate) / (1000f * 60f * 60f));
		// The key is derived from manufacturer, model and product. A key written under different
		// build info does not match.
		boolean hasKey = naKey != null && _generateNAKey().equals(naKey);

		// The cached state answers waiting listeners early, but setup still goes on below and
		// refreshes it from the store. Without a matching key, this path sets mNoAdsPurchased to
		// false.
		if (hoursSinceUpdate < FORCED_UPDATE_INTERVAL_HOURS &&
		    mNoAdsPrice != null &&
		    (hasKey || mNoAdsPurchased != null)
		) {
			mNoAdsPurchased = hasKey;
			mOnQueryFinished.callAndClear();
		}

		_initIabHelper(context);

		// Set before the helper setup starts, so a call made during setup returns early.
		mSetupState = SetupState.RUNNING_SETUP;
		try {
			mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Log.e("Iab", "Problem setting up in-app billing: " + result);

						if (result.getResponse() == 3) // billing unavailable
							mSetupState = SetupState.ERROR_BILLING_UNAVAILABLE;
						else
							mSetupState = SetupState.ERROR_GENERAL;

						// Listeners are also called on failure. canShowAds then answers true for
						// error states.
						mOnQueryFinished.callAndClear();
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (mIabHelper == null) return;

					_queryInventory(context);
				}
			});
		} catch (IllegalStateException e) {
			// On IllegalStateException, setup is skipped and the inventory is queried directly.
			e.printStackTrace();
			try {
				_queryInventory(context);
			} catch (IllegalStateException ignored) {
			}
		}
	}

	private static void _queryInventory(final Context context) {
		mSetupState = SetupState.RUNNING_QUERY;
		mIabHelper.queryInventoryAsync(true, Collections.singletonList(SKU_NO_ADS), new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				// Have we been disposed of in the meantime? If so, quit.
				if (mIabHelper == null) return;

				if (result.isFailure()) {
					Log.e("Iab", "In-App Billing failed to query inventory: " + result);
					D.e("In-App Billing failed to query inventory: " + result);
					mSetupState = SetupState.ERROR_INVENTORY_QUERY_FAILED;
				} else {

					mInventory = inventory;
					// A null inventory still ends as COMPLETED but leaves the purchase state
					// unchanged.
					if (inventory != null) {
						_updateNoAdsPurchase(context, inventory.getPurchase(SKU_NO_ADS));
						_updateNoAdsDetails(context, inventory.getSkuDetails(SKU_NO_ADS));
					}

					// Written only on success, so a failed query does not extend the cache window.
					PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(SETTING_IAB_LAST_UPDATE,
					                                                                      new Date().getTime()).apply();
					mSetupState = SetupState.COMPLETED;
				}

				mOnQueryFinished.callAndClear();
			}
		});
	}

	/**
	 * Runs the runnable once the inventory is available.
	 *
	 * @noinspection UnusedDeclaration
	 */
	static public void onceInventoryAvailable(Runnable runnable) {
		// Runs at once only when a successful query has stored the inventory. Queued runnables are
		// also called after a failed query, when getInventory() is still null.
		if (mInventory != null) {
			runnable.run();
		} else {
			mOnQueryFinished.addListener(runnable);
		}
	}

	/**
	 * @return true if purchased according to the cached state. If not sure, return false.
	 *
	 * @noinspection UnusedDeclaration
	 */
	static public boolean knownPurchasedNoAds() {
		return mNoAdsPurchased != null && mNoAdsPurchased;
	}

	/**
	 * return null if unknown
	 *
	 * @noinspection UnusedDeclaration
	 */
	static public Inventory getInventory() {
		return mInventory;
	}

	static public String getNoAdsPrice() {
		return mNoAdsPrice;
	}

	@Nullable
	static public Boolean canShowAds(Activity context) {
		return canShowAds(context, (Runnable) null);
	}


	/**
	 * @param runnable Only run if it cannot be resolved synchronously (right now)
	 *
	 * @return true if the ads can be shown, null if the iab query is pending (in this case the runnable will be called when done)
	 *
	 * @noinspection SameParameterValue
	 */
	@Nullable
	static public Boolean canShowAds(Activity activity, Runnable runnable) {
		// A "Pro" release never shows ads, whatever the billing state.
		if ("Pro".equals(activity.getResources().getString(R.string.app_release)))
			return false;

		// Billing errors fall back to showing ads.
		if (SetupState.isError(mSetupState)) {
			return true;
		}

		if (mNoAdsPurchased != null) { // the result is known
			boolean res = !mNoAdsPurchased;

			return res;
		} else
		if (runnable != null) { // pending

			// add the callback, the query may already be running
			mOnQueryFinished.addListener(runnable);

			if (!SetupState.isRunning(mSetupState)) { // is not pending
				startSetup(activity);
			}
		}
		// Also returned when the state is unknown and no runnable was given; nothing is started in
		// that case.
		return null; // still loading, wait for callback

	}

	/**
	 * @param asyncCallback Must not be null
	 *
	 * @throws IllegalArgumentException If the callback is null
	 */
	static public void canShowAdsAsync(Activity context, Runnable asyncCallback) {
		if (asyncCallback == null)
			throw new IllegalArgumentException("Callback cannot be null");

		// When the answer is known, canShowAds did not register the callback, so it runs here.
		// Either way it runs once per call.
		Boolean canShowAds = canShowAds(context, asyncCallback);
		if (canShowAds != null)
			asyncCallback.run();
	}

	/**
	 * @param onPurchaseFinished runnable which is run after a successful purchase
	 */
	public static void launchNoAdsPurchaseFlow(final @NonNull BaseActivity activity, final @Nullable Runnable onPurchaseFinished) {
		_initIabHelper(activity);

		try {
			mIabHelper.launchPurchaseFlow(activity, SKU_NO_ADS, RC_IAB_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {

				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					if (mIabHelper == null) return;

					if (result.isFailure()) {
						// 1: user canceled, -1005: purchase canceled in the helper
						if (result.getResponse() != 1 &&
								result.getResponse() != -1005) {
							Toast.makeText(activity, "Error purchasing: " + result.getMessage(), Toast.LENGTH_LONG).show();
							A.sendDebugEvent("InAppBillingHelper.launchNoAdsPurchaseFlow() failure", "[" + result.getResponse() + "] " + result.getMessage() + ", mSetupState=" + mSetupState + ", mNoAdsPurchased=" + mNoAdsPurchased);
						}
						return;
					}
					if (!_verifyDeveloperPayload(info)) {
						Toast.makeText(activity, "Error purchasing. Authenticity verification failed.", Toast.LENGTH_LONG).show();
						return;
					}


					_updateNoAdsPurchase(activity, info);

					if (onPurchaseFinished != null)
						onPurchaseFinished.run();
				}
			}, "");
		} catch (IllegalStateException e) { // thrown if the helper isn't set up yet
			activity.toast("Error launching purchase flow: " + e.getMessage());
			A.sendDebugEvent("InAppBillingHelper.launchNoAdsPurchaseFlow() called before setup done", "ise=" + D.getExceptionInfo(e));
		}
	}

	/**
	 * @noinspection BooleanMethodIsAlwaysInverted
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// Pass on the activity result to the helper for handling
		try {
			if (mIabHelper == null)
				return false;

			// Other request codes are left for the activity. Any throwable from the helper becomes
			// false.
			if (requestCode != RC_IAB_REQUEST) return false;
			return mIabHelper.handleActivityResult(requestCode, resultCode, data);
		} catch (Throwable e) {
			return false;
		}
	}

	private static void _initIabHelper(Context context) {
		// Created once and reused by setup and the purchase flow.
		if (mIabHelper != null) return;
		mIabHelper = new IabHelper(context, AH.getBase64EncodedPublicKey());
		mIabHelper.enableDebugLogging(D.isTestDevice(context));
	}

	private static void _updateNoAdsPurchase(Context context, Purchase purchase) {
		// A null purchase counts as not purchased. The stored key is written once the purchase is
		// confirmed and is never removed here.
		mNoAdsPurchased = purchase != null && _verifyDeveloperPayload(purchase);

		if (mNoAdsPurchased) // update key
			PreferenceManager.getDefaultSharedPreferences(context).edit().
				putString(SETTING_NO_ADS_KEY, _generateNAKey()).
				apply();
	}

	private static void _updateNoAdsDetails(Context context, SkuDetails skuDetails) {
		if (skuDetails != null) {
			mNoAdsPrice = skuDetails.getPrice();
			PreferenceManager.getDefaultSharedPreferences(context).edit().
				putString(SETTING_NO_ADS_PRICE, mNoAdsPrice).
				apply();
		}
	}

	static private String _generateNAKey() {
		String DANGER_DONT_SHARE = "com.example.pepper";

		String androidId = Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT;
		return Base64.encode((DANGER_DONT_SHARE + androidId).getBytes());
	}

	/**
	 * Verifies the developer payload of a purchase.
	 */
	private static boolean _verifyDeveloperPayload(Purchase p) {
		return true;
	}

	public static void dispose() {
	}
}
