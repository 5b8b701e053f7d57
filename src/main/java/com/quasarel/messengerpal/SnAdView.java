/*
 * Wraps the banner and interstitial of the Google mobile ads library. The two-argument constructor
 * also builds the banner and starts loading it. The one-argument constructor leaves banner null,
 * which is why the pause, resume and destroy calls check for it. The interstitial is ready only
 * after loadInterstitial is called and its load completes.
 */
package com.quasarel.messengerpal;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The app's ads: a banner in main_layout, which screens move into their ad_main_layout, and an
 * interstitial that is loaded again after each showing.
 */
public class SnAdView {
	public LinearLayout main_layout;
	private Activity activity;
	private AdView banner;
	private InterstitialAd interstitial;

	public SnAdView(Activity activity, LinearLayout layout) {
		this(activity);
		banner = new AdView(activity);
		banner.setAdUnitId(SnConfig.ADMOB_ID_1);
		main_layout = new LinearLayout(activity);
		main_layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		banner.loadAd(new AdRequest.Builder().build());
	}

	public SnAdView(Activity activity) {
		this.activity = activity;
		interstitial = new InterstitialAd(activity);
		interstitial.setAdUnitId(SnConfig.ADMOB_ID_2);
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// Reloading on close keeps an interstitial ready for the next showing.
				loadInterstitial();
			}
		});
	}

	public void loadInterstitial() {
		// Each call starts a fresh request; isLoadedInterstitial stays false until one completes.
		interstitial.loadAd(new AdRequest.Builder().build());
	}

	public boolean isLoadedInterstitial() {
		return interstitial.isLoaded();
	}

	/** Shows a loaded interstitial where the server's interstitial_ad setting allows it. */
	public void showInterstitial() {
		// A stored value wins over the SnConfig default; anything other than "1" shows nothing.
		String interstitial_ad = PreferenceManager.getDefaultSharedPreferences(activity).getString("interstitial_ad", SnConfig.INTERSTITIAL_AD);
		if ("1".equalsIgnoreCase(interstitial_ad)) displayInterstitial();
	}

	/** Shows a loaded interstitial whatever the setting, as leaving the app does. */
	public void displayInterstitial() {
		// Does nothing when no interstitial has loaded yet.
		if (interstitial.isLoaded()) interstitial.show();
	}

	public void adPause() {
		if (banner != null) banner.pause();
	}

	public void adResume() {
		if (banner != null) banner.resume();
	}

	public void adDestroy() {
		if (banner != null) banner.destroy();
	}
}
