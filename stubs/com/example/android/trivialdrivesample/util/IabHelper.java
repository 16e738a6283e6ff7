// Stand-in for Google Play billing: no store app answers here, so nothing is paid
// unless the purchase screen's result (a test's own call) hands back a purchase.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private final Map<String, Purchase> mOwned = new HashMap<String, Purchase>();
	private boolean mDebugLog;
	private int mRequestCode = -1;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The key is ignored here, so no purchase signature is checked, unlike the sample's helper,
	 * which verifies each purchase against it.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Setup answers at once with success and binds to no store billing service, whereas the
	 * sample's helper reports only after connecting to that service.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("setup");
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
				"Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		logDebug("query inventory: " + mOwned.keySet());
		listener.onQueryInventoryFinished(new IabResult(
				BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
				new Inventory(mOwned));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		logDebug("purchase screen for " + sku);
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("ITEM_ID", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		if (resultCode == Activity.RESULT_OK && json != null) {
			try {
				Purchase purchase = new Purchase(json);
				mOwned.put(purchase.getSku(), purchase);
				listener.onIabPurchaseFinished(new IabResult(
						BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
				return true;
			} catch (JSONException e) {
				logDebug("bad purchase data: " + json);
			}
		}
		listener.onIabPurchaseFinished(new IabResult(
				BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		if (mOwned.remove(purchase.getSku()) != null) {
			listener.onConsumeFinished(purchase, new IabResult(
					BILLING_RESPONSE_RESULT_OK, "Successful consume of sku "
							+ purchase.getSku()));
		} else {
			listener.onConsumeFinished(purchase, new IabResult(
					BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: "
							+ purchase.getSku()));
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d("IabHelper", msg);
		}
	}
}
