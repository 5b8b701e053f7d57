/*
 * Reports app foreground and background from this tab host's lifecycle, and moves the shared ad
 * banner into this screen. The state lives in CheckBackground and MainApplication.isForeground
 * statics, which all reporting screens share. Resume marks a screen live, pause records its time,
 * and stop catches a background that pause missed.
 */
package com.quasarel.messengerpal;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The TabActivity twin of CommonActivity: it reports app foreground and background through the
 * CheckBackground statics, since the tab children run with active_check false, and places the
 * ad banner.
 */
public class CommonTabActivity extends TabActivity {

	protected boolean active_check = true;
	protected boolean is_first_resume = true;
	protected LinearLayout ad_main_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (active_check) CheckBackground.lastActivityState = 1;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (active_check) {
			long curTime = System.currentTimeMillis();
			CheckBackground.lastActivityState = 1;
			// Foreground is reported again unless the app is still foreground and the last pause
			// was under 1000 ms ago. For example, a pause at 5000 and a resume at 5800 report
			// nothing.
			if (!MainApplication.isForeground || curTime - CheckBackground.lastPauseTime >= 1000) {
				((MainApplication) getApplicationContext()).onForeground();
			}
			CheckBackground.lastResumeTime = curTime;
		}
		addAds();
	}

	@Override
	protected void onPause() {
		if (active_check) {
			CheckBackground.lastActivityState = 0;
			CheckBackground.lastPauseTime = System.currentTimeMillis();
			// willBackground is still true only when no startActivity came since the last pause,
			// which means the user left the app. It is set back to true afterwards for the next
			// pause.
			if (CheckBackground.willBackground && MainApplication.isForeground) onBackground();
			CheckBackground.willBackground = true;
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Reports background when no screen resumed since the pause, or when the last resume is
		// more than 3000 ms old.
		if (active_check && MainApplication.isForeground && (CheckBackground.lastActivityState == 0
				|| System.currentTimeMillis() - CheckBackground.lastResumeTime > 3000)) {
			onBackground();
		}
		super.onStop();
	}

	protected void onBackground() {
		((MainApplication) getApplicationContext()).onBackground();
	}

	@Override
	public void startActivity(Intent intent) {
		CheckBackground.willBackground = false;
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		CheckBackground.willBackground = false;
		super.startActivityForResult(intent, requestCode);
	}

	protected void addAds() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (ad_main_layout == null || MainTabActivity.curActivity == null || MainTabActivity.curActivity.adView == null
				|| "1".equalsIgnoreCase(prefs.getString("paid_no_ad", "0")) || SnConfig.AGENT_TYPE.equalsIgnoreCase("12")) return;
		LinearLayout ad_layout = MainTabActivity.curActivity.adView.main_layout;
		ViewGroup adParentView = (ViewGroup) ad_layout.getParent();
		// There is one banner for all screens, so it leaves its old parent first. addView rejects
		// a view that already has a parent.
		if (adParentView != null) adParentView.removeView(ad_layout);
		// Converts AD_BOARD dp to pixels, rounded to nearest: with 5 dp at density 1.5, 7.5 + 0.5
		// gives 8.
		int padding = (int) (SnConfig.AD_BOARD * getResources().getDisplayMetrics().density + 0.5f);
		ad_layout.setPadding(0, padding, 0, padding);
		ad_main_layout.addView(ad_layout);
	}
}
