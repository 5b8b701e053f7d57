/*
 * Hosts the app's main tab screen: five visible tabs, each running its own menu activity, plus a
 * hidden placeholder tab at index 0. onCreate seeds login cookies and default search preferences,
 * builds the tabs, then sends device details to the server, whose reply may overwrite the forced
 * search-age limits in the default SharedPreferences. onResume drives usage counters, event
 * dialogs and interstitial ad timing, and replays any tab stored under "cur_tab". Other code
 * reaches this screen through the static curActivity and requests reloads through the reload_tab_*
 * flags, while alert_noti fetches badge counts and server settings. Back presses run a two-step
 * exit that ends by killing the process.
 */
package com.quasarel.messengerpal;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.quasarel.messengerpal.menu.MenuBlank;
import com.quasarel.messengerpal.menu.MenuChatting;
import com.quasarel.messengerpal.menu.MenuFriendsNew;
import com.quasarel.messengerpal.menu.MenuProfile;
import com.quasarel.messengerpal.menu.MenuSetting;
import com.quasarel.messengerpal.menu.MenuTalk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTabActivity extends CommonTabActivity {
	private TabHost tab_host;
	private TabWidget tab_widget;
	public MainTabIcon menutab1;
	public MainTabIcon menutab2;
	public MainTabIcon menutab3;
	public MainTabIcon menutab4;
	public MainTabIcon menutab5;
	/**
	 * Reload requests: tab_click uses a flag only when the user switches onto that tab from
	 * another one, clearing it and reloading that tab's content.
	 */
	public boolean reload_tab_talk = false;
	public boolean reload_tab_friends = false;
	public boolean reload_tab_chatting = false;
	public boolean reload_tab_profile = false;
	/**
	 * Static handle to the live instance; set in onCreate and cleared in onDestroy, so every
	 * caller must null-check it.
	 */
	public static MainTabActivity curActivity = null;
	/**
	 * Created by initConnection; closed and nulled by closeConnection, appClose and onDestroy.
	 */
	public SnConnection snConnection = null;
	public SnAdView adView = null;
	public CheckBackground checkBackground = null;
	/**
	 * Static so the delayed process kill posted by appClose outlives this instance; the next
	 * onCreate removes it, so a relaunched screen is not killed about a second after opening.
	 */
	private static Handler resHandler = null;
	private static Runnable resRunnable = null;
	/**
	 * Also static: holds the interstitial display that the first back press posts 300 ms ahead; it
	 * is removed by the second press or by the next onCreate.
	 */
	private static Handler adHandler = null;
	private static Runnable adRunnable = null;
	/**
	 * Created once in onCreate and shown on the first back press when ads are off; cancelled on
	 * touch, pause, the second press and destroy.
	 */
	private Toast finishToast = null;
	/**
	 * When true, the next onResume calls alert_noti, which sets it back to false.
	 */
	public Boolean checkNoti = false;
    private SharedPreferences preferences = null;
	/**
	 * Counts onResume calls for this instance only, reset in onCreate, unlike the persisted
	 * use_count; interstitials are shown only from the fifth resume on.
	 */
	public int resume_count = 0;
	/**
	 * Armed by the first back press and disarmed by any touch or onPause, so leaving takes two
	 * back presses with nothing in between.
	 */
	private boolean isFinish = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
    	super.onCreate( savedInstanceState );
		
		///////////////////////
		CheckBackground.initCheckBackground();
		
		// Publishes this instance for static access, then puts every per-instance flag back to its
		// starting value.
		curActivity = this;
		this.resume_count = 0;
		this.isFinish = false;
		this.checkNoti = false;
		this.reload_tab_talk = false;
		this.reload_tab_friends = false;
		this.reload_tab_chatting = false;
		this.reload_tab_profile = false;
		preferences = PreferenceManager.getDefaultSharedPreferences( this );
		
		MainApplication.isForeground = true;
		
		// Cancels a process kill still pending from an earlier appClose; without this, the kill
		// posted one second before would end the app right after it relaunched.
		if( resHandler != null && resRunnable != null ) {
			resHandler.removeCallbacks( resRunnable );
			resHandler = null;
			resRunnable = null;
		}
		// Drops any interstitial display still queued by a back press on an earlier instance.
		if( adHandler != null && adRunnable != null ) {
			adHandler.removeCallbacks( adRunnable );
			adHandler = null;
			adRunnable = null;
		}
		
		finishToast = Toast.makeText( getApplicationContext(), getString( R.string.btn_back_finish ), Toast.LENGTH_LONG );
		
		// cookie init
		String myToken = preferences.getString( "token", "" );
		// The stored login values are set as cookies on SnConfig.API_DOMAIN in the WebView
		// CookieManager and synced; when nobody is logged in, both cookies carry empty values.
		String user_id = preferences.getString( "user_id", "" );
		CookieSyncManager.createInstance( this );
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie( SnConfig.API_DOMAIN, "user_id=" + user_id );
		cookieManager.setCookie( SnConfig.API_DOMAIN, "token=" + myToken );
		CookieSyncManager.getInstance().sync();
    	///////////////////////
		
		setContentView( R.layout.maintab_activity );
		
		tab_host = (TabHost) findViewById( android.R.id.tabhost );
		tab_widget = tab_host.getTabWidget();
		
		// The ad view wraps the tablayout container, and the same container is also stored in
		// ad_main_layout.
		adView = new SnAdView( this , (LinearLayout)findViewById(R.id.tablayout) );
		ad_main_layout = (LinearLayout)findViewById(R.id.tablayout);
		
		// The tabs must exist before setCurTab below selects one and before changeSelect touches
		// the menutab icons.
		createTab();
		
		// search defaults
		SharedPreferences.Editor editor = preferences.edit();
		// Each search key that is missing or empty is seeded with "0", and everything is committed
		// in one write; keys that already hold a value, "0" included, are left alone.
		String search_gender = preferences.getString( "search_gender", "" );
		String search_age_min = preferences.getString( "search_age_min", "" );
		String search_age_max = preferences.getString( "search_age_max", "" );
		String force_search_age_min = preferences.getString( "force_search_age_min", "" );
		String force_search_age_max = preferences.getString( "force_search_age_max", "" );
		String search_location = preferences.getString( "search_location", "" );
		String search_city = preferences.getString( "search_city", "" );
		
		if( search_gender.equalsIgnoreCase( "" ) ) {
			editor.putString( "search_gender", "0" );
		}
		
		if( search_age_min.equalsIgnoreCase( "" ) ) {
			editor.putString( "search_age_min", "0" );
		}
		
		if( search_age_max.equalsIgnoreCase( "" ) ) {
			editor.putString( "search_age_max", "0" );
		}
		
		if( force_search_age_min.equalsIgnoreCase( "" ) ) {
			editor.putString( "force_search_age_min", "0" );
		}
		
		if( force_search_age_max.equalsIgnoreCase( "" ) ) {
			editor.putString( "force_search_age_max", "0" );
		}
		
		if( search_location.equalsIgnoreCase( "" ) ) {
			editor.putString( "search_location", "0" );
		}
		
		if( search_city.equalsIgnoreCase( "" ) ) {
			editor.putString( "search_city", "0" );
		}
		
		editor.commit();
		
		// createTab has already emptied any stored "cur_tab", so startup always lands on the talk
		// tab; a "cur_tab" written later is honoured by onResume instead.
		setCurTab( "tab_talk" );
		
		// Sends the device report; the server's reply is handled in set_device_complete.
		set_device();
		create_push_channel();
    }
    
	/**
	 * Does nothing when user_id is missing or "0". An existing connection gets reConnectCheck
	 * first, and then the field is replaced by a new SnConnection started with execute.
	 */
	public void initConnection() {
		String user_id = preferences.getString( "user_id", "" );
		if( !"".equalsIgnoreCase( user_id ) && !"0".equalsIgnoreCase( user_id ) ) {
			if( snConnection != null ) {
				snConnection.reConnectCheck();
			}
			
			snConnection = new SnConnection( this );
			snConnection.execute();
		}
	}
	
	/**
	 * Uses the same login guard as initConnection, so when logged out any open connection is left
	 * as it is; appClose and onDestroy close it without this guard.
	 */
	public void closeConnection() {
		String user_id = preferences.getString( "user_id", "" );
		if( !"".equalsIgnoreCase( user_id ) && !"0".equalsIgnoreCase( user_id ) ) {
			if( snConnection != null ) {
				snConnection.snDisConnection();
				snConnection = null;
			}
		}
	}
	
    private void createTab() {
		View tabView;
		Intent it;
		
		// hidden placeholder tab
		it = new Intent( this , MenuBlank.class );
		// tab create
		tab_host.addTab( tab_host.newTabSpec( "" ).setIndicator( "" ).setContent( it ) );
		// Index 0 is an invisible blank tab with an empty tag, so the five real tabs are widget
		// children 1 to 5; the getChildAt indices below depend on this order of addTab calls.
		tab_host.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);
		
		// intent1
		menutab1 = new MainTabIcon(this);
		menutab1.setIcon( R.drawable.menu1 );
		menutab1.setTitle( R.string.menu_people);
		
		it = new Intent( this , MenuTalk.class );
		// tab create
		tab_host.addTab( tab_host.newTabSpec( "tab_talk" ).setIndicator( menutab1.view ).setContent( it ) );
		tabView = tab_widget.getChildAt(1);
		tabView.setTag( "tab_talk" );
		// Each indicator is tagged with its tab tag and given tab_click, which replaces the
		// TabWidget's own click handling, so every user tab switch goes through tab_click and
		// changeSelect.
		tabView.setOnClickListener( tab_click );
		
		// intent2
		menutab2 = new MainTabIcon( this );
		menutab2.setIcon( R.drawable.menu2 );
		menutab2.setTitle( R.string.menu_friends );
		
		it = new Intent( this , MenuFriendsNew.class );
		// tab create
		tab_host.addTab( tab_host.newTabSpec( "tab_friends" ).setIndicator( menutab2.view ).setContent( it ) );
		tabView = tab_widget.getChildAt( 2 );
		tabView.setTag( "tab_friends" );
		tabView.setOnClickListener( tab_click );
		
		// intent3
		menutab3 = new MainTabIcon( this );
		menutab3.setIcon( R.drawable.menu3 );
		menutab3.setTitle( R.string.menu_chatting );
		
		it = new Intent( this , MenuChatting.class );
		// tab create
		tab_host.addTab( tab_host.newTabSpec( "tab_chatting" ).setIndicator( menutab3.view ).setContent( it ) );
		tabView = tab_widget.getChildAt(3);
		tabView.setTag( "tab_chatting" );
		tabView.setOnClickListener( tab_click );
		
		// intent4
		menutab4 = new MainTabIcon( this );
		menutab4.setIcon( R.drawable.menu4 );
		menutab4.setTitle( R.string.menu_profile );
		
		it = new Intent( this , MenuProfile.class );
		// tab create
		tab_host.addTab( tab_host.newTabSpec( "tab_profile" ).setIndicator( menutab4.view ).setContent( it ) );
		tabView = tab_widget.getChildAt(4);
		tabView.setTag( "tab_profile" );
		tabView.setOnClickListener( tab_click );
		
	  	// intent5
		menutab5 = new MainTabIcon( this );
		menutab5.setIcon( R.drawable.menu5 );
		menutab5.setTitle( R.string.menu_setting);
		
		it = new Intent( this , MenuSetting.class );
		
		// tab create
		tab_host.addTab( tab_host.newTabSpec( "tab_setting" ).setIndicator( menutab5.view ).setContent( it ) );
		tabView = tab_widget.getChildAt(5);
		tabView.setTag( "tab_setting" );
		tabView.setOnClickListener( tab_click );
		
		tab_host.getTabWidget().setDividerDrawable( null );
    	
		// A leftover "cur_tab" request and its room, talk and detail-time keys are wiped at
		// creation instead of being replayed.
		if( !preferences.getString( "cur_tab", "" ).equalsIgnoreCase( "" ) ) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString( "cur_tab", "" );
			editor.putString( "cur_room_id", "" );
			editor.putString( "cur_talk_id", "" );
			editor.putLong( "cur_detail_time", 0 );
			editor.commit();
		}
    }
    
    /**
     * Tapping the tab already shown always reloads it, and switching to another tab reloads only
     * when its reload flag was set. Example: reload_tab_friends is true and the user taps friends
     * from talk, so the tab switches, the flag becomes false and MenuFriendsNew runs
     * loadWeb("friends", "1"). The settings tab is never reloaded.
     */
    private View.OnClickListener tab_click = new View.OnClickListener() {
    	public void onClick( View v ) {
    		String content = "";
    		String current_tabtag = tab_host.getCurrentTabTag();
    		String tabtag = (String)v.getTag();    		
    		// Icons are updated before the switch, so the highlight follows the tapped tag even
    		// when it is already the current tab.
    		changeSelect( tabtag );    		
    		
    		if( current_tabtag.equalsIgnoreCase( tabtag ) ) {
    			if( "tab_talk".equalsIgnoreCase( tabtag ) ) {
    				content = "talk";
    			}
    			else if( "tab_friends".equalsIgnoreCase( tabtag ) ) {
    				content = "friends";
    			}
    			else if( "tab_chatting".equalsIgnoreCase( tabtag ) ) {
    				content = "chatting";
    			}
    			else if( "tab_profile".equalsIgnoreCase( tabtag ) ) {
    				content = "profile";
    			}
    		}
    		else {
    			tab_host.setCurrentTabByTag( tabtag );
    			if( "tab_talk".equalsIgnoreCase( tabtag ) && reload_tab_talk ) {
    				reload_tab_talk = false;
    				content = "talk";
    			}
    			else if( "tab_friends".equalsIgnoreCase( tabtag ) && reload_tab_friends ) {
    				reload_tab_friends = false;
    				content = "friends";
    			}
    			else if( "tab_chatting".equalsIgnoreCase( tabtag ) && reload_tab_chatting ) {
    				reload_tab_chatting = false;
    				content = "chatting";
    			}
    			else if( "tab_profile".equalsIgnoreCase( tabtag ) && reload_tab_profile ) {
    				reload_tab_profile = false;
    				content = "profile";
    			}
    		}
    		
    		// Each reload goes through that menu activity's static curActivity and is skipped
    		// while that reference is null.
    		if( "talk".equalsIgnoreCase( content ) ) {
    			if( MenuTalk.curActivity != null ) {
    				MenuTalk.curActivity.loadWeb( "", "0" );
    			}
    		}
    		else if( "friends".equalsIgnoreCase( content ) ) {
    			if( MenuFriendsNew.curActivity != null ) {
    				MenuFriendsNew.curActivity.loadWeb( "friends", "1" );
    			}
    		}
    		else if( "chatting".equalsIgnoreCase( content ) ) {
    			if( MenuChatting.curActivity != null ) {
    				// The chatting screen resets its widgets before it reloads.
    				MenuChatting.curActivity.setupWidgets( true );
    				MenuChatting.curActivity.loadWeb();
    			}
    		}
    		else if( "profile".equalsIgnoreCase( content ) ) {
    			if( MenuProfile.curActivity != null ) {
    				MenuProfile.curActivity.loadWeb();
    			}
    		}
    	}
    };
    
    /**
     * Sets all five icons, selected or not, so a known tag leaves exactly one highlighted; an
     * unknown or empty tag leaves all five unselected.
     */
    public void changeSelect( String tabtag ) {
    	if( "tab_talk".equalsIgnoreCase( tabtag ) ) {
    		menutab1.changeSelect( true , R.drawable.menu1_select);
    	}
    	else {
			menutab1.changeSelect( false ,R.drawable.menu1 );
    	}
    	
    	if( "tab_friends".equalsIgnoreCase( tabtag ) ) {
			menutab2.changeSelect( true , R.drawable.menu2_select );
    	}
    	else {
			menutab2.changeSelect( false , R.drawable.menu2 );
    	}
    	
    	if( "tab_chatting".equalsIgnoreCase( tabtag ) ) {
			menutab3.changeSelect( true , R.drawable.menu3_select );
    	}
    	else {
			menutab3.changeSelect( false , R.drawable.menu3 );
    	}
    	
    	if( "tab_profile".equalsIgnoreCase( tabtag ) ) {
			menutab4.changeSelect(  true , R.drawable.menu4_select );
    	}
    	else {
			menutab4.changeSelect( false , R.drawable.menu4 );
    	}
    	
    	if( "tab_setting".equalsIgnoreCase( tabtag ) ) {
			menutab5.changeSelect( true , R.drawable.menu5_select );
    	}
    	else {
			menutab5.changeSelect( false , R.drawable.menu5 );
    	}
    }
    
    /**
     * A pending "cur_tab" wins over tabtag. Only tab_chatting, tab_talk and tab_friends are
     * honoured; any other stored value selects nothing but is still cleared along with its
     * companion keys, so a request is applied at most once. With nothing pending, an empty tabtag
     * leaves the current tab unchanged, which is how onResume uses it.
     */
    private void setCurTab( String tabtag ) {
    	String cur_tab = preferences.getString( "cur_tab", "" );
    	if( !cur_tab.equalsIgnoreCase( "" ) ) {
			if( cur_tab.equalsIgnoreCase( "tab_chatting" ) ) {
				tab_host.setCurrentTabByTag( "tab_chatting" );
				changeSelect( "tab_chatting" );
			}
			else if( cur_tab.equalsIgnoreCase( "tab_talk" ) ) {
				tab_host.setCurrentTabByTag( "tab_talk" );
				changeSelect( "tab_talk" );
			}
			else if( cur_tab.equalsIgnoreCase( "tab_friends" ) ) {
				tab_host.setCurrentTabByTag( "tab_friends" );
				changeSelect( "tab_friends" );
			}
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString( "cur_tab", "" );
			editor.putString( "cur_room_id", "" );
			editor.putString( "cur_talk_id", "" );
			editor.putLong( "cur_detail_time", 0 );
			editor.commit();
    	}
    	else if( !"".equalsIgnoreCase( tabtag ) ) {
    		tab_host.setCurrentTabByTag( tabtag );
    		changeSelect( tabtag );
    	}
    }
    

    /**
     * Runs only on API 26 and above, where notifications need a channel. If "main_noti" already
     * exists nothing changes; otherwise it is created with default importance, lights and
     * vibration, and "noti_channel" is set to "1".
     */
    public void create_push_channel() {
    	if( Build.VERSION.SDK_INT >= 26 ) {
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
    		
	    	// PUSH CHANNEL
	        NotificationManager mNotificationManager =
	            (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
	        NotificationChannel mNotiChannel = mNotificationManager.getNotificationChannel( "main_noti" );
	        if( mNotiChannel == null ) {
	        	String channelName = getString( R.string.setting_noti_title );
	        	// Create the NotificationChannel
	        	int importance = NotificationManager.IMPORTANCE_DEFAULT;
	        	mNotiChannel = new NotificationChannel( "main_noti", channelName, importance );
	        	mNotiChannel.enableLights( true );
	        	mNotiChannel.enableVibration( true );
	        	mNotificationManager.createNotificationChannel( mNotiChannel );
	    		
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString( "noti_channel", "1" );
				editor.commit();
	        }
    	}
    }
    
	/**
	 * Builds the device report as URL-encoded UTF-8 pairs, encrypts that string and sends it as
	 * the single GET parameter "t".
	 */
	private void set_device() {
		SnHttpRequest snRequest = null;
		
		List<NameValuePair> tempParams = new ArrayList();
		
		tempParams.add( new BasicNameValuePair( "p_num" , CommonFunc.getPnum( this ) ) );
		tempParams.add( new BasicNameValuePair( "s_sn" 	, CommonFunc.getDeviceInfo( this , "s_sn" ) ) );
		tempParams.add( new BasicNameValuePair( "s_sub" , CommonFunc.getDeviceInfo( this , "s_sub" ) ) );
		tempParams.add( new BasicNameValuePair( "d_sn" 	, CommonFunc.getDeviceInfo( this , "d_sn" ) ) );
		
		tempParams.add( new BasicNameValuePair( "device_id" , CommonFunc.getDeviceId( this ) ) );
		tempParams.add( new BasicNameValuePair( "w_id" 		, CommonFunc.getWId( this ) ) );
		tempParams.add( new BasicNameValuePair( "oi" 		, CommonFunc.getOId( this ) ) );
		tempParams.add( new BasicNameValuePair( "vle" 		, CommonFunc.getVLevel( this ) ) );
		tempParams.add( new BasicNameValuePair( "vi" 		, CommonFunc.getVId( this ) ) );
		
		tempParams.add( new BasicNameValuePair( "agent_type" , SnConfig.AGENT_TYPE ) );
		tempParams.add( new BasicNameValuePair( "device_token" , CommonFunc.getDeviceToken( this ) ) );
		
		String str_get_t = URLEncodedUtils.format( tempParams , "utf-8" );
		
		String str_enc_t = "";
		// Each call uses a fresh random 16-byte key written as hex, and the value sent is that key
		// string followed by the hex ciphertext; if encryption throws, "t" goes out empty.
		MCrypt mcrypt = new MCrypt();
		mcrypt.setKey( MCrypt.bytesToHex( CommonFunc.randomByte( 16 ) ) );
		
		try {
			str_enc_t = mcrypt.key + MCrypt.bytesToHex( mcrypt.encrypt( str_get_t ) );
		} 
		catch( Exception e ) {
			e.printStackTrace();
		}
		
		snRequest = new SnHttpRequest();
		snRequest.mHandler = set_device_complete;

		List<NameValuePair> Params = new ArrayList();
		Params.add( new BasicNameValuePair( "t" , str_enc_t ) );
		snRequest.snRequest( this , "get" , SnConfig.API_URL + SnConfig.URL_SET_DEVICE , Params );
	}
	
	/**
	 * A non-empty result_msg is shown in a dialog and the rest of the reply is ignored. Otherwise
	 * stored ages change only when result_code is "200". If the body is not valid JSON every value
	 * stays empty and nothing happens.
	 */
	private Handler set_device_complete = new Handler() {
		public void handleMessage( Message msg ) {
			super.handleMessage( msg );
			
			//////////////////////////////
			String result_code = "";
			String result_msg = "";
			String birth_age = "";
			String force_search_age_min = "";
			String force_search_age_max = "";
			
			JSONObject json = new JSONObject();
			//////////////////////////////
			
			try {
				json = new JSONObject( msg.obj.toString() );
				result_code = CommonFunc.getJsonObjectValue( json , "result_code" , "" );
				result_msg = CommonFunc.getJsonObjectValue( json , "result_msg" , "" );
                birth_age = CommonFunc.getJsonObjectValue( json, "birth_age", "" );
                force_search_age_min = CommonFunc.getJsonObjectValue( json, "force_search_age_min", "" );
                force_search_age_max = CommonFunc.getJsonObjectValue( json, "force_search_age_max", "" );
			}
			catch( JSONException e ) {
				e.printStackTrace();
			}
			
			if( !result_msg.equalsIgnoreCase( "" ) ) {
				// Alert
				AlertDialog.Builder builder = new AlertDialog.Builder( MainTabActivity.this )
					.setTitle( "" )
					.setMessage( result_msg )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int id ) {
							try {
								dialog.cancel();
								dialog.dismiss();
							}
							catch( Exception e ) { }
						}
					} )
					.setCancelable( true );
				
				builder.create().show();
			}
			else {
				if( result_code.equalsIgnoreCase( "200" ) ) {
					// 자료 설정
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( MainTabActivity.this );
					String preferences_birth_age = preferences.getString( "birth_age", "0" );
					String preferences_force_search_age_min = preferences.getString( "force_search_age_min", "0" );
					String preferences_force_search_age_max = preferences.getString( "force_search_age_max", "0" );
					
					// The block runs when at least one of birth_age, force_search_age_min or
					// force_search_age_max differs from its stored value and is neither empty nor
					// "0"; birth_age is then written as received, whichever of the three triggered
					// the block.
					if( !birth_age.equalsIgnoreCase( preferences_birth_age ) && !"".equalsIgnoreCase( birth_age ) && !"0".equalsIgnoreCase( birth_age ) 
					|| !force_search_age_min.equalsIgnoreCase( preferences_force_search_age_min ) && !"".equalsIgnoreCase( force_search_age_min ) && !"0".equalsIgnoreCase( force_search_age_min ) 
					|| !force_search_age_max.equalsIgnoreCase( preferences_force_search_age_max ) && !"".equalsIgnoreCase( force_search_age_max ) && !"0".equalsIgnoreCase( force_search_age_max ) ) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString( "birth_age", birth_age );
						
						// A new forced minimum replaces the stored one and resets the user's own
						// age range. Example: stored "0", server sends "20": force_search_age_min
						// becomes "20", search_age_min and search_age_max become "0", and both
						// labels get the case_total text.
						if( !force_search_age_min.equalsIgnoreCase( preferences_force_search_age_min ) && !"".equalsIgnoreCase( force_search_age_min ) && !"0".equalsIgnoreCase( force_search_age_min ) ) {
							editor.putString( "force_search_age_min", force_search_age_min );
							// reset search age range
							editor.putString( "search_age_min", "0" );
							editor.putString( "search_age_min_name" , getString( R.string.case_total ) );
							editor.putString( "search_age_max", "0" );
							editor.putString( "search_age_max_name", getString( R.string.case_total ) );
						}
						
						// Same rule for the forced maximum; if both limits change, the reset is
						// written twice before the single commit.
						if( !force_search_age_max.equalsIgnoreCase( preferences_force_search_age_max ) && !"".equalsIgnoreCase( force_search_age_max ) && !"0".equalsIgnoreCase( force_search_age_max ) ) {
							editor.putString( "force_search_age_max", force_search_age_max );
							// reset search age range
							editor.putString( "search_age_min", "0" );
							editor.putString( "search_age_min_name" , getString( R.string.case_total ) );
							editor.putString( "search_age_max", "0" );
							editor.putString( "search_age_max_name", getString( R.string.case_total ) );
						}
						
						editor.commit();
					}
				}
			}
		}
	};
	
    /**
     * Clears checkNoti and calls the count-check endpoint with reset set to noti_friends and
     * noti_chatting; request_noti handles the reply.
     */
    public void alert_noti() {
    	checkNoti = false;
    	SnHttpRequest snRequest = new SnHttpRequest();
    	snRequest.mHandler = request_noti;
    	
    	List<NameValuePair> tempParams = new ArrayList<NameValuePair>();
    	tempParams.add( new BasicNameValuePair( "reset" , "noti_friends, noti_chatting" ) );
    	snRequest.snRequest( this , "get" , SnConfig.API_URL + SnConfig.URL_CNT_CHECK , tempParams );
    }
    
    private Handler request_noti = new Handler() {
    	public void handleMessage( Message msg ) {
    		super.handleMessage( msg );
    		
    		// The literal reply "no session" wipes every default preference, login values
    		// included, and the dialog's OK button finishes the current main activity.
    		if( msg.obj.toString().equalsIgnoreCase( "no session" ) ) {
    			SharedPreferences.Editor editor = preferences.edit();
		    	editor.clear();
				editor.commit();
				
    			AlertDialog.Builder builder = new AlertDialog.Builder( MainTabActivity.this )
    			.setTitle( "" )
    			.setMessage( R.string.no_session )
    			.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
    				public void onClick( DialogInterface dialog, int id ) {
    					try {
    						dialog.cancel();
    						dialog.dismiss();
    						curActivity.finish();
    					}
    					catch( Exception e ) { }
    				}
    			} )
    			.setCancelable( true );
    			
    			try {
    				builder.create().show();
    			}
    			catch( Exception e ) {
    			}
    		}
    		else {
    			String noti_my = "0";
    			String noti_reply = "0";
    			String noti_friends = "0";
    			String noti_chatting = "0";
    			String noti_talk = "0";
    			String server_album = "";
    			String server_thumb = "";
    			String msg_server = "";
    			String msg_port = "";
    			String interstitial_ad = "";
    			String g_ad = "";
    			String b_ad = "";
    			String s_ad = "";
    			String ad_list = "[]";
    			
    			JSONObject json = null;
    			try {
    				// Fields are read in order, and a missing one throws and stops reading there;
    				// earlier fields keep what they parsed, and later ones keep their defaults.
    				json = new JSONObject( msg.obj.toString() );
    				noti_talk = (String)json.get( "noti_talk" );
    				noti_my = (String)json.get( "noti_my" );
    				noti_reply = (String)json.get( "noti_reply" );
    				noti_friends = (String)json.get( "noti_friends" );
    				noti_chatting = (String)json.get( "noti_chatting" );
    				
					server_album = (String)json.get( "server_album" );
					server_thumb = (String)json.get( "server_thumb" );
					msg_server = (String)json.get( "msg_server" );
					msg_port = (String)json.get( "msg_port" );
					interstitial_ad = (String)json.get( "interstitial_ad");
					g_ad = (String)json.get( "g_ad");
					b_ad = (String)json.get( "b_ad");
					s_ad = (String)json.get( "s_ad");
					ad_list = (String)json.get( "ad_list" );
    			} 
    			catch( JSONException e ) {
    				e.printStackTrace();
    			}
    			
				// A count of "0" or empty hides the badge, and any other value is shown as given;
				// noti_my and noti_reply go to MenuTalk instead of a tab badge.
				if( noti_talk.equalsIgnoreCase( "0" ) || noti_talk.equalsIgnoreCase( "" ) ) {
					menutab1.setCountHidden();
				}
				else {
					menutab1.setCount( noti_talk );
				}

    			if( MenuTalk.curActivity != null ) {
    				MenuTalk.curActivity.set_count( noti_my , noti_reply );
    			}
    			
    			if( noti_friends.equalsIgnoreCase( "0" ) || noti_friends.equalsIgnoreCase( "" ) ) {
    				menutab2.setCountHidden();
    			}
    			else {
    				menutab2.setCount( noti_friends );
    			}

    			if( noti_chatting.equalsIgnoreCase( "0" ) || noti_chatting.equalsIgnoreCase( "" ) ) {
    				menutab3.setCountHidden();
    			}
    			else {
    				menutab3.setCount( noti_chatting );
    			}
    			
    			// Server settings are looked at only if at least one is non-empty and not "0",
    			// with ad_list not "[]". Inside, each key is compared on its own and written only
    			// when it differs, so an empty or "0" value is also stored when it differs, as
    			// long as another field opened the block.
    			if( !( server_album.equalsIgnoreCase( "0" ) || server_album.equalsIgnoreCase( "" ) ) 
    					|| !( server_thumb.equalsIgnoreCase( "0" ) || server_thumb.equalsIgnoreCase( "" ) )
    					|| !( msg_server.equalsIgnoreCase( "0" ) || msg_server.equalsIgnoreCase( "" ) )
    					|| !( msg_port.equalsIgnoreCase( "0" ) || msg_port.equalsIgnoreCase( "" ) )
    					|| !( interstitial_ad.equalsIgnoreCase( "0" ) || interstitial_ad.equalsIgnoreCase( "" ) )
    					|| !( g_ad.equalsIgnoreCase( "0" ) || g_ad.equalsIgnoreCase( "" ) )
    					|| !( b_ad.equalsIgnoreCase( "0" ) || b_ad.equalsIgnoreCase( "" ) )
    					|| !( s_ad.equalsIgnoreCase( "0" ) || s_ad.equalsIgnoreCase( "" ) )
    				    || !( "[]".equalsIgnoreCase( ad_list ) || "".equalsIgnoreCase( ad_list ) ) ) {
    				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( MainTabActivity.this );
    				String preferences_server_album = preferences.getString( "server_album" , "" );
    				String preferences_server_thumb = preferences.getString( "server_thumb" , "" );
    				String preferences_msg_server = preferences.getString( "msg_server" , "" );
    				String preferences_msg_port = preferences.getString( "msg_port" , "" );
    				// Ad keys fall back to SnConfig defaults, so a server value equal to the
    				// default is not written even if the key was never stored.
    				String preferences_interstitial_ad = preferences.getString( "interstitial_ad" , SnConfig.INTERSTITIAL_AD );
    				String preferences_g_ad = preferences.getString( "g_ad" , SnConfig.G_AD );
    				String preferences_b_ad = preferences.getString( "b_ad" , SnConfig.B_AD );
    				String preferences_s_ad = preferences.getString( "s_ad" , SnConfig.S_AD );
    				String preferences_ad_list = MainTabActivity.this.preferences.getString( "ad_list" , "[]" );
    				
    				if( !server_album.equalsIgnoreCase( preferences_server_album )
    					|| !server_thumb.equalsIgnoreCase( preferences_server_thumb )
    					|| !msg_server.equalsIgnoreCase( preferences_msg_server )
    					|| !msg_port.equalsIgnoreCase( preferences_msg_port )
    					|| !preferences_interstitial_ad.equalsIgnoreCase( interstitial_ad )
    					|| !preferences_g_ad.equalsIgnoreCase( g_ad )
    					|| !preferences_b_ad.equalsIgnoreCase( b_ad )
    					|| !preferences_s_ad.equalsIgnoreCase( s_ad )
    					|| !preferences_ad_list.equalsIgnoreCase( ad_list ) ) {
    					
    					SharedPreferences.Editor editor = preferences.edit();
	    				if( !server_album.equalsIgnoreCase( preferences_server_album ) ) {
	    					editor.putString( "server_album" , server_album );
	    				}
	    				if( !server_thumb.equalsIgnoreCase( preferences_server_thumb ) ) {
	    					editor.putString( "server_thumb" , server_thumb );
	    				}
	    				if( !msg_server.equalsIgnoreCase( preferences_msg_server ) ) {
	    					editor.putString( "msg_server" , msg_server );
	    				}
	    				if( !msg_port.equalsIgnoreCase( preferences_msg_port ) ) {
	    					editor.putString( "msg_port" , msg_port );
	    				}
	    				if( !interstitial_ad.equalsIgnoreCase( preferences_interstitial_ad ) ) {
	    					editor.putString( "interstitial_ad" , interstitial_ad );
	    				}
	    				if( !g_ad.equalsIgnoreCase( preferences_g_ad ) ) {
	    					editor.putString( "g_ad" , g_ad );
	    				}
	    				if( !b_ad.equalsIgnoreCase( preferences_b_ad ) ) {
	    					editor.putString( "b_ad" , b_ad );
	    				}
	    				if( !s_ad.equalsIgnoreCase( preferences_s_ad ) ) {
	    					editor.putString( "s_ad" , s_ad );
	    				}
	    				if( !preferences_ad_list.equalsIgnoreCase( ad_list ) ) {
	    					editor.putString( "ad_list" , ad_list );
	    				}
	    				editor.commit();
    				}
    			}
    		}
    	}
    };
    
    /**
     * All preference changes here share one editor that is committed before setCurTab replays any
     * pending tab request.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	String paid_view_photos = "";
    	String data_must_event = "";
    	
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
    	SharedPreferences.Editor editor = preferences.edit();
    	
    	resume_count++;
    	paid_view_photos = preferences.getString( "paid_view_photos", "0" );
    	data_must_event = preferences.getString( "data_must_event", "0" );
    	
    	// use_count is persisted across launches and grows by one on every resume.
    	int use_count = preferences.getInt( "use_count", 0 );
    	use_count++;
    	
		// The review prompt appears only on exactly the hundredth resume counted by use_count, and
		// only while paid_view_photos is "0".
		if( paid_view_photos.equalsIgnoreCase( "0" ) && use_count == 100 ) {
			AlertDialog.Builder builder = new AlertDialog.Builder( MainTabActivity.this )
			.setTitle( "" )
			.setMessage( getString( R.string.event_review ) )
			.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int id ) {
					Intent intent = new Intent( Intent.ACTION_VIEW );
					intent.setData( Uri.parse( SnConfig.URL_THIS_APP ) );
					startActivity( intent );
					
					try {
						dialog.cancel();
						dialog.dismiss();
					}
					catch( Exception e ) { }
				}
			} )
			.setNegativeButton( R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int id ) {
					try {
						dialog.cancel();
						dialog.dismiss();
					}
					catch( Exception e ) { }
				}
			} )
			.setCancelable( false );
			
			try {
				builder.create().show();
			}
			catch( Exception e ) {
			}
		}
		
		// A pending data_must_event grants paid_view_photos, clears itself in the same commit and
		// shows a confirmation.
		if( "1".equalsIgnoreCase( data_must_event ) ) {
			editor.putString( "paid_view_photos", "1" );
			editor.putString( "data_must_event", "0" );
			
			AlertDialog.Builder builder = new AlertDialog.Builder( MainTabActivity.this )
			.setTitle( "" )
			.setMessage( String.format( getString( R.string.event_review_done ), getString( R.string.purchase_photos_title ) ) )
			.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int id ) {
					try {
						dialog.cancel();
						dialog.dismiss();
					}
					catch( Exception e ) { }
				}
			} )
			.setCancelable( true );
			
			try {
				builder.create().show();
			}
			catch( Exception e ) {
			}
		}
		
		editor.putInt( "use_count", use_count );
    	
    	String paid_no_ad = preferences.getString( "paid_no_ad" , "0" );
		
    	if( adView != null ) {
			long now_time = System.currentTimeMillis();
			long ad_time = preferences.getLong( "last_ad_time" , 0 );
			
    		if( !paid_no_ad.equalsIgnoreCase( "1" ) && !SnConfig.AGENT_TYPE.equalsIgnoreCase( "12" ) ) {
    			// Loads a new interstitial when at least 181000 ms have passed since the last
    			// load, or when the stored time lies in the future. Example: last_ad_time 1000000
    			// and now 1182000 gives 182000, so it loads and stores 1182000; with now 1100000
    			// the gap is 100000 and nothing loads.
    			if( now_time - ad_time >= 181000 || ad_time > now_time ) {
	    			adView.loadInterstitial();
	    			editor.putLong( "last_ad_time", now_time );
    			}
    		}
    	}
		
		// A set checkNoti triggers one count refresh, and alert_noti clears the flag.
		if( checkNoti ) {
			alert_noti();
		}
    	
    	editor.commit();
    	
    	
    	// With an empty tag, only a pending "cur_tab" request can change the tab.
    	setCurTab( "" );
    	
    	// Shows an interstitial from this instance's fifth resume on, on resumes where use_count
    	// is even, under the same paid_no_ad and agent type conditions as loading. Example:
    	// resume_count 6 with use_count 42 shows one; with use_count 43 it does not.
    	if( resume_count >= 5 && use_count%2 == 0 && MainTabActivity.curActivity != null && MainTabActivity.curActivity.adView != null ) {
    		if( !paid_no_ad.equalsIgnoreCase( "1" ) && !SnConfig.AGENT_TYPE.equalsIgnoreCase( "12" ) ) {
    			MainTabActivity.curActivity.adView.showInterstitial();
    		}
    	}
    }
    
    @Override
    protected void onPause() {
		// Leaving the screen cancels the exit hint and disarms the two-press exit.
		try {
			finishToast.cancel();
		}
		catch( Exception e ) {
		}
		isFinish = false;
    	
    	super.onPause();
    }
    
	/**
	 * Without ads (paid_no_ad "1" or agent type "12"), the first press shows finishToast and the
	 * second closes. With ads and a loaded interstitial, the first press schedules it 300 ms later
	 * and the second closes; without one, closePop asks instead. With no curActivity or adView, it
	 * closes at once.
	 */
	@Override
	public void onBackPressed() {
		if( curActivity != null && curActivity.adView != null ) {
			String paid_no_ad = preferences.getString( "paid_no_ad" , "0" );
			
			if( paid_no_ad.equalsIgnoreCase( "1" ) || SnConfig.AGENT_TYPE.equalsIgnoreCase( "12" ) ) {
				if( isFinish ) {
					try {
						finishToast.cancel();
					}
					catch( Exception e ) {
					}
					
					appClose( false );
					super.onBackPressed();
				}
				else {	
					isFinish = true;
					
					try {
						finishToast.show();
					}
					catch( Exception e ) {
					}
				}
			}
			else {
				if( adView == null || adView.isLoadedInterstitial() ) {
					if( isFinish ) {
						// The queued interstitial display is removed so it cannot fire while
						// closing.
						if( adHandler != null && adRunnable != null ) {
							adHandler.removeCallbacks( adRunnable );
						}
						
						appClose( false );
						super.onBackPressed();
					}
					else {
						isFinish = true;
						
						if( adHandler == null ) {
							adHandler = new Handler();
						}
						
						if( adRunnable == null ) {
							adRunnable = new Runnable() {
								public void run() {
									if( MainTabActivity.this != null ) {
										if( adView != null ) {
											adView.displayInterstitial();
										}
									}
								}
							};
						}
						
						if( adHandler != null && adRunnable != null ) {
							adHandler.postDelayed( adRunnable, 300 );
						}
					}
				}
				else {
					// Confirming in closePop calls appClose(true), which finishes the activity
					// itself because no super.onBackPressed follows on that path.
					closePop();
				}
			}
		}
		else {
			appClose( false );
			super.onBackPressed();
		}
	}
    
	/**
	 * OK or the back key closes the app, and Cancel only dismisses. The key listener returns true
	 * for every key, so the dialog consumes all key events. The dialog is shown only while
	 * curActivity is set.
	 */
	public void closePop() {
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage( R.string.btn_exit_desc );
		builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog , int which ) {
				appClose( true );
			}
		} );
		builder.setNegativeButton( R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog , int which ) {
				try {
					dialog.cancel();
					dialog.dismiss();
				}
				catch( Exception e ) { }
			}
		} );
		builder.setOnKeyListener( new DialogInterface.OnKeyListener() {
			public boolean onKey( DialogInterface dialog , int keyCode , KeyEvent event ) {
				if( keyCode == KeyEvent.KEYCODE_BACK ) {
					try {
						dialog.cancel();
						dialog.dismiss();
					}
					catch( Exception e ) { }
					appClose( true );
				}
				return true;
			}
		} );
	
		if( curActivity != null ) {
			try {
				builder.create().show();
			}
			catch( Throwable e ) {
			}
		}
	}
	
	/**
	 * Closes snConnection, then posts a process kill 1000 ms later through the static resHandler,
	 * giving the activity time to finish; the next onCreate cancels it if the app starts again
	 * sooner. finish is true only from closePop, where nothing else finishes the activity.
	 */
	public void appClose( boolean finish ) {
		if( snConnection != null ) {
			snConnection.snDisConnection();
			snConnection = null;
		}
		
		if( resHandler == null ) {
			resHandler = new Handler();
		}
		
		if( resRunnable == null ) {
			resRunnable = new Runnable() {
				public void run() {
					android.os.Process.killProcess( android.os.Process.myPid() );
				}
			};
		}
		
		if( resHandler != null && resRunnable != null ) {
			resHandler.postDelayed( resRunnable , 1000 );
		}
		
		if( finish ) {
			finish();
		}
	}
    
	/**
	 * Every touch, before normal dispatch, cancels the exit hint and disarms the pending second
	 * back press.
	 */
	@Override
	public boolean dispatchTouchEvent( MotionEvent ev ) {
		try {
			finishToast.cancel();
		}
		catch( Exception e ) {
		}

		isFinish = false;
		
		return super.dispatchTouchEvent(ev);
	}
    
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
	}
    
	/**
	 * Releases the ad view and the connection and clears the static curActivity, so code holding
	 * curActivity sees null afterwards.
	 */
	@Override
	protected void onDestroy() {
		if( adView != null ) {
			adView.adDestroy();
			adView = null;
		}
		
		if( snConnection != null ) {
			snConnection.snDisConnection();
			snConnection = null;
		}
		
		try {
			finishToast.cancel();
		}
		catch( Exception e ) {
		}
		
		curActivity = null;
		
		super.onDestroy();
	}    
}
