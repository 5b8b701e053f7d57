package com.quasarel.messengerpal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.Api;
import stubserver.StubServer;

/** Test helpers: the replacement server, a stored session, and waiting for the app's network replies. */
class Wait {
	static Api server() throws Exception {
		return StubServer.start();
	}

	static void signIn(Map<String, String> user) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("user_id", user.get("user_id")).putString("token", user.get("token")).commit();
	}

	/** runs the main looper until the condition holds, for up to ten seconds */
	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
