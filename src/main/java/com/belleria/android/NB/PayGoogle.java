/*
 * Wraps the billing helper for OceanActivity. One shared instance holds the helper, the current
 * product id and the last known purchase. initGooglePay must come first: it creates the helper
 * once and starts setup. After that, QueryProducts sets the product id and checks ownership,
 * buyProduct launches the purchase flow for that id, and consumeProduct consumes the recorded
 * purchase. Each asynchronous result arrives in an inner listener, which updates the shared state
 * and calls the matching GooglePay* method on the stored activity.
 */
package com.belleria.android.NB;

import android.content.Intent;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

public class PayGoogle {
	private static final String BASE64ENCODEDPUBLICKEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/**
	 * Request code for the purchase flow. The helper matches it when handleActivityResult passes
	 * the activity result on.
	 */
	private static final int RC_REQUEST = 10001;

	/**
	 * Created on the first getInstance call. Every method reaches the shared state through it.
	 */
	private static PayGoogle instance;
	
	private OceanActivity mActivity = null;

	/**
	 * Null until initGooglePay, and set back to null when setup fails. The calls below do nothing
	 * while it is null.
	 */
	private IabHelper mHelper = null;

	private GoogleOnIabPurchaseFinishedListener onIabPurchaseFinishedListener = null;
	private GoogleOnIabSetupFinishedListener onIabSetupFinishedListener = null;
	private GoogleOnConsumeFinishedListener onConsumeFinishedListener = null;
	private GoogleQueryInventoryFinishedListener queryInventoryFinishedListener = null;
	
	/**
	 * initGooglePay clears this, so it stays null until QueryProducts sets it.
	 */
	private String mProductId = "cn.belleria.android.nb.en.test.diamond0";
	/**
	 * The purchase that consumeProduct will consume. It is set by a matching purchase or by a
	 * query that finds the product owned.
	 */
	private Purchase mPurchase = null;

	public static PayGoogle getInstance() {
		if (instance == null) {
			instance = new PayGoogle();
		}
		return instance;
	}

	public PayGoogle() {
	}

	/**
	 * Clears the state and creates the four listeners on first use. Then it either builds the
	 * helper and starts its asynchronous setup, or, when a helper already exists, reports a new OK
	 * result at once.
	 */
	public void initGooglePay(OceanActivity activity, int enableLog){
		PayGoogle.getInstance().mActivity = activity;
		PayGoogle.getInstance().Clear();
		if (PayGoogle.getInstance().onIabPurchaseFinishedListener == null) {
			PayGoogle.getInstance().onIabPurchaseFinishedListener = new GoogleOnIabPurchaseFinishedListener();
		}
		if (PayGoogle.getInstance().onIabSetupFinishedListener == null) {
			PayGoogle.getInstance().onIabSetupFinishedListener = new GoogleOnIabSetupFinishedListener();
		}
		if (PayGoogle.getInstance().onConsumeFinishedListener == null) {
			PayGoogle.getInstance().onConsumeFinishedListener = new GoogleOnConsumeFinishedListener();
		}
		if (PayGoogle.getInstance().queryInventoryFinishedListener == null) {
			PayGoogle.getInstance().queryInventoryFinishedListener = new GoogleQueryInventoryFinishedListener();
		}
		if (PayGoogle.getInstance().mHelper == null) {
			PayGoogle.getInstance().mHelper=new IabHelper(PayGoogle.getInstance().mActivity, BASE64ENCODEDPUBLICKEY);
			if (enableLog == 1) {
				PayGoogle.getInstance().mHelper.enableDebugLogging(true);
			}else{
				PayGoogle.getInstance().mHelper.enableDebugLogging(false);
			}
			// The listener passed here reports back through GooglePaySetupFinished.
			PayGoogle.getInstance().mHelper.startSetup(onIabSetupFinishedListener);
		}else {
			//mHelper != null
			PayGoogle.getInstance().mActivity.GooglePaySetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "start setup succesS!"));
		}
	}
	
	public String getProductId(){
		return PayGoogle.getInstance().mProductId;
	}
	
	/**
	 * Later results use the product id set here. With a null helper, nothing is sent back.
	 */
	public void QueryProducts(String productId) {
		if (PayGoogle.getInstance().mHelper != null) {
			PayGoogle.getInstance().Clear();
			PayGoogle.getInstance().mProductId = productId;
			PayGoogle.getInstance().mHelper.queryInventoryAsync(queryInventoryFinishedListener); //为异步调用；
		}
	}
	
	public void buyProduct() {
		if (PayGoogle.getInstance().mHelper != null) {
			PayGoogle.getInstance().mHelper.launchPurchaseFlow(PayGoogle.getInstance().mActivity, PayGoogle.getInstance().mProductId, RC_REQUEST,onIabPurchaseFinishedListener);
		}
	}
	
	/**
	 * Without a recorded purchase, nothing is consumed and no result is sent.
	 */
	public void consumeProduct() {
		if (PayGoogle.getInstance().mHelper != null ) {
			if (PayGoogle.getInstance().mPurchase != null) {
				PayGoogle.getInstance().mHelper.consumeAsync(PayGoogle.getInstance().mPurchase, onConsumeFinishedListener);
			}
		}
		
	}

	class GoogleOnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase){
			if (result.isFailure()){
				PayGoogle.getInstance().mActivity.GooglePayPurchaseFinished(result,purchase );
				return;
			} 		
			else{
				// A purchase for a different SKU is reported but not kept.
				if (purchase.getSku().equals(PayGoogle.getInstance().mProductId)){
						PayGoogle.getInstance().mPurchase = purchase;
				}
				PayGoogle.getInstance()
						.mActivity
						.GooglePayPurchaseFinished(result,purchase);
			}
	            
	    }
	}	
	
	class GoogleOnIabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener{
		public void onIabSetupFinished(IabResult result){		
			if(!result.isSuccess()){
				//if mHelper == null,then regard as google play  is not available
				 PayGoogle.getInstance().mHelper = null;
				 PayGoogle.getInstance().mActivity.GooglePaySetupFinished(result);
			} 
			else {
				 PayGoogle.getInstance().mActivity.GooglePaySetupFinished(result);
			}
					
		}
	}
	
	class GoogleOnConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener{
		public void onConsumeFinished(Purchase purchase, IabResult result){		
			
			PayGoogle.getInstance().mActivity.GooglePayConsumeFinished(result, purchase);
			// Clearing after the report means another query or purchase must set the product and
			// purchase before the next consume.
			PayGoogle.getInstance().Clear();
			
		}
	}
	
	class GoogleQueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory){		
			
			if (result.isFailure()) {
				 PayGoogle.getInstance().mActivity.GooglePayQueryInventoryFinished(result, inventory);
				return;
			} else {
				// A successful query always replaces mPurchase, so an earlier purchase is dropped
				// when the product is no longer owned.
				if (inventory.hasPurchase(PayGoogle.getInstance().mProductId)){
					PayGoogle.getInstance().mPurchase = inventory.getPurchase(PayGoogle.getInstance().mProductId);
				}
				else {
					PayGoogle.getInstance().mPurchase = null;
				}
				PayGoogle.getInstance().mActivity.GooglePayQueryInventoryFinished(result, inventory);
			}
					
		}
	}
	
	/**
	 * Resets the purchase and the product id together.
	 */
	void Clear(){	
		mPurchase = null;
		mProductId = null;
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (PayGoogle.getInstance().mHelper != null){
			PayGoogle.getInstance().mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		
	}	
	
	void logWarn(String msg) {
		Log.w("PayGoogle", "In-app billing warning: " + msg);
	}
}
