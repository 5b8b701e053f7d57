/*
 * Shows one chat room: a web page draws the conversation, and a native row below it holds a text
 * field and a send button. The room id comes from the intent extra "room_id" and goes with the
 * page load and with every posted message. A send posts the text, clears the field and disables
 * the button. Any reply schedules resRunnable 3 seconds later, which re-enables the button, tells
 * the page to fetch new messages and calls the tab host's initConnection. The screen opens only
 * while the tab host exists, and it pauses the host's ad on create and resumes it on destroy.
 */
package com.quasarel.messengerpal.menu;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quasarel.messengerpal.CommonActivity;
import com.quasarel.messengerpal.CommonFunc;
import com.quasarel.messengerpal.MainApplication;
import com.quasarel.messengerpal.MainTabActivity;
import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnHttpRequest;
import com.quasarel.messengerpal.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuChattingRoom extends CommonActivity {
	private LinearLayout main_layout;
	private LinearLayout input_layout;
	private Button input_submit;
	private LinearLayout ad_layout;
	
	/**
	 * Read from the intent in setupWidgets; it is null if the extra is absent.
	 */
	public String room_id;
	/**
	 * Set only when the tab host exists. onDestroy clears it only if it still points at this
	 * instance, so an older room closing does not clear a newer one.
	 */
	public static MenuChattingRoom curActivity;
	private SnView mySnView;
	/**
	 * Screen density, assigned before setupWidgets because the send button width depends on it; at
	 * density 2.0 the 70 dp button is 140 px.
	 */
	private float dp_scale = 0;
	// 채팅방레이아웃
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 생성엑티비티확인
		if(MainTabActivity.curActivity != null) {
			curActivity = this;
		}else{
			// finish alone does not stop the rest of onCreate, so the return skips setup.
			finish();
			return;
		}
		dp_scale = getResources().getDisplayMetrics().density;
		setupWidgets();
		// 애드 정지
        if(MainTabActivity.curActivity != null && MainTabActivity.curActivity.adView != null) {
        	// Paired with adResume in onDestroy; failures are ignored.
        	try{MainTabActivity.curActivity.adView.adPause();}catch(Exception e) {}
        }
    }
	
	/**
	 * Inserts a black ad container at the top of main_layout, so main_layout must already exist.
	 * It is skipped when the "paid_no_ad" preference is "1" or AGENT_TYPE is "12". The bottom
	 * padding is AD_BOARD dp rounded to px; for example, 5 at density 1.5 gives (int)(7.5+0.5) =
	 * 8.
	 */
	private void addAd(String tag) {
		String paid_no_ad = PreferenceManager.getDefaultSharedPreferences(this).getString("paid_no_ad", "0");
		if(!paid_no_ad.equalsIgnoreCase("1") && !SnConfig.AGENT_TYPE.equalsIgnoreCase("12")) {
			float dps = getResources().getDisplayMetrics().density;
			int marginPadding = (int)(SnConfig.AD_BOARD*dps+0.5f);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ad_layout = new LinearLayout(this);
			ad_layout.setLayoutParams(layoutParams);
			ad_layout.setOrientation(LinearLayout.VERTICAL);
			ad_layout.setGravity(Gravity.CENTER);
			ad_layout.setBackgroundColor(Color.BLACK);
			ad_layout.setPadding(0, 0, 0, marginPadding);
			main_layout.addView(ad_layout, 0);
		}
	}
	// 위젯생성
	public void setupWidgets() {
		final EditText input_field;
		final Handler resHandler;
		final Runnable resRunnable;
		LinearLayout.LayoutParams params;
		LinearLayout ad;
		// 대화방 정보
		room_id = getIntent().getStringExtra("room_id");
		main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		
		// Weight 1 lets the text field take all the width the fixed-size button leaves.
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		// 채팅 전송 부분 입력창
		input_layout = new LinearLayout(this);
		input_layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		input_layout.setBackgroundResource(R.drawable.chatting_room_input);
		// 메시지 입력 부분
		input_field = new EditText(this);
		input_field.setLayoutParams(params);
		input_field.setTextSize(TypedValue.COMPLEX_UNIT_SP, CommonFunc.font_size(18));
		// 버튼부분
		input_submit = new Button(this);
		input_submit.setLayoutParams(new ViewGroup.LayoutParams((int)(70 * dp_scale), ViewGroup.LayoutParams.MATCH_PARENT));
		input_submit.setTextSize(14);
		input_submit.setText(R.string.btn_send);
		input_submit.setPadding(0, 0, 0, 0);
		
		// Created on the main thread in onCreate, so resRunnable runs on the UI thread.
		resHandler = new Handler();
		// 전송 응답 후 버튼 상태 복구 및 새 메시지 확인
		resRunnable = new Runnable() {
			@Override
			public void run() {
				// Acts only while the button is still disabled, so a late run after the state was
				// restored does nothing.
				if(input_submit.isEnabled() == false) {
					changeSend("default");
					if(mySnView != null) mySnView.loadUrl("javascript:ChattingRoom.new_msg();");
					if(MainTabActivity.curActivity != null) MainTabActivity.curActivity.initConnection();
				}
			}
            };
		// 버튼 동작부분
		input_submit.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	            String msg = input_field.getText().toString().trim();
	            
	            // The text is trimmed, so blank or whitespace-only input sends nothing.
	            if(!msg.equalsIgnoreCase("")) {
	            	MainApplication.isForeground = true;
	            	// Cancels a restore still pending from an earlier send, so only the latest
	            	// reply schedules one.
	            	resHandler.removeCallbacks(resRunnable);
	            	// 전송 HTTP 요청
	            	SnHttpRequest sendHttp = new SnHttpRequest();
	        		sendHttp.mHandler = new Handler() {
	        			@Override
	        			public void handleMessage(Message m) {
	        				super.handleMessage(m);
	        				// Any message delivered here, success or failure alike, restores the
	        				// button 3000 ms later.
	        				resHandler.postDelayed(resRunnable, 3000);
	        			}
	        		};
	        		List<NameValuePair> query = new ArrayList<NameValuePair>();
	        		query.add(new BasicNameValuePair("room_id", room_id));
	        		query.add(new BasicNameValuePair("msg", msg));
	        		sendHttp.snRequest(MenuChattingRoom.this, "post", SnConfig.API_URL + SnConfig.URL_INSERT_MSG, query);
	                // The field is cleared and the button disabled as soon as the request starts,
	                // before any reply.
	                input_field.setText("");
	                changeSend("sending");
	            } 
	        }
        });
		input_layout.addView(input_field);
		input_layout.addView(input_submit);
		// WebView 부분
		LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		mySnView = new SnView(this);
		mySnView.loadWebView();
		mySnView.do_loading = false;
		// The room id travels with the page load so the page knows which conversation to show.
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		query.add(new BasicNameValuePair("room_id", room_id));
		mySnView.query = query;
		mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_CHATTING_ROOM);
		mySnView.setLayoutParams(viewParams);
		
		// Weight 1 makes the wrapper fill the height above the input row.
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		ad = new LinearLayout(this);
		ad.setLayoutParams(params);
		ad.addView(mySnView);
		
		mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.addView(ad);
		main_layout.addView(input_layout);
		setContentView(main_layout);
	}
	
	
	@SuppressLint("NewApi")
	private void softLayoutType() {
		// Catches Throwable rather than Exception so that a missing method on older platforms,
		// which is an Error, does not crash.
		try{
		   mySnView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}catch(Throwable t) {
		   
		}
	}
	
	/**
	 * Only "sending", in any letter case, disables the button; every other value restores it.
	 */
	public void changeSend(String state) {
		if(state.equalsIgnoreCase("sending")) {
			input_submit.setText(R.string.sending);
			input_submit.setEnabled(false);
		}else{
			input_submit.setText(R.string.btn_send);
			input_submit.setEnabled(true);
		}
	}
	// 새 메시지 도착
	public void newMsg() {
		// Null-checked because other code may call this through curActivity while the view is
		// being torn down.
		if(mySnView != null) mySnView.loadUrl("javascript:ChattingRoom.new_msg();");
	}
	// 읽음 처리
	public void readMsg() {
		if(mySnView != null) mySnView.loadUrl("javascript:ChattingRoom.read_msg();");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page is notified only when no load is running; onPause follows the same rule.
		if(mySnView != null && !mySnView.is_loading) mySnView.loadUrl("javascript:ChattingRoom.onResume();");
	}
	
	@Override
	protected void onPause() {
		if(mySnView != null && !mySnView.is_loading) mySnView.loadUrl("javascript:ChattingRoom.onPause();");
		super.onPause();
	}
	
	@Override 
	public void onConfigurationChanged (Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		// 애드 재생
        if(MainTabActivity.curActivity != null && MainTabActivity.curActivity.adView != null) {
        	// Resumes the tab host's ad that onCreate paused.
        	try{MainTabActivity.curActivity.adView.adResume();}catch(Exception e) {}
        }
		// 뷰페이지 해제
		if(mySnView != null) {
			ViewGroup parentView = (ViewGroup)mySnView.getParent();
			if(parentView != null) parentView.removeView(mySnView);
			mySnView.destroy();
			mySnView = null;
		}
		if (curActivity == this) curActivity = null;
		super.onDestroy();
	}
}
