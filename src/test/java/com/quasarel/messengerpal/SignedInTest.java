/*
 * Before each test the first user's session is stored, MainTabActivity is set up and the test
 * waits for that user's message connection. Afterwards the connection is closed so none leaks into
 * the next test.
 */
package com.quasarel.messengerpal;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.Api;

/** Tests that start with two users on the replacement server and the app open at its tabs as the first. */
@RunWith(AppTestRunner.class)
public abstract class SignedInTest {
	protected Api server;
	protected Map<String, String> me, other;
	protected ActivityController<MainTabActivity> mainController;
	protected MainTabActivity main;

	@Before
	public void openTheTabs() throws Exception {
		server = Wait.server();
		me = server.signUp("Mina", "2", "1990");
		other = server.signUp("Jun", "1", "1988");
		Wait.signIn(me);
		mainController = Robolectric.buildActivity(MainTabActivity.class).setup();
		main = mainController.get();
		// Tests begin only once the message connection is registered on the server, so pushes sent
		// during a test reach the app.
		Wait.until(() -> server.connected(me.get("user_id")));
	}

	@After
	public void closeConnection() {
		if (MainTabActivity.curActivity != null) MainTabActivity.curActivity.closeConnection();
	}
}
