/*
 * Walks the sign-up and sign-in screens as a user would: the agreement, the under-14 refusal, the
 * nickname rule, the phone check for a Korean locale and an SNS sign-in in a web view. Page
 * actions are simulated by handing their bridge URLs to the page's WebViewClient (bridge). Server
 * pages are posted directly (post) and the returned link is extracted (link). next waits for each
 * screen the app starts. Session values are read from the default preferences, the same store the
 * app writes.
 */
package com.quasarel.messengerpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.quasarel.messengerpal.signin.SigninFirst;
import com.quasarel.messengerpal.signin.SigninFirstAgree;
import com.quasarel.messengerpal.signin.SigninFirstPlus;
import com.quasarel.messengerpal.signin.SigninPhoneAuth;
import com.quasarel.messengerpal.signin.SigninWebView;
import com.quasarel.messengerpal.signin.SigninWrite;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Api;

@RunWith(AppTestRunner.class)
public class SignupTest {
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@After
	public void restoreLocale() {
		// One test changes the default locale, which would otherwise carry into later tests in the
		// same JVM.
		Locale.setDefault(Locale.US);
		if (MainTabActivity.curActivity != null) MainTabActivity.curActivity.closeConnection();
	}

	@Test
	public void agreeingLeadsThroughSignUpToTheTabs() throws Exception {
		Api server = Wait.server();
		SigninFirstPlus plus = start(agree("0"), SigninFirstPlus.class);
		Intent main = join(plus, "Mina");

		assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
		Map<String, String> user = server.user(prefs.getString("user_id", ""));
		assertEquals("Mina", user.get("sn_name"));
		assertEquals(user.get("token"), prefs.getString("token", ""));
		// The gender pick made by join, item 2, arrives on the server as "2".
		assertEquals("2", user.get("opt_gender"));
	}

	@Test
	public void leavingTheAgreementBeforeTheServerAnswersStillGoesOn() throws Exception {
		Wait.server();
		ActivityController<SigninFirstAgree> agree = Robolectric.buildActivity(SigninFirstAgree.class).setup();
		bridge(agree.get(), "quasarel://signin.first_agree_go?is_under_14=0");
		// The activity is destroyed before the server answers, yet the next screen is still
		// started.
		agree.pause().stop().destroy();
		assertEquals(SigninFirstPlus.class.getName(), next(agree.get()).getComponent().getClassName());
	}

	@Test
	public void underFourteenIsRefused() throws Exception {
		SigninFirstAgree agree = Robolectric.setupActivity(SigninFirstAgree.class);
		bridge(agree, "quasarel://signin.first_agree_go?is_under_14=1");
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(agree.getString(R.string.deny_under_14), shadowOf(refusal).getMessage());
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button's handling runs on the main looper, so the looper is drained before checking
		// that the screen finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(agree.isFinishing());
	}

	@Test
	public void anEmptyNicknameIsRefused() throws Exception {
		Wait.server();
		SigninFirstPlus plus = start(agree("0"), SigninFirstPlus.class);
		ListView rows = rows(plus);
		// No row has been touched, so the nickname is still empty when next is pressed.
		plus.findViewById(R.id.signin_option_btn_next).performClick();
		assertEquals(plus.getString(R.string.no_nickname), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("", prefs.getString("user_id", ""));
		assertEquals(5, rows.getCount());
	}

	@Test
	public void inKoreaThePhoneCheckComesBeforeSignUp() throws Exception {
		Api server = Wait.server();
		// With the Korean default locale, the agreement leads to SigninPhoneAuth instead of
		// SigninFirstPlus.
		Locale.setDefault(Locale.KOREA);
		SigninPhoneAuth phone = start(agree("0"), SigninPhoneAuth.class);
		String page = shadowOf((WebView) find(phone, SnView.class)).getLastLoadedUrl();
		// The phone page's form is posted as the page would post it, and the completion link in
		// the returned page becomes the bridge call.
		String done = link(post(page, "phone_code=82&phone_number=010-1234-5678"), "quasarel://phone.auth");
		bridge(phone, done);

		Intent next = next(phone);
		// The dashes of 010-1234-5678 are removed, leaving 01012345678, which the app passes on
		// and the server stores as ph_pn.
		assertEquals("01012345678", next.getStringExtra("phone_number"));
		join(Robolectric.buildActivity(SigninFirstPlus.class, next).setup().get(), "Jun");
		assertEquals("01012345678", server.user(prefs.getString("user_id", "")).get("ph_pn"));
	}

	@Test
	public void aSnsSignInStoresTheSessionAndGoesOnToTheProfile() throws Exception {
		Wait.server();
		SigninFirst first = Robolectric.setupActivity(SigninFirst.class);
		first.findViewById(R.id.signin_facebook).performClick();
		// The SNS button starts SigninWebView for a result. The request is kept both to build that
		// screen and to hand its result back.
		ShadowActivity.IntentForResult request = shadowOf(first).getNextStartedActivityForResult();
		SigninWebView web = Robolectric.buildActivity(SigninWebView.class, request.intent).setup().get();
		WebView view = web.findViewById(R.id.myWebView);
		String result = link(post(shadowOf(view).getLastLoadedUrl(), "go=1"), "quasarel://signin.result");
		// The result link goes to the WebViewClient as a navigation, which ends the web screen
		// with result code 101.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, result);

		assertEquals(101, shadowOf(web).getResultCode());
		// Hands the web screen's result back to the first screen, which then stores the session
		// and starts SigninWrite.
		shadowOf(first).receiveResult(request.intent, 101, request.intent);
		assertEquals(SigninWrite.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", prefs.getString("sn_type", ""));
		assertTrue(prefs.getString("token", "").length() > 0);
	}

	/** the agreement page's answer; returns what SigninFirstAgree starts after asking the server */
	private Intent agree(String under14) throws Exception {
		SigninFirstAgree agree = Robolectric.setupActivity(SigninFirstAgree.class);
		bridge(agree, "quasarel://signin.first_agree_go?is_under_14=" + under14);
		return next(agree);
	}

	/** the next screen the activity starts (its permission request aside) */
	static Intent next(Activity activity) throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		Wait.until(() -> {
			while (shadow.peekNextStartedActivity() != null && shadow.peekNextStartedActivity().getComponent() == null) shadow.getNextStartedActivity();
			return shadow.peekNextStartedActivity() != null;
		});
		return shadow.getNextStartedActivity();
	}

	private static <T extends Activity> T start(Intent intent, Class<T> expected) {
		// Fails early, naming both classes, if the intent leads elsewhere, and only then builds
		// the screen.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** types the nickname, picks female and the latest birth year, confirms; returns the screen started */
	private Intent join(SigninFirstPlus plus, String nickname) throws Exception {
		ListView rows = rows(plus);
		// Row 0 takes the nickname in a text dialog, row 1 picks item 2 as the gender, and row 2
		// picks item 1 as the birth year.
		shadowOf(rows).performItemClick(0);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText(nickname);
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(rows).performItemClick(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(rows).performItemClick(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The picks are applied on the main looper before next is pressed, and the confirmation
		// that follows is accepted.
		shadowOf(Looper.getMainLooper()).idle();
		plus.findViewById(R.id.signin_option_btn_next).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return next(plus);
	}

	private static ListView rows(SigninFirstPlus plus) throws Exception {
		ListView rows = plus.findViewById(R.id.signin_option_listview);
		// The list is filled after setup returns, so both the adapter and all five rows are
		// awaited.
		Wait.until(() -> rows.getAdapter() != null && rows.getCount() == 5);
		return rows;
	}

	/** a quasarel:// call of the screen's page */
	static void bridge(Activity screen, String url) {
		WebView view = find(screen, SnView.class);
		// Handing the URL to shouldOverrideUrlLoading stands for the page navigating to it, which
		// is how the pages call the app.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	static <T extends View> T find(Activity screen, Class<T> type) {
		// Searches depth first in pre-order from the decor view and returns the first view of the
		// given type.
		for (View view : MessagesTest.views(screen.getWindow().getDecorView())) if (type.isInstance(view)) return type.cast(view);
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** posts a form of a server page, as its WebView would */
	static String post(String url, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Writing a body makes HttpURLConnection send a POST. getInputStream throws on an error
		// status, which fails the test.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** the link of a page that starts with prefix */
	static String link(String html, String prefix) {
		// Only single-quoted href values match, and the prefix is matched literally. Unescaping
		// &amp; lets the parameters split correctly, so x?a=1&amp;b=2 becomes x?a=1&b=2.
		Matcher m = Pattern.compile("href='(" + Pattern.quote(prefix) + "[^']*)'").matcher(html);
		assertTrue(html, m.find());
		return m.group(1).replace("&amp;", "&");
	}
}
