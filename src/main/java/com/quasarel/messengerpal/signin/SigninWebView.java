/*
 * Opens the sign-in URL given in the "url" extra inside a WebView and watches every navigation for
 * the app's own scheme. When a page navigates to that scheme, the activity finishes with result
 * code 101. If the host is signin.result, each query parameter is first copied into the default
 * SharedPreferences under its own name. A progress dialog is shown at every page start and closed
 * when the page finishes.
 */
package com.quasarel.messengerpal.signin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quasarel.messengerpal.CommonFunc;
import com.quasarel.messengerpal.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class SigninWebView extends Activity {
	ProgressDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.signin_webview);
		
		Intent i = getIntent();
		String signin_url = i.getStringExtra("url");

		signinLoadUrl(signin_url);
		// Shown at once so the first page load is covered by the loading indicator.
		dialog = new ProgressDialog(this);
		
		dialog.setTitle("");
		dialog.setMessage(getString(R.string.loading));
		dialog.show();
	}
	
	private void signinLoadUrl(String url) {
		WebView mWebView = (WebView) findViewById(R.id.myWebView);
		
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// JavaScript is turned on for the sign-in pages, which run in this WebView.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(true);
		mWebView.setHorizontalScrollbarOverlay(true);
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setVerticalScrollbarOverlay(true);
		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// app scheme ends the sign-in; a signin.result host carries values to store in the preferences
				if(url.indexOf("quasarel://") == 0) {
					Uri uri = Uri.parse(url);
	        		String host = uri.getHost();
	        		if(host.equalsIgnoreCase("signin.result")) {
	        			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SigninWebView.this);
	        			SharedPreferences.Editor ed = sp.edit();
	        			
	        			// Starts as an empty map, so if parsing throws, nothing is stored but the
	        			// activity still finishes.
	        			Map<String, String> urlParameters = new HashMap<String, String>();
	    				try {
	    					urlParameters = CommonFunc.getUrlParameters(url);
	    				} catch(UnsupportedEncodingException e) {
	    					e.printStackTrace();
	    				}
	    				for(Map.Entry<String, String> item : urlParameters.entrySet()) {
	    					// Every parameter is stored as a string under its own key, replacing
	    					// any existing value with that name.
	    					ed.putString(item.getKey(), item.getValue());
	    				}
	    				ed.commit();
	        		}

	        		// Result 101 is returned with the launching intent for any app-scheme URL,
	        		// whatever its host.
	        		setResult(101, getIntent());
					finish();
	                return true;
	            }
				// Any other URL goes to the default handling, so it keeps loading inside this
				// WebView.
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				
				// Runs for every page start, redirects included, so the dialog reappears on each
				// navigation.
				dialog.setTitle("");
				dialog.setMessage(getString(R.string.loading));
				dialog.show();
			}
			
			@Override
		    public void onPageFinished(WebView view, String url) {
				// Guarded so a dialog that is already closed or detached does not throw from the
				// page callback.
				try {
					dialog.cancel();
					dialog.dismiss();
				} catch(Exception e) {}
				super.onPageFinished(view, url);				
			}
		});
		
		mWebView.loadUrl(url);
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
