/*
 * Shows a local web page and waits for it to call goNext, which opens the phone check and closes
 * this screen.
 */
package com.quasarel.messengerpal.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnView;

/**
 * Shows the identity-check agreement; its page's agree button (signin.go_next) continues to the
 * phone check.
 */
public class SigninAuth extends Activity {
	/**
	 * Static so the page's callback can reach the live screen. It is null after onDestroy, so
	 * callers must check it.
	 */
	public static SigninAuth curActivity;
	private SnView mySnView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		curActivity = this;
		mySnView = new SnView(this);
		mySnView.do_loading = false;
		mySnView.loadWebView();
		mySnView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		setContentView(mySnView);
		mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_SIGNIN_AUTH);
	}

	public void goNext() {
		Intent intent = new Intent(this, SigninPhoneAuth.class);
		// Reuses a SigninPhoneAuth already on the stack and clears the screens above it, instead
		// of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		mySnView.destroy();
		curActivity = null;
		super.onDestroy();
	}
}
