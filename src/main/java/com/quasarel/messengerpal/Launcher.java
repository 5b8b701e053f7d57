/*
 * Picks the first screen from stored credentials and finishes at once, so back never returns here.
 */
package com.quasarel.messengerpal;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.quasarel.messengerpal.signin.SigninFirstAgree;

/**
 * The launcher: a stored session opens the main tabs, otherwise sign-up starts.
 */
public class Launcher extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Both user_id and token must be non-empty; if either is missing, the user goes to
		// sign-up.
		boolean signed_in = !"".equals(pref.getString("user_id", "")) && !"".equals(pref.getString("token", ""));
		startActivity(new Intent(this, signed_in ? MainTabActivity.class : SigninFirstAgree.class));
		finish();
	}
}
