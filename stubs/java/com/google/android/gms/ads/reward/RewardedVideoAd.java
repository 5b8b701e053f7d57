/*
 * Stand-in for the Google Mobile Ads SDK, which can't be had here: a rewarded video that loads
 * at once and, when shown, plays through and grants its reward. A test may have the next load
 * fail, as a load with no fill does.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
	private RewardedVideoAdListener listener;
	private boolean loaded = false;
	public static Integer nextLoadError;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	public void loadAd(String adUnitId, AdRequest request) {
		if (nextLoadError != null) {
			int error = nextLoadError;
			nextLoadError = null;
			listener.onRewardedVideoAdFailedToLoad(error);
			return;
		}
		loaded = true;
		listener.onRewardedVideoAdLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
		listener.onRewardedVideoAdOpened();
		listener.onRewardedVideoStarted();
		listener.onRewardedVideoCompleted();
		listener.onRewarded(new RewardItem() { });
		listener.onRewardedVideoAdClosed();
	}
}
