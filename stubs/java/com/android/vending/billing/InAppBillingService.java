/*
 * Stand-in for the Google Play billing service, which can't be had here. It answers every
 * purchase as not paid (response 1, user canceled); only a test's own call to answerPaid makes
 * it answer paid (response 0).
 */
package com.android.vending.billing;

public class InAppBillingService {
	private static boolean paid = false;

	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	public static int purchase(String packageName, String sku) {
		return paid ? 0 : 1;
	}
}
