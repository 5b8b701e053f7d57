/*
 * Base activity that tracks whether the whole app has gone to the background or come back, using
 * the static fields in CheckBackground (shared by every subclass instance) together with
 * MainApplication.isForeground. onPause and onStop report background unless in-app navigation
 * cleared willBackground first. onResume reports foreground when the app is marked background or
 * the last pause was long enough ago. Each resume also moves the single ad view owned by
 * MainTabActivity into this screen's ad_main_layout. Setting active_check to false disables the
 * tracking but not the ad placement.
 */
package com.quasarel.messengerpal;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class CommonActivity extends Activity {

    /**
     * When false, every lifecycle hook here skips the background bookkeeping; addAds still runs on
     * resume.
     */
    protected boolean active_check = true;
    protected boolean is_first_resume = true;
    /**
     * Container that receives the shared ad view; addAds does nothing while it is null, so a
     * subclass must assign it before onResume.
     */
    protected LinearLayout ad_main_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (active_check) {
            // Marks an activity as live, so the onStop of the screen being left does not treat the
            // switch as backgrounding.
            CheckBackground.lastActivityState = 1;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (active_check) {

            long curTime = System.currentTimeMillis();

            // Ensures onForeground runs at most once per resume.
            boolean is_handled = false;

            // 중간에 살아있으면 스타트
            CheckBackground.lastActivityState = 1;
            if (MainApplication.isForeground == false) {
                is_handled = true;
                onForeground();
            }

            if (is_handled == false) {
                // Even while the app still counts as foreground, a gap of at least one second
                // since the last pause is treated as a return. For example, a pause at 10000 ms
                // and a resume at 10400 ms is a screen switch and fires nothing, while a resume at
                // 12000 ms fires onForeground.
                if (curTime - CheckBackground.lastPauseTime >= 1000) {
                    onForeground();
                }
            }

            // Read by onStop's three-second check.
            CheckBackground.lastResumeTime = curTime;
        }

        addAds();
    }

    @Override
    protected void onPause() {

        if (active_check) {
            // State 0 persists until some activity resumes, which is how onStop tells a real
            // background move from a screen switch.
            CheckBackground.lastActivityState = 0;
            CheckBackground.lastPauseTime = System.currentTimeMillis();

            // willBackground is cleared by in-app navigation (startActivity,
            // startActivityForResult, back press, manualLive, manualFinish), so only a pause
            // without such a call reports background.
            if (CheckBackground.willBackground && MainApplication.isForeground) {
                onBackground();
            }

            // Reset after every pause, so each opt-out covers exactly one pause.
            CheckBackground.willBackground = true;
        }

        super.onPause();
    }

    @Override
    protected void onStop() {

        boolean is_stopped = false;

        if (active_check) {
            long curTime = System.currentTimeMillis();

            // onPause 이후 다시 resume 되지 않은 상태면 백그라운드 처리
            if (CheckBackground.lastActivityState == 0) {
                is_stopped = true;
                if (MainApplication.isForeground) onBackground();
            }

            // 타임으로 처리 onStop 보다 3초 전에 resume 있으면 체크하지 않음
            if (is_stopped == false) {
                // Applies when another activity has resumed since the pause: if that resume came
                // more than 3000 ms before this stop, for example a resume at 5000 and a stop at
                // 9000, the app is still reported as background.
                if (curTime - CheckBackground.lastResumeTime > 3000) {
                    if (MainApplication.isForeground) onBackground();
                }
            }
        }

        super.onStop();
    }
	
	protected void onForeground()
	{
		// The cast requires the application object to be a MainApplication; it throws otherwise.
		MainApplication appInstance = ((MainApplication)getApplicationContext());
		appInstance.onForeground();
	}
	
	protected void onBackground()
	{
		// This guard stops a pause followed by a stop from reporting background twice.
		if (MainApplication.isForeground) {
			MainApplication appInstance = ((MainApplication)getApplicationContext());
			appInstance.onBackground();
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Launching another screen of the app must not count as leaving it.
		CheckBackground.willBackground = false;
        super.startActivity(intent);
    }
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		CheckBackground.willBackground = false;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onBackPressed() {
		
		if (active_check) {
			// Back from any screen except MainTabActivity stays inside the app. Back from
			// MainTabActivity leaves willBackground set, so the pause that follows is reported as
			// background. Screens are matched by simple class name, ignoring case.
			if (this.getClass().getSimpleName().equalsIgnoreCase(MainTabActivity.class.getSimpleName()) == false) {
				CheckBackground.willBackground = false;
			}			
		}
		
		super.onBackPressed();
	}
	
	/**
	 * Lets a caller mark the next pause as in-app without starting an activity.
	 */
	public void manualLive()
	{
		if (active_check) {
			CheckBackground.willBackground = false;
		}
	}
	
	/**
	 * Marks the pause caused by finishing as in-app before closing this screen.
	 */
	public void manualFinish()
	{
		if (active_check) {
			CheckBackground.willBackground = false;
		}
		this.finish();
	}
	
	protected void addAds()
	{
		// All three must exist, because the single ad view lives on MainTabActivity.curActivity
		// and is shared by all screens.
		if (ad_main_layout != null && MainTabActivity.curActivity != null && MainTabActivity.curActivity.adView != null)
		{							
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);    			
			String paid_no_ad = prefs.getString("paid_no_ad", "0");		    			
			LinearLayout ad_layout = MainTabActivity.curActivity.adView.main_layout;
			
			// 광고 안 보는 옵션 처리
			if (paid_no_ad.equalsIgnoreCase("1") || SnConfig.AGENT_TYPE.equalsIgnoreCase("12")) return;			
			
			try {

				// A view can have only one parent, so it is detached from the previous screen
				// first; otherwise addView would throw.
				ViewGroup adParentView = (ViewGroup)ad_layout.getParent();				
				if( adParentView != null ){
					adParentView.removeView(ad_layout);				
				}
				
				
				if( ad_layout.getParent() == null ){
					float density = getResources().getDisplayMetrics().density;
					// Converts SnConfig.AD_BOARD from dp to pixels with rounding: 5 at density 1.5
					// gives (int)(7.5 + 0.5) = 8.
					int padding = (int)(SnConfig.AD_BOARD * density + 0.5f);
					
					// 아래 화면들은 광고를 맨 위에 넣음
					if(("MenuChattingRoom").equalsIgnoreCase(this.getClass().getSimpleName()) || ("MenuTalkDetail").equalsIgnoreCase(this.getClass().getSimpleName() ) || ("MenuTalkReplyGroup").equalsIgnoreCase(this.getClass().getSimpleName() ) || ("MenuProfileUser").equalsIgnoreCase(this.getClass().getSimpleName() ) || ("SnPhotoViewer").equalsIgnoreCase(this.getClass().getSimpleName())) {
						ad_layout.setPadding(0, padding, 0, padding);
						ad_main_layout.addView(ad_layout, 0);
					} else {
						ad_layout.setPadding(0, padding, 0, padding);
						ad_main_layout.addView(ad_layout);
					}
				}		    							
			} catch (Exception e) {}
		}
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
