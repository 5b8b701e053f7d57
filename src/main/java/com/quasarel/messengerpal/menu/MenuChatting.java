/*
 * Shows the chat room list as a web page inside an SnView, which sits in a pull-to-refresh layout,
 * and reloads that page on pull, on request or after a failed load. The static curActivity lets
 * other classes reach the live screen so they can reload the list, ask the page to check for new
 * messages or update a room's last message. The string isEdit mirrors whether the page is in edit
 * mode: the menu key toggles it, and reloads, resume and back reset it.
 */
package com.quasarel.messengerpal.menu;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.messengerpal.CommonActivity;
import com.quasarel.messengerpal.CommonFunc;
import com.quasarel.messengerpal.MainTabActivity;
import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

// 채팅방 목록
public class MenuChatting extends CommonActivity {
	/**
	 * Rebuilt on every setupWidgets call and destroyed in onDestroy; loadWeb, list_refresh and the
	 * page calls all need it to be non-null.
	 */
	private SnView mySnView;
	/**
	 * Edit-mode flag as a string: "0" is normal and "1" is edit mode; the code only ever sets
	 * these two values.
	 */
	private String isEdit;
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no list screen is alive.
	 */
	public static MenuChatting curActivity;
	public LinearLayout main_layout;
	private SwipeRefreshLayout swipeLayout;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate so the base class already sees the new value during its
		// own onCreate.
		active_check = false;
		super.onCreate(savedInstanceState);
		if(MainTabActivity.curActivity != null)MainTabActivity.curActivity.changeSelect("tab_chatting");
		curActivity = this;
		isEdit = "0";
		
		// Must run before loadWeb, because loadWeb dereferences mySnView.
		setupWidgets(true);
		loadWeb();
		// 애드 적용 위치
		String b_ad = CommonFunc.getSession(this, "b_ad", "1");
		// Only when the "b_ad" session value is "2" does the base-class ad field point at this
		// screen's layout; the default "1" leaves it untouched.
		if(b_ad.equalsIgnoreCase("2")) {
			ad_main_layout = main_layout;
		}
    }
	
	/**
	 * Tears down any earlier SnView and swipe layout, swallowing errors so the rebuild still
	 * proceeds. It then nests a new SnView in a SwipeRefreshLayout inside a vertical LinearLayout
	 * that becomes the content view.
	 */
	public void setupWidgets(Boolean doLoading) {
		if(mySnView != null) {
			try {
				ViewGroup parentView = (ViewGroup)mySnView.getParent();
				if(parentView != null) parentView.removeView(mySnView);
				mySnView.destroy();
				mySnView = null;
			}catch(Exception e) {}
		}
		if(swipeLayout != null) {
			try {
				ViewGroup parentView = (ViewGroup)swipeLayout.getParent();
				if(parentView != null) parentView.removeView(swipeLayout);
				swipeLayout = null;
			}catch(Exception e) {}
		}
		// 뷰페이지 설정
		mySnView = new SnView(this);
		mySnView.loadWebView();
		mySnView.do_loading = doLoading;
		mySnView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		// 스와이프 설정
		swipeLayout = new SwipeRefreshLayout(this);
		swipeLayout.setColorSchemeResources(
			R.color.loading1, R.color.loading2, R.color.loading3, R.color.loading4
		);
		// Pulling down reloads the whole list page through loadWeb.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
				loadWeb();
            }
        });
		// Hands the spinner layout to the view; onPause stops this same instance.
		mySnView.swipeLayout = swipeLayout;
		swipeLayout.addView(mySnView);
		// 전체 레이아웃
		main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		main_layout.addView(swipeLayout);
		setContentView(main_layout);
	}
	// 채팅 목록 불러오기
	public void loadWeb() {
		isEdit = "0";
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		mySnView.query = query;
		mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_CHATTING);
	}
	// 새 채팅메시지 확인
	public void refresh_check() {
		mySnView.loadUrl("javascript:Chatting.refresh_check();");
	}
	// 채팅 목록 새로고침
	public void list_refresh() {
		isEdit = "0";
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		mySnView.query = query;
		mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_CHATTING);
	}
	// 마지막 메시지 변경
	public void setLastMsg(String room_id, String last_msg) {
		if(last_msg != null && !last_msg.equalsIgnoreCase("")) {
			try{
				mySnView.loadUrl("javascript:Chatting.set_last_msg('"+room_id+"', '"+URLEncoder.encode(last_msg)+"');");
			}catch(Exception e) {}
		}
	}
	// 메뉴버튼 클릭
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key flips "0" to "1" and calls all_edit, or flips "1" to "0" and calls
		// remove_edit. It consumes the key in either case.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			if(isEdit.equalsIgnoreCase("0")) {
				isEdit = "1";
				mySnView.loadUrl("javascript:Chatting.all_edit();");
			}else if(isEdit.equalsIgnoreCase("1")) {
				isEdit = "0";
				mySnView.loadUrl("javascript:Chatting.remove_edit();");
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume() {
		super.onResume();
		isEdit = "0";
		if(mySnView != null) {
			// A failed earlier load triggers a full reload and clears the failure flag; otherwise
			// the page is notified only when no load is in progress.
			if(mySnView.is_fail) {
				List<NameValuePair> query = new ArrayList<NameValuePair>();
				mySnView.query = query;
				mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_CHATTING);
				mySnView.is_fail = false;
			}else{
				if(!mySnView.is_loading) mySnView.loadUrl("javascript:Chatting.onResume();");
			}
		}
	}
	
	@Override
	protected void onPause() {
		// Stops any visible refresh spinner before the screen leaves the foreground.
		swipeLayout.setRefreshing(false);
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// In edit mode, back only leaves edit mode; otherwise the press is passed to the hosting
		// parent activity.
		if(isEdit.equalsIgnoreCase("1")) {
			isEdit = "0";
			mySnView.loadUrl("javascript:Chatting.remove_edit();");
		}else getParent().onBackPressed();
	}
	@Override 
	public void onConfigurationChanged (Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		// 뷰페이지 해제
		if(mySnView != null) {
			// The view is detached from its parent before it is destroyed.
			ViewGroup parentView = (ViewGroup)mySnView.getParent();
			if(parentView != null) parentView.removeView(mySnView);
			mySnView.destroy();
			mySnView = null;
		}
		curActivity = null;
		super.onDestroy();
	}
}
