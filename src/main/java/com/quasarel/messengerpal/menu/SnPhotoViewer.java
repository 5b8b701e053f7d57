/*
 * Shows photos in a black full-screen SnView page loaded from FILE_VIEW_PHOTOS with the "code" and
 * "code_index" intent extras. It finishes at once when MainTabActivity.curActivity is null;
 * otherwise it builds the layout and hands main_layout to ad_main_layout. finish detaches the web
 * view, and onDestroy detaches and destroys it.
 */
package com.quasarel.messengerpal.menu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.messengerpal.CommonActivity;
import com.quasarel.messengerpal.MainTabActivity;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SnPhotoViewer extends CommonActivity {
	/**
	 * Root layout built in setupWidgets and handed to ad_main_layout after setup.
	 */
	public LinearLayout main_layout;
	private SnView mySnView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// With no curActivity no view is built, so the finish override finds mySnView null and
		// skips the detach.
		if(MainTabActivity.curActivity == null) {
			finish();
		}
		else {
			setupWidgets();
			ad_main_layout = main_layout;
		}
	}	
	
	private void setupWidgets() {
		// This local value is what the page receives as is_paid; it becomes "1" only when an ad
		// view exists and either paid_no_ad is "1" or AGENT_TYPE is "12".
		String is_ad = "0";
		if(MainTabActivity.curActivity != null && MainTabActivity.curActivity.adView != null) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			String is_paid = sharedPrefs.getString("paid_no_ad", "0");
			
			if(is_paid.equalsIgnoreCase("1") || SnConfig.AGENT_TYPE.equalsIgnoreCase("12")) {
				is_ad = "1";
			}
			else {
				MainTabActivity.curActivity.adView.isLoadedInterstitial();					
			}
		}
		
		Intent intent = getIntent();
		String photo_code = intent.getStringExtra("code");
		String photo_code_index = intent.getStringExtra("code_index");		
			
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("code", photo_code));
		params.add(new BasicNameValuePair("code_index", photo_code_index));
		// The is_ad parameter is always sent as "0".
		params.add(new BasicNameValuePair("is_ad", "0"));
		params.add(new BasicNameValuePair("is_paid", is_ad));		
				
		LinearLayout.LayoutParams main_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		
		mySnView = new SnView(this);		
		// The view starts invisible and uses no loading indicator or scrollbar.
		mySnView.setVisibility(View.INVISIBLE);
		mySnView.do_loading = false;
		mySnView.show_scrollbar = false;
		mySnView.loadWebView();				
		mySnView.setLayoutParams(main_layout_params);
		mySnView.setBackgroundColor(Color.BLACK);		
				
		mySnView.query = params;
		mySnView.loadUrl(SnConfig.FILE_URL+SnConfig.FILE_VIEW_PHOTOS);
				
		// 전체 레이어
    	LinearLayout.LayoutParams webLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
    	LinearLayout webLayout = new LinearLayout(this); 
    	webLayout.setLayoutParams(webLayoutParams);    	
    	webLayout.addView(mySnView);
    	
    	main_layout = new LinearLayout(this); 
    	main_layout.setBackgroundColor(Color.BLACK);
    	main_layout.setOrientation(LinearLayout.VERTICAL);
		main_layout.addView(webLayout);
		
		setContentView(main_layout);
	}
	
	@SuppressLint("NewApi")
	private void softLayoutType() {
		try {
			mySnView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		catch(Throwable t){}
	}
	
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
	}
	
	@Override
    public void onPause()
    {
		super.onPause();
    }
	
	@Override
    protected void onResume()
    {
		super.onResume();
    }
	
	@Override
	public void finish()
	{
		// Only detaches the view; destroy is left to onDestroy.
		if(mySnView != null) {
			ViewGroup parentViewGroup = (ViewGroup) mySnView.getParent();
			if (parentViewGroup != null) parentViewGroup.removeView(mySnView);
		}
						
		super.finish();
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	}
	
	@Override
    protected void onDestroy()
    {		
		if(mySnView !=null)
		{
			ViewGroup parentViewGroup = (ViewGroup) mySnView.getParent();
			if (parentViewGroup != null) parentViewGroup.removeView(mySnView);								
			mySnView.destroy();
			mySnView = null;
		}
		
		super.onDestroy();
    }
}
