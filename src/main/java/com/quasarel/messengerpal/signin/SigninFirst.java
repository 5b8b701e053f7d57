/*
 * Shows the sign-in choice screen. On creation it fetches default search settings from the server
 * and stores them in the default shared preferences. It also wires each login button to open
 * SigninWebView with its own URL, which carries URL-encoded device and locale JSON. ClickLogin
 * reaches the screen through the static curActivity and starts the web view for a result, and
 * onActivityResult moves on to a profile step when the result code is 101.
 */
package com.quasarel.messengerpal.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnHttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SigninFirst extends Activity {
	private SharedPreferences preferences = null;
	/**
	 * Set in onCreate and read by ClickLogin, which has no reference of its own to the activity
	 * that must start the web view.
	 */
	public static Activity curActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin_first);
		
		curActivity = this;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Initial Listener ////////////////
		initListener();
		
		request_data();
	}
	/**
	 * Parses msg.obj as JSON. Defaults are written only when result equals "1" ignoring case. If
	 * parsing fails before result is read, result stays empty and commit writes nothing. If result
	 * is "1" but search_location is missing, the type stays empty, the catch sets the name to
	 * empty, and both empty values are stored.
	 */
	private Handler request_complete = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			SharedPreferences.Editor editor = preferences.edit();
			
			JSONObject jsonObj = new JSONObject();
			String result = "";
			String search_location_type = "";
			String search_location_name = "";
			
			try {
				jsonObj = new JSONObject(msg.obj.toString());
				
				result = jsonObj.getString("result");
				search_location_type = jsonObj.getString("search_location");
				search_location_name = jsonObj.getString("search_location_name");
				
			} catch(JSONException e) {
				e.printStackTrace();
				search_location_name = "";
			}
			
			if (result.equalsIgnoreCase("1")) {
				editor.putString("search_gender", "0");
				editor.putString("search_gender_name", getString(R.string.case_total));
				editor.putString("search_age_min", "0");
				editor.putString("search_age_min_name", getString(R.string.case_total));
				editor.putString("search_age_max", "0");
				editor.putString("search_age_max_name", getString(R.string.case_total));
				editor.putString("search_location", search_location_type);
				editor.putString("search_location_name", search_location_name);
				editor.putString("search_city", "0");
				editor.putString("search_city_name", getString(R.string.case_total));
				editor.putString("allow_noti_friends", "1");
				editor.putString("allow_noti_chatting", "1");
			}
			editor.commit();
		}
	};
	
	// request
	private void request_data() {
		// Sends an empty GET query to the settings-load endpoint; the reply goes to
		// request_complete because it is set as the handler before snRequest is called.
		SnHttpRequest httpRequest = new SnHttpRequest();	
		httpRequest.mHandler = request_complete;	
		
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		
		String url = SnConfig.API_URL + SnConfig.URL_SETTING_LOAD;	
		httpRequest.snRequest(SigninFirst.this, "get", url, query);	
	}
	
	// Res Call Back
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only result code 101 moves on; any other code leaves the user here. An sn_type of "9"
		// goes to SigninOptionPlus. Any other value, including the default "0" when the key is
		// unset, goes to SigninWrite.
		if (resultCode == 101) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String sn_type = preferences.getString("sn_type", "0");
			
			if (sn_type.equalsIgnoreCase("9")) {
				// profile setting to plus
				Intent intent = new Intent(SigninFirst.this, SigninOptionPlus.class);
				startActivity(intent);
			} else {
				// profile setting
				Intent intent = new Intent(SigninFirst.this, SigninWrite.class);
				startActivity(intent);
			}
			
		}
	}
	
	private void initListener() {
		// set device_id
		String device_id = "";
		// Never filled in here, so the payload always carries an empty device_token.
		String device_token = "";
		String remote_country = "";
		String remote_lang = "";
		
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		device_id = telManager.getDeviceId();
		// Falls back to ANDROID_ID when the telephony ID is null, empty or only zeros. For
		// example, "000000000000000" becomes empty once every "0" is removed, so it is replaced.
		if (device_id == null || device_id.equalsIgnoreCase("") || device_id.replace("0", "").equalsIgnoreCase("")) {
			device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
		}
		
		Locale locale = Locale.getDefault();
		remote_country = locale.getCountry();
		
		remote_lang = getString(R.string.app_lang);
		
		// json
		JSONObject json = new JSONObject();
		try {
			json.put("device_id", device_id);
			json.put("device_token", device_token);
			json.put("location", remote_country);
			json.put("lang", remote_lang);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String callerObj = "";
		
		try {
			// Encoded so the JSON fits in the c query parameter; if encoding throws, callerObj
			// stays empty and each login URL ends with "c=".
			callerObj = URLEncoder.encode(json.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		ImageButton me2day = (ImageButton)findViewById(R.id.signin_me2day);
		String site_url_me2day = SnConfig.API_URL + SnConfig.SIGN_ME2DAY + "?m=" + SnConfig.AGENT_TYPE + "&c=" + callerObj;
		me2day.setOnClickListener(new ClickLogin(site_url_me2day));
		
		ImageButton facebook = (ImageButton)findViewById(R.id.signin_facebook);
		String site_url_facebook = SnConfig.API_URL + SnConfig.SIGN_FACEBOOK + "?m=" + SnConfig.AGENT_TYPE + "&c=" + callerObj;
		facebook.setOnClickListener(new ClickLogin(site_url_facebook));
		
		ImageButton twitter = (ImageButton)findViewById(R.id.signin_twitter);
		String site_url_twitter = SnConfig.API_URL + SnConfig.SIGN_TWITTER + "?m=" + SnConfig.AGENT_TYPE + "&c=" + callerObj;
		twitter.setOnClickListener(new ClickLogin(site_url_twitter));
		
		ImageButton email = (ImageButton)findViewById(R.id.signin_email);
		String site_url_email = SnConfig.API_URL + SnConfig.SIGN_EMAIL + "?m=" + SnConfig.AGENT_TYPE + "&c=" + callerObj;
		email.setOnClickListener(new ClickLogin(site_url_email));
		
		Button join_member = (Button)findViewById(R.id.join_member);
		// Unlike the login buttons, the join URL carries no payload, and country and lang are
		// appended without URL encoding.
		String site_url_join = SnConfig.API_URL + SnConfig.JOIN_EMAIL + "?location=" + remote_country + "&lang=" + remote_lang;
		join_member.setOnClickListener(new ClickLogin(site_url_join));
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
/**
 * Click handler bound to one URL. An empty URL makes the click do nothing. Otherwise it starts
 * SigninWebView for a result with request code 0, so SigninFirst.onActivityResult receives the
 * outcome.
 */
class ClickLogin implements View.OnClickListener {
	String site_url = "";
	
	public ClickLogin(String site_url) {
		this.site_url = site_url;
	}
	
	@Override
	public void onClick(View v) {
		if(!site_url.equalsIgnoreCase("")) {
			Intent intent = new Intent(SigninFirst.curActivity, SigninWebView.class);
			intent.putExtra("url", site_url);
			SigninFirst.curActivity.startActivityForResult(intent, 0);
		}
	}
}
