/*
 * Shows the phone-verification web page in an SnView and passes the verified result on to
 * SigninFirstPlus. onCreate stores the instance in curActivity and builds the layout, then loadWeb
 * opens the page with an encrypted query from getLoginQuery. goNext is public and takes the
 * verification details. onResume reloads a page whose last load failed, and onDestroy tears down
 * the web view and clears curActivity.
 */
package com.quasarel.messengerpal.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.messengerpal.CommonFunc;
import com.quasarel.messengerpal.MCrypt;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class SigninPhoneAuth extends Activity {
	private SwipeRefreshLayout swipeLayout;
    private SnView mySnView;
    public LinearLayout main_layout;
    
    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy.
     */
    public static SigninPhoneAuth curActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        curActivity = this;
        
        setupWidgets();
        
        loadWeb();
    }
    
    public void setupWidgets() {        
		// Safe to call again: any existing web view is detached and destroyed first, so only one
		// stays attached.
		if(mySnView != null) {
			try {
				ViewGroup parent = (ViewGroup)mySnView.getParent();
				if(parent != null) {
					parent.removeView(mySnView);
				}
				
				mySnView.destroy();
				mySnView = null;
			} catch(Exception e) {}
		}
		
		if(swipeLayout != null) {
			try {
				ViewGroup parent = (ViewGroup)swipeLayout.getParent();
				if(parent != null) {
					parent.removeView(swipeLayout);
				}
				
				swipeLayout = null;
			} catch(Exception e) {}
		}
		
		mySnView = new SnView(this);
		mySnView.do_loading = false;
		mySnView.loadWebView();
		mySnView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

		main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		main_layout.addView(mySnView);
		
		setContentView(main_layout);
	}
    
    // Builds the encrypted query: hex key followed by the hex-encoded ciphertext of the device parameters
    private String getLoginQuery() {
		String url_query = "";
		String final_url;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("device_id", 		CommonFunc.getDeviceId(this)));
		params.add(new BasicNameValuePair("w_id", 			CommonFunc.getWId(this)));
		params.add(new BasicNameValuePair("oi",				CommonFunc.getOId(this)));
		params.add(new BasicNameValuePair("vle", 			CommonFunc.getVLevel(this)));
		params.add(new BasicNameValuePair("vi", 			CommonFunc.getVId(this)));
		params.add(new BasicNameValuePair("b_id", 			CommonFunc.getDeviceBuild(this)));
		params.add(new BasicNameValuePair("device_token", 	CommonFunc.getDeviceToken(this)));
		params.add(new BasicNameValuePair("account_id", 	CommonFunc.getAccountId(this)));
		params.add(new BasicNameValuePair("p_num", 			CommonFunc.getPnum(this)));
		params.add(new BasicNameValuePair("s_sn", 			CommonFunc.getDeviceInfo(this, "s_sn")));
		params.add(new BasicNameValuePair("s_sub",			CommonFunc.getDeviceInfo(this, "s_sub")));
		params.add(new BasicNameValuePair("d_sn", 			CommonFunc.getDeviceInfo(this, "d_sn")));
		params.add(new BasicNameValuePair("i_s", 			CommonFunc.getIS(this)));
		params.add(new BasicNameValuePair("app_ver", 		CommonFunc.getVersion(this)));
		params.add(new BasicNameValuePair("agent_type", 	SnConfig.AGENT_TYPE));

		// Encodes the pairs as a UTF-8 key=value&… query string before encryption, so the
		// decrypted payload is a plain query.
		url_query = URLEncodedUtils.format(params, "utf-8");
		
		MCrypt mcrypt = new MCrypt();
		// A new random 16-byte key is made on every call, so each page load carries a different
		// key and ciphertext.
		String mkey = MCrypt.bytesToHex( CommonFunc.randomByte(16));
		mcrypt.setKey(mkey);
		
		try {
			final_url = mcrypt.key + MCrypt.bytesToHex( mcrypt.encrypt(url_query) );
		} catch(Exception e) {
			e.printStackTrace();
			// If encryption throws, the query is empty and the page is requested with a blank "t"
			// parameter.
			final_url = "";
		}

		return final_url;
	}
    
    public void loadWeb() {
    	mySnView.loadUrl(SnConfig.API_URL + SnConfig.URL_PHONE_AUTH + "?t=" + getLoginQuery());    	
    }
        
    /**
     * Forwards the four verification values as extras. CLEAR_TOP with SINGLE_TOP reuses an
     * existing SigninFirstPlus on the stack and removes the screens above it, then this screen
     * finishes.
     */
    public void goNext(String confirm_kind, String confirm_token, String phone_code, String phone_number) {
    	Intent intent = new Intent(SigninPhoneAuth.this, SigninFirstPlus.class);
    	
    	intent.putExtra("confirm_kind", confirm_kind);
		intent.putExtra("confirm_token", confirm_token);
		intent.putExtra("phone_code", phone_code);
		intent.putExtra("phone_number", phone_number);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
    	finish();
    }
    
    @Override
    protected void onResume() { 	
    	if(mySnView != null) {
    		// is_fail is set on the SnView. The page reloads and the flag is reset, so each
    		// failure is retried on the next resume.
    		if(mySnView.is_fail) {
    			loadWeb();
    			mySnView.is_fail = false;
			} else if(mySnView.is_loading) {
				
			}
    	}
    	super.onResume();
	}

    @Override
    protected void onDestroy() {
    	if(mySnView != null) {
			// The view is detached from its parent before destroy is called.
			ViewGroup parent = (ViewGroup)mySnView.getParent();
			if(parent != null) {
				parent.removeView(mySnView);
			}
			
			mySnView.destroy();
			mySnView = null;
		}
    	
    	// Cleared so the static field stops pointing at a finished activity.
    	curActivity = null;
    	
    	super.onDestroy();    	
    }
}
