/*
 * Appends the code to the message, so a failure with code 7 reads "Purchase not done (response:
 * 7)". Only 0 succeeds.
 */
package com.quasarel.messengerpal.util;

/**
 * The outcome of an in-app billing call: the billing service's response code and a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
}
