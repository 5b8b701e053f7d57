/*
 * Stand-in for the Google Mobile Ads SDK, which can't be had here: callbacks of an ad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
