/*
 * Shows another user's profile in an SnView web view wrapped in pull-to-refresh, and runs a
 * rewarded-video flow that unlocks photo viewing for a while. loadUser posts the target id,
 * referer and a paid_view_photos flag to the profile page; the flag comes from a stored expiry
 * time. setupVideo must run before loadRewardedVideoAd, which shows a progress dialog and starts
 * an ad load. onRewardedVideoAdLoaded closes the dialog and calls showVideo. onRewarded then
 * stores a new expiry, reloads the profile and sets is_rewarded, so the next onResume shows a
 * confirmation once. mIsRewardedVideoLoading stops a second load while one is pending.
 */
package com.quasarel.messengerpal.menu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.quasarel.messengerpal.CommonActivity;
import com.quasarel.messengerpal.MainApplication;
import com.quasarel.messengerpal.MainTabActivity;
import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuProfileUser extends CommonActivity implements RewardedVideoAdListener{
	private SnView mySnView;
	
	public LinearLayout main_layout;
	private ProgressDialog dialog;
	
	private final Object mLock = new Object();
	private boolean mIsRewardedVideoLoading;
	RewardedVideoAd mRewardedVideoAd;
	public boolean is_rewarded;
	private SwipeRefreshLayout swipeLayout;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without MainTabActivity.curActivity the activity closes before any view or dialog is
		// built.
		if(MainTabActivity.curActivity == null){
			finish();
			return;
		}

		// setupWidgets must come first, because loadUser loads nothing while mySnView is null.
		setupWidgets();
		loadUser();

		dialog = new  ProgressDialog(MenuProfileUser.this);
		ad_main_layout = main_layout;
	}

	private void setupWidgets() {

		// The web view gets a height of 0 here; SwipeRefreshLayout measures its child to its own
		// size, so the swipe layout's weight decides the visible area.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		mySnView = new SnView(this);
		mySnView.do_loading = false;
		mySnView.loadWebView();
		mySnView.setLayoutParams(params);
		mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

		// Wrap the web view in a SwipeRefreshLayout for pull-to-refresh
        LinearLayout.LayoutParams swipeLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        swipeLayout = new SwipeRefreshLayout(this);
        swipeLayout.setLayoutParams(swipeLayoutParams);

        swipeLayout.setColorSchemeResources(R.color.loading1, R.color.loading2, R.color.loading3, R.color.loading4);

        // A pull reruns loadUser, which reads the stored reward time again, so an expired reward
        // drops photo access on the next refresh.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadUser();
            }
        });

        mySnView.swipeLayout = swipeLayout;
        swipeLayout.addView(mySnView);

		main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.setOrientation(LinearLayout.VERTICAL);

        // The swipe layout's weight of 1 makes it fill the vertical root layout.
        main_layout.addView(swipeLayout);
		setContentView(main_layout);
	}
	
	@SuppressLint("NewApi")
	private void softLayoutType(){
		// Throwable is caught so that a platform without setLayerType keeps its default rendering
		// instead of crashing.
		try {
			mySnView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Throwable e) {
		}
	}
	
	public void loadUser(){
		long now = System.currentTimeMillis();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// "0" is used when nothing was ever stored; only a current reward window changes it to
		// "1".
		String paid_view_photos = pref.getString("paid_view_photos", "0");
		long view_photos_time = pref.getLong("view_photos_time", 0);

		// A reward grants photo viewing until the stored time
		if(view_photos_time >= now && view_photos_time <= (now + SnConfig.REWARD_TIME)){
			paid_view_photos = "1";
		}

		Intent i = getIntent();
		String target_id = i.getStringExtra("user_id");
		String referer = "";
		if (i.hasExtra("referer")) {
			referer = i.getStringExtra("referer");
		}

		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("target_id", target_id));
		pairs.add(new BasicNameValuePair("referer",  referer));
		pairs.add(new BasicNameValuePair("paid_view_photos",  paid_view_photos));

		// mySnView is null after onDestroy, and ad callbacks can still call loadUser at that
		// point.
		if(mySnView != null) {
			mySnView.query = pairs;
			mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_PROFILE_USER);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if(is_rewarded){
			// The flag is cleared before the dialog is built, so the confirmation appears only
			// once per reward.
			is_rewarded = false;
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(MenuProfileUser.this)
		    .setTitle(R.string.purchase_video_title)
 		    .setMessage(R.string.video_rewared)
 		    .setPositiveButton(android.R.string.ok,
 		    new DialogInterface.OnClickListener() {
 		        public void onClick(DialogInterface dialog, int which) {

 		        }
 		    })
 		    .setCancelable(true);
			try {
	    		alertDialog.create().show();
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	protected void onPause() {
		// Stops the refresh spinner so it is not left running when the user comes back.
		swipeLayout.setRefreshing(false);
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) return;
		
		// Only request codes 11 and 12 are acted on: a "result" of "user_refresh" reloads the
		// profile, and "user_finish" closes this screen.
		if(requestCode == 11 || requestCode == 12){
			String result = data.getStringExtra("result");
			if("user_refresh".equalsIgnoreCase(result)){
				loadUser();
			}else if("user_finish".equalsIgnoreCase(result)){
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Must run before loadRewardedVideoAd, which returns at once while mRewardedVideoAd is null.
	 */
	public void setupVideo(){
        // Use an activity context to get the rewarded video instance.
		mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
	    mRewardedVideoAd.setRewardedVideoAdListener(this);

	}
	
	public void loadRewardedVideoAd() {
		
		synchronized(mLock) {
		    // Calls made while a load is pending return early; the flag is cleared only by
		    // showVideo, onRewarded or a failed load.
		    if (mIsRewardedVideoLoading || mRewardedVideoAd == null) {
		        return;
		    }

		    dialog.setMessage(getString(R.string.loading));
		    dialog.setCancelable(true);
			    
		    try{
		     dialog.show();
		    }catch(Exception e){
			    
		    }
		    mIsRewardedVideoLoading = true;

		    // Create an ad request.
		    Bundle extras = new Bundle();
		    extras.putBoolean("_noRefresh", true);

		    AdRequest adRequest = new AdRequest.Builder()
		        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
		        .build();

		    mRewardedVideoAd.loadAd(SnConfig.AD_UNIT_ID_VIDEO, adRequest);
		}
	}

	public void showVideo(){
		if(mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
			MainApplication appcontext =  (MainApplication)  getApplicationContext();
			// The application object is told it is going to the background before the ad takes
			// over the screen.
			appcontext.onBackground();
			mRewardedVideoAd.show();
			mIsRewardedVideoLoading = false;
		}
	}
	
	@Override
	public void onRewarded(RewardItem reward) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long now = System.currentTimeMillis();
		SharedPreferences.Editor editor =  prefs.edit();
		// Example: a reward at time t sets expiry t + REWARD_TIME, and loadUser sends "1" until
		// now passes that value. commit writes synchronously, so the loadUser call below already
		// sees it.
		editor.putLong("view_photos_time", now + SnConfig.REWARD_TIME);
		editor.commit();
		
		is_rewarded = true;
		mIsRewardedVideoLoading = false;

		loadUser();
		
   }
  
  @Override
    protected void onDestroy() {
	  if(mySnView != null) {
		  // The view is detached from its parent before destroy, and the field is nulled so later
		  // loadUser calls skip it.
		  ViewGroup parentViewGroup = (ViewGroup) mySnView.getParent();
		  if (parentViewGroup != null) {
			  parentViewGroup.removeView(mySnView);
		  }
		  mySnView.destroy();
		  mySnView = null;
	  }
	  // Clearing the listener keeps ad callbacks from reaching this destroyed activity.
	  if(mRewardedVideoAd != null) mRewardedVideoAd.setRewardedVideoAdListener(null);
	  
      super.onDestroy();
    }
  
  @Override
    public void onRewardedVideoAdClosed() {
      
    }
    
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
 	    // Clearing the flag allows a later retry.
 	    mIsRewardedVideoLoading = false;
 	    try{
	     dialog.cancel();
	    }catch(Exception e){
	    	
	    }
    }
  
  @Override
    public void onRewardedVideoAdLeftApplication() {
    }
    
    @Override
    public void onRewardedVideoAdLoaded() {
	    try{
	     dialog.cancel();
	    }catch(Exception e){
		    
	    }
	    // A finished load goes straight to playback; the user does not confirm again.
	    showVideo();
    }
  
  @Override
    public void onRewardedVideoAdOpened() {
    }
    
    @Override
    public void onRewardedVideoCompleted() {
    }
    
  @Override
    public void onRewardedVideoStarted() {
    }
    	
}
