/*
 * Shows the people tab as an SnView inside a SwipeRefreshLayout, loading FILE_MENU_PEOPLE with
 * search filters read from the default SharedPreferences plus a max_id. onCreate selects the
 * people tab, builds the view, loads the first set with max_id "0" and may show a one-time request
 * notice. A pull to refresh repeats that first load. loadNextPage rebuilds the whole view before
 * loading from a given max_id, so each page replaces the previous one instead of adding to it.
 */
package com.quasarel.messengerpal.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

public class MenuPeople extends CommonActivity {
	/**
	 * Replaced on every setupWidgets call, and so on every loadNextPage.
	 */
	private SnView mySnView;
	
	public static MenuPeople curActivity;
	
	// 새로고침
	private SwipeRefreshLayout swipeLayout;
	
	public LinearLayout main_layout;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		active_check = false;
		
        super.onCreate(savedInstanceState);
        
        if( MainTabActivity.curActivity != null )
        	MainTabActivity.curActivity.changeSelect("tab_people");
        
        curActivity = this;
        setupWidgets();
        // "0" is the same max_id the refresh listener uses, so a refresh always returns to the
        // first set.
        loadMaxId("0");
        
        // 요청 처리 alert
        openAlert();
        
        if( CommonFunc.getSession( this, "b_ad", "1" ).equalsIgnoreCase("2") )// 광고 구해진 경우
			ad_main_layout = main_layout;
    }
	
	public void setupWidgets() {
		// Teardown errors are ignored so a new view is always built; the old swipe layout is only
		// detached, not destroyed.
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
		
		mySnView = new SnView(MenuPeople.this); 	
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
	        	loadMaxId("0");
	        }
	    });
		
	    mySnView.swipeLayout = swipeLayout;
	    swipeLayout.addView(mySnView);
	    
        main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		main_layout.addView(swipeLayout);
		
		setContentView(main_layout);
	}
	
	/**
	 * Calling setupWidgets first discards the current SnView and its swipe layout, so the loaded
	 * content is dropped and setContentView runs again before the next set loads.
	 */
	public void loadNextPage( String max_id ){
		setupWidgets();
		loadMaxId( max_id );
	}
	
	/**
	 * All values are read as strings with defaults. With nothing saved, the request carries
	 * opt_gender "0", both age bounds "0", both forced age bounds "0", opt_location "114",
	 * opt_city "0" and the given max_id. The list is assigned to the view's query just before
	 * loadUrl.
	 */
	public void loadMaxId( String max_id ){
		// 검색 조건
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // 성별
        String opt_gender = preferences.getString("search_gender", "0");
        // 나이
        String opt_age_min = preferences.getString("search_age_min", "0");
        // 나이
        String opt_age_max = preferences.getString("search_age_max", "0");
        
        // The force_search_age values are read and sent as their own parameters alongside the
        // regular age bounds.
        String force_opt_age_min = preferences.getString("force_search_age_min", "0");
        String force_opt_age_max = preferences.getString("force_search_age_max", "0");
        
        // 국가
        String opt_location = preferences.getString("search_location", "114");
        // 도시
        String opt_city = preferences.getString("search_city", "0");
        
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		query.add( new BasicNameValuePair( "opt_gender", opt_gender ) );
		query.add( new BasicNameValuePair( "opt_age_min", opt_age_min ) );
		query.add( new BasicNameValuePair( "opt_age_max", opt_age_max ) );
		query.add( new BasicNameValuePair( "force_opt_age_min", force_opt_age_min ) );
		query.add( new BasicNameValuePair( "force_opt_age_max", force_opt_age_max ) );
		query.add( new BasicNameValuePair( "opt_location", opt_location ) );
		query.add( new BasicNameValuePair( "opt_city", opt_city ) );
		query.add( new BasicNameValuePair( "max_id", max_id ) );
	    mySnView.query = query;
	    
	    mySnView.loadUrl( SnConfig.FILE_URL + SnConfig.FILE_MENU_PEOPLE );
	}
	
	/* function : 요청 처리 alert */
	public void openAlert(){
		// The notice shows only when is_alert is "1". The value is changed to "2" with commit
		// before the dialog is built, so the notice does not show again even if building or
		// showing the dialog throws. Any other value does nothing.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String is_alert = preferences.getString("is_alert", "0");
        
        if( is_alert.equalsIgnoreCase("1") ){
	        SharedPreferences.Editor editor = preferences.edit();
			editor.putString("is_alert", "2");
			editor.commit();
		
			try{
				AlertDialog alertDialog = new AlertDialog.Builder( MenuPeople.this )
					.setTitle("")
					.setMessage( getString(R.string.request_alert_msg) )
					.setPositiveButton(android.R.string.ok,
				    new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	// The dialog is cancelled and then dismissed, and any failure is
				        	// ignored.
				        	try{
					            dialog.cancel();
					            dialog.dismiss();
				        	}catch(Exception e){}
				        }
				    })
				    .setCancelable(true)
				    .create();
			
				alertDialog.show();
			}catch( Exception e ) {
				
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
