// Stand-in for the in-app billing helper (com.solvelin.payment.util.IabHelper, on Google Play billing).
// No store is reached and nothing can be paid: setup and inventory queries succeed with nothing
// owned, and a purchase flow shows a plain notice whose closing ends the flow unpaid. A purchase is
// recorded only when the flow's result is handed to handleActivityResult with RESULT_OK and the
// product's INAPP_PURCHASE_DATA, which nothing in the app does: only a test's own call.
package com.solvelin.payment.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int IABHELPER_USER_CANCELLED = -1005;
	private static final String TAG = "IabHelper";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	private boolean setupDone;
	private final Map<String, Purchase> owned = new HashMap<String, Purchase>();

	// the purchase flow waiting for its result
	private int flowRequestCode;
	private String flowSku;
	private OnIabPurchaseFinishedListener flowListener;
	private AlertDialog flowNotice;

	/**
	 * Both arguments are ignored in this stub; the billing helper it imitates keeps the context to
	 * bind the billing service and the key to verify purchase signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
		handler.post(new Runnable() {
			@Override
			public void run() {
				setupDone = true;
				_log("setup done");
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/**
	 * querySkuDetails and moreSkus are ignored here, so no store listings are fetched as the
	 * imitated helper would.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		_checkSetupDone("queryInventory");
		handler.post(new Runnable() {
			@Override
			public void run() {
				Inventory inventory = new Inventory();
				for (Purchase purchase : owned.values())
					inventory.addPurchase(purchase);
				_log("inventory: owned " + owned.keySet());
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		_checkSetupDone("launchPurchaseFlow");
		_log("purchase flow for " + sku);
		flowRequestCode = requestCode;
		flowSku = sku;
		flowListener = listener;
		flowNotice = new AlertDialog.Builder(activity)
			.setMessage("In-app purchases are not available in this build. Nothing has been charged.")
			.setPositiveButton(android.R.string.ok, null)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					_endFlow(null);
				}
			})
			.show();
	}

	/**
	 * @return whether the result belonged to the pending purchase flow
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (flowListener == null || requestCode != flowRequestCode) return false;

		Purchase purchase = null;
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		// No signature is checked in this stub; the imitated helper also verifies
		// INAPP_DATA_SIGNATURE against the public key, while here a matching productId is enough.
		if (resultCode == Activity.RESULT_OK && purchaseData != null) {
			try {
				if (flowSku.equals(new JSONObject(purchaseData).getString("productId")))
					purchase = new Purchase(flowSku);
			} catch (JSONException e) {
				_log("bad purchase data: " + e.getMessage());
			}
		}
		_endFlow(purchase);
		return true;
	}

	private void _endFlow(Purchase purchase) {
		OnIabPurchaseFinishedListener listener = flowListener;
		if (listener == null) return;
		flowListener = null;
		if (flowNotice != null && flowNotice.isShowing()) flowNotice.dismiss();
		flowNotice = null;

		if (purchase == null) {
			_log("purchase flow ended unpaid");
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			owned.put(purchase.sku, purchase);
			_log("purchased " + purchase.sku);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
	}

	private void _checkSetupDone(String operation) {
		if (!setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	private void _log(String msg) {
		if (debugLogging) Log.d(TAG, msg);
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}
