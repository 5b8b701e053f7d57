/*
 * Makes the purchase call synchronously, so the listener runs on the calling thread before
 * launchPurchaseFlow returns.
 */
package com.quasarel.messengerpal.util;

import android.content.Context;

import com.android.vending.billing.InAppBillingService;

/**
 * In-app billing helper: hands a purchase to the billing service and reports its answer.
 */
public class IabHelper {
	/**
	 * The billing response code for success; IabResult.isSuccess compares against it.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, String sku);
	}

	private Context context;

	public IabHelper(Context context) {
		this.context = context;
	}

	public void launchPurchaseFlow(String sku, OnIabPurchaseFinishedListener listener) {
		int response = InAppBillingService.purchase(context.getPackageName(), sku);
		// Only response 0 counts as done, and the code is passed to the listener inside the
		// IabResult.
		listener.onIabPurchaseFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Purchase done" : "Purchase not done"), sku);
	}
}
