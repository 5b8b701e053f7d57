/*
 * Holds app-wide statics: the foreground flag set by the screens' lifecycle reports, and the font
 * size read once from preferences at start, with default "100".
 */
package com.quasarel.messengerpal;

import android.app.Application;
import android.preference.PreferenceManager;

/**
 * Keeps whether the app is in the foreground, and the message connection open only while it is.
 */
public class MainApplication extends Application {
	public static boolean isForeground = false;
	public static String font_size = "100";

	@Override
	public void onCreate() {
		super.onCreate();
		font_size = PreferenceManager.getDefaultSharedPreferences(this).getString("font_size", "100");
	}

	public void onForeground() {
		isForeground = true;
		// The flag changes even when the main tabs do not exist; only the connection call is
		// skipped.
		if (MainTabActivity.curActivity != null) MainTabActivity.curActivity.initConnection();
	}

	public void onBackground() {
		isForeground = false;
		if (MainTabActivity.curActivity != null) MainTabActivity.curActivity.closeConnection();
	}
}
