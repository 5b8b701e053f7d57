/*
 * Checks the settings tab through the rows' own click handling: picker rows, the age range check,
 * a switch sent to the server, a purchase through the billing service, leaving the service, and
 * the texts opened from about and privacy. Rows are found by their MenuSettingValue key, not by
 * position. Each tap drains the main looper so dialogs and stored values are in place before the
 * next step.
 */
package com.quasarel.messengerpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.quasarel.messengerpal.menu.MenuSetting;
import com.quasarel.messengerpal.menu.MenuSettingAbout;
import com.quasarel.messengerpal.menu.MenuSettingPurchase;
import com.quasarel.messengerpal.menu.MenuSettingValue;
import com.quasarel.messengerpal.menu.MenuTalk;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;


public class SettingsTest extends SignedInTest {
	private ListView rows;
	private SharedPreferences prefs;

	@Before
	public void openTheSettingsTab() throws Exception {
		main.getTabWidget().getChildTabViewAt(5).performClick();
		MenuSetting setting = (MenuSetting) main.getLocalActivityManager().getCurrentActivity();
		rows = setting.findViewById(R.id.setting_listview);
		prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// Waits until the screen has stored quasarel_apps, so no test starts before that
		// background result lands.
		Wait.until(() -> prefs.getString("quasarel_apps", "").contains("MessengerPal"));
	}

	@After
	public void answerUnpaidAgain() {
		// The billing answer is static state of InAppBillingService, so a test that switches it to
		// paid would otherwise leave it on for the next test.
		InAppBillingService.answerPaid(false);
	}


	@Test
	public void aPickerRowStoresThePickAndMarksTheTalkTab() throws Exception {
		tap("search_gender");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		assertEquals("2", prefs.getString("search_gender", ""));
		assertEquals(main.getString(R.string.case_gender_female), prefs.getString("search_gender_name", ""));
		assertEquals(main.getString(R.string.case_gender_female), row("search_gender").title2);
		assertTrue(MenuTalk.curActivity.mustRefresh);
	}

	@Test
	public void anAgeRangeWithTheMinimumAboveTheMaximumIsRefused() throws Exception {
		tap("search_age_max");
		// Item 4 of the maximum picker stores "21". Item 9 of the minimum picker then lies above
		// that value, so the pick is refused and the minimum keeps "0".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		idle();
		assertEquals("21", prefs.getString("search_age_max", ""));
		tap("search_age_min");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
		idle();
		assertEquals(main.getString(R.string.setting_error_age_range), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("0", prefs.getString("search_age_min", ""));
	}

	@Test
	public void aSwitchIsStoredAndSentToTheServer() throws Exception {
		// One tap flips the switch. The "0" reaches the server asynchronously, so the server's
		// copy of the user is polled.
		tap("allow_friends");
		assertEquals("0", prefs.getString("allow_friends", ""));
		Wait.until(() -> "0".equals(me.get("allow_friends")));
	}

	@Test
	public void aPurchaseIsAnsweredUnpaidUnlessTheBillingServiceSaysPaid() throws Exception {
		tap("paid_item");
		// The row starts the purchase screen through the tab host, so the intent comes from main's
		// shadow. The referer extra is added here before the screen is built.
		Intent purchase = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(MenuSettingPurchase.class.getName(), purchase.getComponent().getClassName());
		MenuSettingPurchase screen = Robolectric.buildActivity(MenuSettingPurchase.class, purchase.putExtra("referer", "user_purchase")).setup().get();
		ListView items = SignupTest.find(screen, ListView.class);
		// While the billing service answers unpaid, item 1 changes nothing locally or on the
		// server.
		shadowOf(items).performItemClick(1);
		assertEquals("0", prefs.getString("paid_view_photos", "0"));
		assertNull(me.get("paid_view_photos"));

		InAppBillingService.answerPaid(true);
		// After answerPaid(true) the same click succeeds, so the difference comes only from the
		// billing answer.
		shadowOf(items).performItemClick(1);
		assertEquals("1", prefs.getString("paid_view_photos", "0"));
		assertEquals("user_refresh", shadowOf(screen).getResultIntent().getStringExtra("result"));
		Wait.until(() -> "1".equals(me.get("paid_view_photos")));
	}

	@Test
	public void leavingAsksTwiceThenDeletesTheAccountAndCloses() throws Exception {
		tap("member_out");
		// The first OK only leads to a second confirmation. Only the second deletes the account,
		// which happens in the background, hence the waits.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(main.getString(R.string.setting_member_out_confirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until(() -> server.user(me.get("user_id")) == null && "".equals(prefs.getString("user_id", "")));
		Wait.until(() -> main.getString(R.string.setting_member_out_complete).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	/**
	 * The ko qualifier makes the screens pick the Korean texts, which are compared with the asset
	 * files shipped in the source tree.
	 */
	@Test
	@Config(qualifiers = "ko")
	public void aboutsTermsAndThePrivacyNoticeOpenTheShippedTexts() throws Exception {
		tap("about");
		MenuSettingAbout about = Robolectric.buildActivity(MenuSettingAbout.class, shadowOf((Activity) main).getNextStartedActivity()).setup().get();
		((ListView) about.findViewById(R.id.setting_about_listview)).performItemClick(null, 0, 0);
		assertEquals(Files.readString(Path.of("src/main/assets/agree_terms_ko.txt")), fetch(shadowOf(about).getNextStartedActivity().getDataString()));
		tap("privacy_notice");
		assertEquals(Files.readString(Path.of("src/main/assets/agree_privacy_ko.txt")), fetch(shadowOf((Activity) main).getNextStartedActivity().getDataString()));
		// A terms address for a language without a shipped text answers 404.
		assertEquals(404, ((HttpURLConnection) new URL("https://www.chatservice.example/index.php/terms-fr").openConnection()).getResponseCode());
	}

	private static String fetch(String url) throws Exception {
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private MenuSettingValue row(String key) {
		// Linear search by key. A missing key fails the test instead of returning null.
		for (int i = 0; i < rows.getCount(); i++) if (key.equals(((MenuSettingValue) rows.getItemAtPosition(i)).key)) return (MenuSettingValue) rows.getItemAtPosition(i);
		throw new AssertionError("no row " + key);
	}

	/** taps a row as a user would */
	private void tap(String key) {
		for (int i = 0; i < rows.getCount(); i++) {
			if (key.equals(((MenuSettingValue) rows.getItemAtPosition(i)).key)) {
				// Passes a freshly built row view and uses the position as the id, so a listener
				// that reads the clicked view finds one.
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
