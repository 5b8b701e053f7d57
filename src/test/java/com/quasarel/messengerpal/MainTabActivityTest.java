/*
 * Exercises MainTabActivity against the replacement server. It covers registration and the message
 * connection at start, the badge counts on tab indicators, the reaction to a session the server
 * does not know, and page dialogs dismissed with back. Each test opens its own activity. The
 * @After closes the connection of the last one, held in the static curActivity, so it does not
 * carry into the next test.
 */
package com.quasarel.messengerpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.widget.TextView;

import com.quasarel.messengerpal.menu.MenuTalk;

import java.util.Calendar;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Api;

@RunWith(AppTestRunner.class)
public class MainTabActivityTest {
	@After
	public void closeConnection() {
		if (MainTabActivity.curActivity != null) MainTabActivity.curActivity.closeConnection();
	}

	@Test
	public void startRegistersTheDeviceAndAFriendRequestShowsOnTheBadge() throws Exception {
		Api server = Wait.server();
		Map<String, String> me = server.signUp("Mina", "2", "1990");
		Map<String, String> other = server.signUp("Jun", "1", "1988");
		Wait.signIn(me);
		MainTabActivity main = Robolectric.setupActivity(MainTabActivity.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);

		// Start-up work finishes in the background, so each result is polled: the device type
		// recorded on the server, the message connection, and birth_age stored as the current year
		// minus the birth year given at sign-up.
		Wait.until(() -> "11".equals(me.get("agent_type")));
		Wait.until(() -> server.connected(me.get("user_id")));
		Wait.until(() -> prefs.getString("birth_age", "").equals("" + (Calendar.getInstance().get(Calendar.YEAR) - 1990)));

		server.call(other, "/www/menu_friends/request.php", "target_id", me.get("user_id"));
		// The other user's friend request reaches the app over the connection, and only the
		// friends badge (menutab2) shows it, with the count 1.
		Wait.until(() -> badge(main.menutab2).getVisibility() == View.VISIBLE);
		assertEquals("1", badge(main.menutab2).getText().toString());
		assertEquals(View.GONE, badge(main.menutab3).getVisibility());

		// a page's count: 0 hides the badge, 2 shows "2"
		SignupTest.bridge(MenuTalk.curActivity, "quasarel://noti.friends?noti_friends=0");
		assertEquals(View.GONE, badge(main.menutab2).getVisibility());
		SignupTest.bridge(MenuTalk.curActivity, "quasarel://noti.talk?noti_talk=2");
		assertEquals("2", badge(main.menutab1).getText().toString());
	}

	@Test
	public void noSessionClearsTheSessionAndCloses() throws Exception {
		Wait.server();
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("user_id", "999999").putString("token", "stale").commit();
		MainTabActivity main = Robolectric.setupActivity(MainTabActivity.class);
		main.alert_noti();
		Wait.until(() -> "".equals(PreferenceManager.getDefaultSharedPreferences(main).getString("user_id", "")));

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's dismissal handling runs on the main looper, so the looper is drained before
		// the finishing state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aPageDialogClosedWithBackLetsThePageScriptGoOn() throws Exception {
		Api server = Wait.server();
		Wait.signIn(server.signUp("Mina", "2", "1990"));
		Robolectric.setupActivity(MainTabActivity.class);
		SnView page = SignupTest.find(MenuTalk.curActivity, SnView.class);
		// Null is passed to the JsResult constructors, so only each result's cancelled flag is
		// observed.
		JsResult confirm = new JsResult(null), alert = new JsResult(null);
		shadowOf(page).getWebChromeClient().onJsConfirm(page, "", "Delete this talk?", confirm);
		// Cancelling stands for closing the dialog with back. The JsResult must be cancelled too,
		// or the page script would stay blocked waiting for an answer.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(page).getWebChromeClient().onJsAlert(page, "", "Saved", alert);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(confirm).wasCancelled() && shadowOf(alert).wasCancelled());
	}

	/** the count badge of a tab indicator */
	static TextView badge(MainTabIcon icon) {
		// Depends on the indicator layout: its first child is a group whose second child is the
		// count text.
		return (TextView) ((ViewGroup) ((ViewGroup) icon.view).getChildAt(0)).getChildAt(1);
	}
}
