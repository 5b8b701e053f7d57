/*
 * Robolectric tests of the ad flow against a stub server. They cover leaving the main tabs with
 * and without a loaded interstitial, banner placement for paying users, and a rewarded video that
 * unlocks profile photos. Each test signs up a fresh user first and closes the main tabs'
 * connection afterwards, so tests never share an open connection.
 */
package com.quasarel.messengerpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.quasarel.messengerpal.menu.MenuProfileUser;

import java.time.Duration;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Api;

@RunWith(AppTestRunner.class)
public class AdsTest {
	private Api server;
	private Map<String, String> me;
	/**
	 * Default preferences of the test application, the same store the app reads.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void signIn() throws Exception {
		server = Wait.server();
		me = server.signUp("Mina", "2", "1990");
		Wait.signIn(me);
	}

	@After
	public void closeConnection() {
		if (MainTabActivity.curActivity != null) MainTabActivity.curActivity.closeConnection();
	}

	@Test
	public void withAnInterstitialLoadedTheFirstBackShowsItAndTheSecondCloses() {
		MainTabActivity main = Robolectric.setupActivity(MainTabActivity.class);
		assertTrue(main.adView.isLoadedInterstitial());
		main.onBackPressed();
		// Runs posted main-thread work up to 300 ms ahead before looking up the interstitial's
		// dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		// In these tests the interstitial appears as a dialog titled "Ad".
		assertEquals("Ad", shadowOf(ad).getTitle().toString());
		assertFalse(main.isFinishing());
		ad.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		main.onBackPressed();
		// With the ad already shown, the second back press closes the tabs.
		assertTrue(main.isFinishing());
	}

	@Test
	public void withoutAnInterstitialBackAsksBeforeClosing() {
		// A fresh last_ad_time leaves the tabs without a loaded interstitial, as the next
		// assertion checks.
		prefs.edit().putLong("last_ad_time", System.currentTimeMillis()).commit();
		MainTabActivity main = Robolectric.setupActivity(MainTabActivity.class);
		assertFalse(main.adView.isLoadedInterstitial());
		main.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.btn_exit_desc), shadowOf(ask).getMessage());
		// Confirming the exit dialog finishes the tabs once posted work runs.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void noBannerIsPlacedForThoseWhoPaidForNoAds() {
		MainTabActivity main = Robolectric.setupActivity(MainTabActivity.class);
		// A user who has not paid gets the banner under the tab layout.
		assertEquals(main.findViewById(R.id.tablayout), main.adView.main_layout.getParent());
		// Closes the first instance's connection before a second main tabs screen is built.
		main.closeConnection();

		prefs.edit().putString("paid_no_ad", "1").commit();
		main = Robolectric.setupActivity(MainTabActivity.class);
		// After the no-ads purchase, the banner is never attached and no interstitial is loaded.
		assertNull(main.adView.main_layout.getParent());
		assertFalse(main.adView.isLoadedInterstitial());
	}

	@Test
	public void aWatchedVideoLetsTheProfileShowPhotosAlsoAfterAFailedLoad() throws Exception {
		Map<String, String> other = server.signUp("Jun", "1", "1988");
		Robolectric.setupActivity(MainTabActivity.class);
		ActivityController<MenuProfileUser> controller = Robolectric.buildActivity(MenuProfileUser.class,
				new Intent().putExtra("user_id", other.get("user_id"))).setup();
		MenuProfileUser profile = controller.get();
		// Queues a load error for the next video load, so the first tap fails and the second
		// succeeds.
		RewardedVideoAd.nextLoadError = 3;
		for (int tap = 0; tap < 2; tap++) {
			// Simulates the page asking to reveal hidden photos, then presses the neutral button
			// of the dialog that opens.
			SignupTest.bridge(profile, "quasarel://profile.update?type=photo_hide&id=photos&value=&title=&country_code=");
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// view_photos_time is set only on the second tap.
			assertEquals(tap == 1, prefs.getLong("view_photos_time", 0) > 0);
		}

		// The unlock time lies in the future, so photos stay visible for a while.
		assertTrue(prefs.getLong("view_photos_time", 0) > System.currentTimeMillis());
		SnView page = SignupTest.find(profile, SnView.class);
		String paid = "";
		// The profile page is sent paid_view_photos=1 in its query.
		for (NameValuePair pair : page.query) if (pair.getName().equals("paid_view_photos")) paid = pair.getValue();
		assertEquals("1", paid);
		// Pausing and resuming the profile shows the reward message.
		controller.pause().resume();
		assertEquals(profile.getString(R.string.video_rewared), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
