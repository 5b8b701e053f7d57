/*
 * Shows the friends tab as an SnView wrapped in a SwipeRefreshLayout, requesting
 * FILE_MENU_FRIENDS_NEW with a menu_type and a load_page. loadWeb remembers the last menu type, so
 * a pull to refresh reloads the same list from page "1". Other code can record a user id through
 * set_delete_flag; the next onResume hands it to the page's Friends.onResume script and then
 * clears it. Like the other menu tabs, the activity is reachable through curActivity from onCreate
 * until onDestroy.
 */
package com.quasarel.messengerpal.menu;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.messengerpal.CommonActivity;
import com.quasarel.messengerpal.CommonFunc;
import com.quasarel.messengerpal.MainTabActivity;
import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuFriendsNew extends CommonActivity {
	private SnView mySnView;
	
	public static MenuFriendsNew curActivity;
	
	// 새로고침
	private SwipeRefreshLayout swipeLayout;
	
	/**
	 * Empty means nothing to report; it is cleared by setupWidgets and after each delivery in
	 * onResume.
	 */
	private String comeback_delete_user_id = "";
	
	/**
	 * Read only when loadWeb gets an empty menu_type; onCreate's first call replaces it with
	 * "friends".
	 */
	private String last_menu_type = "1";

	public LinearLayout main_layout;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		active_check = false;
		
        super.onCreate(savedInstanceState);
        
        if( MainTabActivity.curActivity != null )
        	MainTabActivity.curActivity.changeSelect("tab_friends");
        
        curActivity = this;
        
        setupWidgets();
        loadWeb("friends", "1");
        
        if( CommonFunc.getSession( this, "b_ad", "1" ).equalsIgnoreCase("2") )// 광고 구해진 경우
			ad_main_layout = main_layout;
    }
	
	public void setupWidgets() {
		comeback_delete_user_id = "";
		
		if( mySnView != null ){
			try{				
				ViewGroup parent = (ViewGroup)mySnView.getParent();
				if( parent != null )
					parent.removeView( mySnView );
				
				mySnView.destroy();
			}catch( Exception e ){}
			
			mySnView = null;
		}
		
		if( swipeLayout != null ){
			try{				
				ViewGroup parent = (ViewGroup)swipeLayout.getParent();
				if( parent != null )
					parent.removeView( swipeLayout );
			}catch( Exception e ){}
			
			swipeLayout = null;
		}
		
		mySnView = new SnView(MenuFriendsNew.this); 	
        mySnView.loadWebView();
		
        mySnView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0));
        mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
        
        // 새로고침
		swipeLayout = new SwipeRefreshLayout(this);
		// 위 화살표 아이콘 색상을 바꾼다. 4가지 색상 반복
		swipeLayout.setColorSchemeResources(R.color.loading1, R.color.loading2, R.color.loading3, R.color.loading4);
		// 새로고침 리스너 등록
	    swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	        @Override
	        public void onRefresh() {
	        	loadWeb("", "1");
	        }
	    });
		
	    // The new SnView gets the new swipe layout assigned, so setupWidgets always replaces both
	    // together.
	    mySnView.swipeLayout = swipeLayout;
	    swipeLayout.addView(mySnView);
	    
        main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		main_layout.addView(swipeLayout);
		
		setContentView(main_layout);
	}
	
	public void loadWeb(String menu_type, String load_page){
		// Trace: onCreate calls loadWeb("friends", "1"), storing "friends"; a swipe then calls
		// loadWeb("", "1") and the empty type falls back to "friends". A null menu_type is not
		// caught here, because "".equalsIgnoreCase(null) is false.
		if( "".equalsIgnoreCase(menu_type) )
			menu_type = last_menu_type;
		if( "".equalsIgnoreCase(menu_type) )
			menu_type = "friends";
		
		last_menu_type = menu_type;
		
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		query.add( new BasicNameValuePair( "menu_type", menu_type ) );
		query.add( new BasicNameValuePair( "load_page", load_page ) );
	    mySnView.query = query;
	    
	    mySnView.loadUrl( SnConfig.FILE_URL + SnConfig.FILE_MENU_FRIENDS_NEW );
	}
	
	/**
	 * Sends no menu_type or load_page and leaves last_menu_type unchanged.
	 */
	public void list_refresh(){
		List<NameValuePair> query = new ArrayList<NameValuePair>();
	    mySnView.query = query;
	    
	    mySnView.loadUrl( SnConfig.FILE_URL + SnConfig.FILE_MENU_FRIENDS_NEW );
	}
	
	public void set_delete_flag(String user_id){
		comeback_delete_user_id = user_id;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if( mySnView != null ){
			// On the failure path the pending delete id is kept, so it is delivered on a later
			// resume once a load has finished.
			if( mySnView.is_fail == true ){
				loadWeb("friends", "1");
			    
			    mySnView.is_fail = false;
			}
			else if( mySnView.is_loading == false ){
				// The id is placed between double quotes inside the script string, and it is
				// cleared only after this call.
				mySnView.loadUrl( "javascript:Friends.onResume(\"" + comeback_delete_user_id + "\");" );
				comeback_delete_user_id = "";
			}
		}
	}
	
	/**
	 * Clears any refresh spinner left running before pausing; swipeLayout is set here because
	 * setupWidgets always builds one during onCreate.
	 */
	@Override
	protected void onPause() {
		// 새로고침
		// Important: 	The SwipeRefreshLayout.OnRefreshListener is only invoked when the swipe gesture is fully completed. 
		// 				When programatically setting the refreshing indicator, the listener will not be notified. 
		swipeLayout.setRefreshing(false);
		
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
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
