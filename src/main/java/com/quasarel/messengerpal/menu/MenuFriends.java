/*
 * Shows the friends tab as one SnView page inside a plain vertical layout, loading
 * FILE_MENU_FRIENDS with an empty query list. onCreate marks the friends tab as selected in
 * MainTabActivity, makes itself reachable through the static curActivity and builds the view.
 * onResume either reloads after a failed load or calls the page's Friends.noti_check script.
 * onDestroy detaches and destroys the view and clears curActivity.
 */
package com.quasarel.messengerpal.menu;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.messengerpal.CommonActivity;
import com.quasarel.messengerpal.MainTabActivity;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class MenuFriends extends CommonActivity {
	/**
	 * Owned by this activity: replaced on every setupWidgets call and destroyed in onDestroy.
	 */
	private SnView mySnView;
	
	public static MenuFriends curActivity;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so CommonActivity's onCreate already sees false.
		active_check = false;
		
        super.onCreate(savedInstanceState);
        
        if( MainTabActivity.curActivity != null )
        	MainTabActivity.curActivity.changeSelect("tab_friends");
        
        curActivity = this;
        setupWidgets();
    }
	
	public void setupWidgets() {
		// Any earlier SnView is detached and destroyed first; errors during teardown are ignored
		// so a fresh view is always built.
		if( mySnView != null ){
			try{				
				ViewGroup parent = (ViewGroup)mySnView.getParent();
				if( parent != null )
					parent.removeView( mySnView );
				
				mySnView.destroy();
			}catch( Exception e ){}
			
			mySnView = null;
		}
		
		mySnView = new SnView(MenuFriends.this); 	
        mySnView.loadWebView();
		
        mySnView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0));
        mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
        
        LinearLayout main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		main_layout.addView(mySnView);
		
		setContentView(main_layout);
		
		List<NameValuePair> query = new ArrayList<NameValuePair>();
	    mySnView.query = query;
	    
	    mySnView.loadUrl( SnConfig.FILE_URL + SnConfig.FILE_MENU_FRIENDS );
	}
	
	/**
	 * Reloads the same page with a new empty query without rebuilding the view, unlike
	 * setupWidgets.
	 */
	public void list_refresh(){
		List<NameValuePair> query = new ArrayList<NameValuePair>();
	    mySnView.query = query;
	    
	    mySnView.loadUrl( SnConfig.FILE_URL + SnConfig.FILE_MENU_FRIENDS );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if( mySnView != null ){
			// A failed load gets a full reload and the flag is reset; a finished load only gets
			// the script call; while a load is still running nothing is done.
			if( mySnView.is_fail == true ){
				List<NameValuePair> query = new ArrayList<NameValuePair>();
			    mySnView.query = query;
			    
			    mySnView.loadUrl( SnConfig.FILE_URL + SnConfig.FILE_MENU_FRIENDS );
			    
			    mySnView.is_fail = false;
			}
			else if( mySnView.is_loading == false )
				mySnView.loadUrl( "javascript:Friends.noti_check();" );
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back presses are handed to the parent activity that hosts this tab.
		getParent().onBackPressed();		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		if( mySnView != null ){
			ViewGroup parent = (ViewGroup)mySnView.getParent();
			if( parent != null )
				parent.removeView( mySnView );
			
			mySnView.destroy();
			mySnView = null;
		}
		curActivity = null;
		super.onDestroy();
	}
}
