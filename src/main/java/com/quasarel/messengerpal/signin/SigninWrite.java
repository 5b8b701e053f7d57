/*
 * Shows a sign-in step with the stored user thumbnail, the stored name and a board label picked by
 * the stored "sn_type", then waits for the next button. If the allow checkbox is ticked, the
 * button sends the stored session and sn_type as a "get" request to the sign-in message URL and
 * shows a loading dialog. The write_complete handler later closes that dialog and calls move_next.
 * If the box is unticked, move_next runs at once, so both paths end by starting SigninOptionPlus.
 */
package com.quasarel.messengerpal.signin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasarel.messengerpal.ImageLoader;
import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnHttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SigninWrite extends Activity {

	/**
	 * Set to this instance in each onCreate; being static, it holds the most recently created one.
	 */
	public static Activity curActivity;
	ProgressDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin_write);

		// 현재 액티비티 지정
		curActivity = this;

		dialog = new ProgressDialog(this);

		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		ImageView user_thumb = (ImageView) findViewById(R.id.signin_user_thumb);
		ImageLoader thumbLoader = new ImageLoader(this);
		String thumb = preferences.getString("user_thumb", "");
		user_thumb.setTag(thumb);
		thumbLoader.DisplayImage(thumb, user_thumb);

		String sn_name = preferences.getString("sn_name", "");
		TextView user_name = (TextView) findViewById(R.id.signin_write_user_name);
		user_name.setText(sn_name);

		// view sns type string
		String sn_type = preferences.getString("sn_type", "");
		TextView sns_write = (TextView) findViewById(R.id.sns_write);
		String new_sns_write = "";
		String sns_board_tmp = "";
		// Any other sn_type, including the empty default, leaves the label empty, so the format
		// string is filled with "".
		if (sn_type.equals("1"))
			sns_board_tmp = getString(R.string.sns_board_wall);
		else if (sn_type.equals("2"))
			sns_board_tmp = getString(R.string.sns_board_timeline);
		else if (sn_type.equals("3"))
			sns_board_tmp = getString(R.string.sns_board_myme2);
		new_sns_write = String.format(getString(R.string.sns_write),
				sns_board_tmp);
		sns_write.setText(new_sns_write);

		Button signin_write_btn_next = (Button) findViewById(R.id.signin_write_btn_next);
		signin_write_btn_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				CheckBox chk_allow = (CheckBox) findViewById(R.id.signin_write_allow);
				if (chk_allow.isChecked()) {
					String session = preferences.getString("session", "");
					String sn_type_c = preferences.getString("sn_type", "");
					// API 통신
					SnHttpRequest snHttpRequest = new SnHttpRequest();
					// Assigned before snRequest is called, so the request already has its
					// completion handler when it starts.
					snHttpRequest.mHandler = write_complete;
					List<NameValuePair> tmpParam = new ArrayList<NameValuePair>();
					tmpParam.add(new BasicNameValuePair("session", session));
					tmpParam.add(new BasicNameValuePair("sn_type", sn_type_c));
					snHttpRequest.snRequest(SigninWrite.this, "get",
							SnConfig.API_URL + SnConfig.URL_SIGNIN_MSG,
							tmpParam);
					// The dialog opens after snRequest returns, and only write_complete closes it.
					dialog.setTitle("");
					dialog.setMessage(getString(R.string.loading));
					dialog.show();
				} else {
					move_next();
				}

			}
		});

	}

	private Handler write_complete = new Handler() {
		public void handleMessage(Message msg) {

			// Closing is wrapped so that an exception from cancel or dismiss does not stop
			// move_next from running.
			try {
				dialog.cancel();
				dialog.dismiss();
			} catch (Exception ex) {
			}
			
			super.handleMessage(msg);
			// Every message reaching this handler moves on, whatever its content, so a failed
			// request still leads to SigninOptionPlus.
			move_next();
		}
	};

	/**
	 * Starts SigninOptionPlus without finishing this activity, so it stays on the back stack.
	 */
	private void move_next(){
		// Move to SigninOptionPlus
		Intent i = new Intent(SigninWrite.this, SigninOptionPlus.class);
		startActivity(i);

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}
