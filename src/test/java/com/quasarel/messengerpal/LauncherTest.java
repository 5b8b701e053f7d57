/*
 * Checks how Launcher routes at start. With no stored session it goes to the agreement screen of
 * sign-up. With a stored user_id and token it opens MainTabActivity on its talk tab.
 */
package com.quasarel.messengerpal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import com.quasarel.messengerpal.menu.MenuTalk;
import com.quasarel.messengerpal.signin.SigninFirstAgree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class LauncherTest {
	@Test
	public void withoutSessionStartsSignUp() {
		Launcher launcher = Robolectric.setupActivity(Launcher.class);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(SigninFirstAgree.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withSessionOpensTheTalkTab() {
		// A stored user_id and token are all Launcher reads here, and no server is started for
		// this test.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("user_id", "7").putString("token", "t7").commit();
		Launcher launcher = Robolectric.setupActivity(Launcher.class);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());

		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
		TabHost tabs = main.getTabHost();
		assertEquals(6, tabs.getTabWidget().getTabCount());
		assertEquals("tab_talk", tabs.getCurrentTabTag());
		// MenuTalk's instance being the tab host's current child shows that the real TabHost
		// started the tab's activity.
		assertEquals(main.getLocalActivityManager().getCurrentActivity(), MenuTalk.curActivity);
	}
}
