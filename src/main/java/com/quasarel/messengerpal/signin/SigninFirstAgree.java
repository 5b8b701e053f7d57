/*
 * Shows the sign-up agreement page in a web view, then sends the user to the next sign-in step.
 * onCreate builds the views and loads the agreement file for the app language. On Android 6.0 and
 * later it also requests storage, camera, phone and account permissions, closing the screen when
 * certain ones are denied. clickNext sends Korean-language builds straight to SigninAuth. Other
 * builds first ask the server for the caller's country and then go to SigninPhoneAuth for KR or
 * SigninFirstPlus otherwise. Each resume checks a stored under-14 flag that can block the user
 * with a dialog.
 */
package com.quasarel.messengerpal.signin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.messengerpal.CommonFunc;
import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnHttpRequest;
import com.quasarel.messengerpal.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SigninFirstAgree extends Activity {
	/**
	 * Holds the live instance from onCreate until onDestroy clears it; clickNext finishes the
	 * screen through it.
	 */
	public static SigninFirstAgree curActivity;
	
	private SnView mySnView;
	private SwipeRefreshLayout swipeLayout;
	public LinearLayout main_layout;
	private AlertDialog.Builder builder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		curActivity = this;
		
		setupWidgets();
		
		// setupWidgets must run first, because loadWeb writes to mySnView, which setupWidgets
		// creates.
		loadWeb("0");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//안드로이드 6.0 이상에서는 별도로 권한 확인
			check_permission();
		}
	}
	
	/**
	 * Requests all five permissions with request code 1 if any of the four checked ones is denied.
	 * GET_ACCOUNTS is requested but not checked, so it alone never triggers a request.
	 */
	@SuppressLint("NewApi")
	public void check_permission() {
		int read_storage_permission_check = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		int write_storage_permission_check = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int camera_permission_check = checkSelfPermission(Manifest.permission.CAMERA);
		int phone_permission_check = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
		
		// 외부 저장소 권한 체크
		if (read_storage_permission_check == PackageManager.PERMISSION_DENIED || 
				write_storage_permission_check == PackageManager.PERMISSION_DENIED || 
				camera_permission_check == PackageManager.PERMISSION_DENIED || 
				phone_permission_check == PackageManager.PERMISSION_DENIED
				) {
			// 권한 요청(권한 허용과 비허용에 대한 결과를 받기 위해 requestPermissions() 메소드를 사용한다.
			String[] strPermission2 = { 
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.CAMERA,
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.GET_ACCOUNTS,
					};
			
			requestPermissions(strPermission2, 1);
		}
	}
	
	// 권한 설정 요청 결과 처리
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Walks the parallel permissions and grantResults arrays. A denial of any of the four
			// checked permissions finishes the screen, and finish can run more than once if
			// several are denied. GET_ACCOUNTS results and requestCode are not examined.
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int grantResult = grantResults[i];

				if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					if (grantResult == PackageManager.PERMISSION_GRANTED) {
					} else { // 권한 허용을 거부할 경우 어플을 종료시킨다.
						finish();
					}
				} else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (grantResult == PackageManager.PERMISSION_GRANTED) {
					} else { // 권한 허용을 거부할 경우 어플을 종료시킨다.
						finish();
					}
				} else if (permission.equals(Manifest.permission.CAMERA)) {
					if (grantResult == PackageManager.PERMISSION_GRANTED) {
					} else { // 권한 허용을 거부할 경우 어플을 종료시킨다.
						finish();
					}
				} else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
					if (grantResult == PackageManager.PERMISSION_GRANTED) {
					} else { // 권한 허용을 거부할 경우 어플을 종료시킨다.
						finish();
					}
				}
			}
		}
	}

	// 화면을 설정해주는 함수
	public void setupWidgets() {
		//layout class 초기화
		if(mySnView != null) {
			// Tears down any earlier web view and swipe layout so setupWidgets can run again
			// without leaving old views attached; removal errors are ignored.
			try {
				ViewGroup vg = (ViewGroup)(mySnView.getParent());
				if(vg != null) vg.removeView(mySnView);
				
				mySnView.destroy();
				mySnView = null;
			} catch(Exception e) {}
		}
		if(swipeLayout != null) {
			try {
				ViewGroup vg = (ViewGroup)(swipeLayout.getParent());
				if(vg != null) vg.removeView(swipeLayout);
				swipeLayout = null;
			} catch(Exception e) {}
		}
		//layout class 생성
		mySnView = new SnView(this);
		mySnView.do_loading = false;
		mySnView.loadWebView();
		mySnView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		
		// SwipeRefreshLayout
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		// With weight 1.0 inside the vertical main layout, the swipe layout fills the remaining
		// space. It is disabled, so a pull gesture does not reach the refresh listener that would
		// reload the first page.
		swipeLayout = new SwipeRefreshLayout(this);
		swipeLayout.setLayoutParams(params);
		swipeLayout.setRefreshing(false);
		swipeLayout.setEnabled(false);
		
		swipeLayout.setColorSchemeResources(R.color.loading1, R.color.loading2, R.color.loading3, R.color.loading4);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
            public void onRefresh() {
            	loadWeb("0");
            }
		});
		// add SwipeRefreshLayout
		mySnView.swipeLayout = swipeLayout;
		swipeLayout.addView(mySnView);

		// main layout
		main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		main_layout.addView(swipeLayout);
		
		setContentView(main_layout);   
	}

	// 다음페이지
	public void loadWeb(String max_id) {
		// link
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		// Passed to SnView as its query; every call in this class passes "0".
		query.add(new BasicNameValuePair("max_id", max_id));
		mySnView.query = query;
		
		String lang = getString(R.string.app_lang);
		
		// Matching ignores case. "ko" and "ja" get their own agreement file, and any other value
		// falls back to English.
		if("ko".equalsIgnoreCase(lang)) {
			mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_SIGNIN_FIRST_AGREE_KO);
		} else if("ja".equalsIgnoreCase(lang)) {
			mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_SIGNIN_FIRST_AGREE_JA);
		} else {
			mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_SIGNIN_FIRST_AGREE_EN);
		}
	}

    // request
    private Handler set_device_complete = new Handler() {
        // If the reply is not valid JSON, remote_country stays empty and the flow takes the non-KR
        // branch to SigninFirstPlus. The check ignores case, so "kr" also goes to SigninPhoneAuth.
        // Either way, the next screen opens with CLEAR_TOP and SINGLE_TOP and this one is
        // finished.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            JSONObject jsonObj = new JSONObject();
            String remote_country = "";

            try {
                jsonObj = new JSONObject(msg.obj.toString());
                Log.e("", msg.obj.toString());

                remote_country = CommonFunc.getJsonObjectValue(jsonObj, "remote_country", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            if("KR".equalsIgnoreCase(remote_country)) {
            	// sign auth
            	Intent intent = new Intent(SigninFirstAgree.this, SigninPhoneAuth.class);
        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		startActivity(intent);
            } else {
            	// sign first plus
            	Intent intent = new Intent(SigninFirstAgree.this, SigninFirstPlus.class);
        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		startActivity(intent);
            }

            finish();
        }
    };

	// 다음
	public void clickNext() {
		String lang = getString(R.string.app_lang);

		// Korean-language builds skip the country lookup. The finish goes through the static
		// curActivity, which is this instance while it is alive.
		if("ko".equalsIgnoreCase(lang)) {
			Intent intent = new Intent(SigninFirstAgree.this, SigninAuth.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);

			SigninFirstAgree.curActivity.finish();
		} else {
			// request - location
			SnHttpRequest httpRequest = new SnHttpRequest();
			// The reply is handled by set_device_complete, which opens the next screen and
			// finishes this one.
			httpRequest.mHandler = set_device_complete;
			
			List<NameValuePair> query = new ArrayList<NameValuePair>();
			
			String url = SnConfig.API_URL + SnConfig.URL_REMOTE_COUNTRY;
			httpRequest.snRequest(SigninFirstAgree.this, "get", url, query);
		}
	}
	
	/**
	 * Reads is_under_14 with a default of "0". Only "1" shows a non-cancelable dialog whose OK
	 * button finishes the screen, and errors from showing it are ignored.
	 */
	public void check_age() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String is_under_14 = preferences.getString("is_under_14", "0");
		
		if("1".equalsIgnoreCase(is_under_14)) {
			// under 14 enter
			builder = new AlertDialog.Builder(this)
					.setMessage(R.string.deny_under_14)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							builder = null;
							
							finish();
						}
					})
					.setCancelable(false);
			try {
				builder.create().show();
			} catch(Exception e) {}
		}
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, so a flag set while the screen was in the background still blocks
		// the user.
		check_age();
		
		if (mySnView != null) {
			// A failed load is retried from the first page, and the flag is cleared so the next
			// resume does not reload again.
			if (mySnView.is_fail) {
				loadWeb("0");
				mySnView.is_fail = false;
			} else if (mySnView.is_loading) {

			}
		}
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// Detaches and destroys the web view, then clears the static reference so it no longer
		// points at this destroyed instance.
		if(mySnView != null) {
			ViewGroup vg = (ViewGroup)(mySnView.getParent());
			if(vg != null) vg.removeView(mySnView);
			
			mySnView.destroy();
			mySnView = null;
		}
		curActivity = null;
		super.onDestroy();
	}
}
