/*
 * Shows the user's own profile page (FILE_PROFILE_MY) in an SnView with pull to refresh, and
 * handles photo results in onActivityResult. A picked or captured image goes to CropImage for a
 * 640 by 640 square crop, and the cropped file is Base64-encoded and posted to an image server.
 * Request codes 11 and 12 are album results and 13 and 14 are camera results; doCrop turns 11 or
 * 13 into 21 (thumb upload) and 12 or 14 into 22 (album upload). The shared ProgressDialog stays
 * up while uploading until write_complete closes it and passes the server reply to the page's
 * Profile.uploaded_photo script.
 */
package com.quasarel.messengerpal.menu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.messengerpal.CommonActivity;
import com.quasarel.messengerpal.CommonFunc;
import com.quasarel.messengerpal.MainTabActivity;
import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnHttpRequest;
import com.quasarel.messengerpal.SnView;
import com.quasarel.messengerpal.Utils;
import com.quasarel.messengerpal.cropimage.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuProfile extends CommonActivity {
	private SnView mySnView;
	
	public static MenuProfile curActivity;
	
	// 새로고침
	private SwipeRefreshLayout swipeLayout;
	
	// 첨부사진
	private Uri mImageCaptureUri;
	
	/**
	 * Created once in onCreate and reused for every upload; write_complete cancels it.
	 */
	private ProgressDialog dialog;
	
	public LinearLayout main_layout;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		active_check = false;
		
        super.onCreate(savedInstanceState);
        
        if( MainTabActivity.curActivity != null )
        	MainTabActivity.curActivity.changeSelect("tab_profile");
        
        curActivity = this;
        // Built before setupWidgets and before any upload can start, so onActivityResult and
        // write_complete can rely on it.
        dialog = new ProgressDialog(this);
        setupWidgets();
        loadWeb();
        
        if( CommonFunc.getSession( this, "b_ad", "1" ).equalsIgnoreCase("2") )// 광고 구해진 경우
			ad_main_layout = main_layout;
    }
	
	public void setupWidgets() {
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

		mySnView = new SnView(MenuProfile.this); 	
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
	        	loadWeb();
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
	
	public void loadWeb(){
		List<NameValuePair> query = new ArrayList<NameValuePair>();
	    mySnView.query = query;
	    
	    mySnView.loadUrl( SnConfig.FILE_URL + SnConfig.FILE_PROFILE_MY );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if( mySnView != null ){
			// While a load is still running the script call is skipped.
			if( mySnView.is_loading == false )
				mySnView.loadUrl( "javascript:Profile.onResume();" );
		}
	}

	@Override
	protected void onPause() {
		// 새로고침
		// Important: 	The SwipeRefreshLayout.OnRefreshListener is only invoked when the swipe gesture is fully completed. 
		// 				When programatically setting the refreshing indicator, the listener will not be notified. 
		swipeLayout.setRefreshing(false);
		
		super.onPause();
	}
	
	// 첨부사진
	// 업로드 후처리
	private Handler write_complete = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try{
				// The dialog is cancelled first, so it closes even if msg.obj is null and the
				// toString below throws into the ignored catch.
				dialog.cancel();				
				
				// Any reply whose text contains "code" counts as a finished upload and is inserted
				// between single quotes into the script call; other replies only close the dialog.
				if( msg.obj.toString().indexOf("code") >= 0 ){// 업로드 완료
					String detail = msg.obj.toString();
					mySnView.loadUrl( "javascript:Profile.uploaded_photo('" + detail + "');" );
				}
			}catch( Exception e ){}
		}
	};
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 실패시 임시 파일 삭제
		if( resultCode != MenuProfile.this.RESULT_OK ){
    		// For the photo request codes, a cancelled or failed result removes both temporary
    		// files. getTempFile creates the crop file if it is missing, so the file it returns
    		// here is deleted straight away.
    		if( requestCode == 11 || requestCode == 12 || requestCode == 13 || requestCode == 14 || requestCode == 21 || requestCode == 22 ){
    			File file_t = MenuProfile.this.getTempFile(); 
		    	if( file_t != null && file_t.getPath() != null && file_t.exists() )
		    		file_t.delete();
		    	File f_camera = new File( getExternalFilesDir(null), SnConfig.TEMP_CAMERA );			    	
	    		if( f_camera != null && f_camera.getPath() != null && f_camera.exists() )
	    			f_camera.delete();
	    		return;
    		}
    	}
    	
    	// Non-OK results with other request codes end here without reaching
    	// super.onActivityResult.
    	if( resultCode != MenuProfile.this.RESULT_OK ) return;
    	
    	if( requestCode == 11 || requestCode == 12 ){// 앨범
		    Uri selectedImage = data.getData();
		    mImageCaptureUri = selectedImage;
	        doCrop(requestCode); // 파일 패스를 주어서 잘라내기 호출
    	}else if( requestCode == 13 || requestCode == 14 ){// 카메라
    		// Camera results are read from the fixed TEMP_CAMERA file in the app's external files
    		// directory, not from data; cropping starts only if that file exists.
    		mImageCaptureUri = Uri.fromFile(new File( getExternalFilesDir(null), SnConfig.TEMP_CAMERA ));
	        
    		// 파일 생성 확인
    		File file_t = new File( getExternalFilesDir(null), SnConfig.TEMP_CAMERA );
	    	if( file_t != null && file_t.getPath() != null && file_t.exists() ){
	    		doCrop(requestCode);
	    	}
	    }else if( ( requestCode == 21 || requestCode == 22 ) && data != null ){// 자르다
		    // Crop results with null data skip reading, uploading and the temp-file cleanup below.
		    byte[] buffer = null;
		    File file_t = MenuProfile.this.getTempFile();
		    try {
				// If reading fails, buffer stays null and no upload happens, but the temporary
				// files are still deleted.
				buffer = Utils.readFile( file_t );
			} catch (IOException e1) {
				e1.printStackTrace();			
			}
			if( buffer!= null && buffer.length > 0 ){
				dialog.setTitle("");
				dialog.setMessage(getString(R.string.uploading));
				dialog.show();
				
				// Base64.DEFAULT wraps the output with line breaks; the whole encoded image is
				// sent as the sn_photo parameter.
				String file_data = Base64.encodeToString( buffer, Base64.DEFAULT );
				
				List<NameValuePair> query  = new ArrayList<NameValuePair>();
				SnHttpRequest httpRequest = null;
						
				// Code 21 posts to the "server_thumb" image server with photo_type "thumb"; code
				// 22 posts to "server_album" with photo_type "album". Example: camera result 14
				// was cropped under 22, so it ends up as an album upload.
				if( requestCode == 21 ){// 프로필
					httpRequest = new SnHttpRequest();
					httpRequest.mHandler = write_complete;
					
		        	query.add( new BasicNameValuePair( "sn_photo", file_data ) );
		        	query.add( new BasicNameValuePair( "photo_type", "thumb" ) );
		        	httpRequest.snRequest( MenuProfile.this, "post", CommonFunc.getImageServer(this, "server_thumb") + SnConfig.URL_IMG_UPLOAD , query );
				} else if( requestCode == 22 ){// 앨범
					httpRequest = new SnHttpRequest();
					httpRequest.mHandler = write_complete;
					
		        	query.add( new BasicNameValuePair( "sn_photo", file_data ) );
		        	query.add( new BasicNameValuePair( "photo_type", "album" ) );
		        	httpRequest.snRequest( MenuProfile.this, "post", CommonFunc.getImageServer(this, "server_album") + SnConfig.URL_IMG_UPLOAD , query );
				}
			}
			
			// The file bytes are already in memory, so both temp files can be removed while the
			// request runs.
			if( file_t != null && file_t.getPath() != null && file_t.exists() )
				file_t.delete();
			file_t = new File( getExternalFilesDir(null), SnConfig.TEMP_CAMERA );			    	
    		if( file_t != null && file_t.getPath() != null && file_t.exists() )
    			file_t.delete();
	    }
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
	private void doCrop( int type_code ) {
	    Intent intent = new Intent(this, CropImage.class);
	    intent.setData(mImageCaptureUri);
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1);
	    intent.putExtra("scale", true);
	    intent.putExtra("outputX", 640);
	    intent.putExtra("outputY", 640);
	    // The crop is written to the temp crop file, which the 21 and 22 branch of
	    // onActivityResult later reads.
	    intent.putExtra("output", getTempUri().getPath());
	    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	    
	    // Any other type_code leaves request_code at 0, which onActivityResult does not treat as a
	    // crop result.
	    int request_code = 0;
	    if( type_code == 11 || type_code == 13 )
	    	request_code = 21;
	    else if( type_code == 12 || type_code == 14 )
	    	request_code = 22;

	    startActivityForResult(intent, request_code);
	}
	
	private Uri getTempUri() {
	    return Uri.fromFile( getTempFile() );
	}
	
	private File getTempFile() {
	    // Returns null when external storage is not mounted. Otherwise returns the TEMP_CROP file
	    // in the app's external files directory, created empty if missing, with creation errors
	    // ignored.
	    if( isSDCARDMounted() ){
	        File f = new File( getExternalFilesDir(null), SnConfig.TEMP_CROP );
	        try {
	            f.createNewFile();
	        } catch( IOException e ) {
	        	
	        }
	        return f;
	    } else {
	        return null;
	    }
	}
	
	private boolean isSDCARDMounted() {		
	    String status = Environment.getExternalStorageState();
	    // Only MEDIA_MOUNTED counts; a read-only mount returns false.
	    if( status.equals(Environment.MEDIA_MOUNTED) ){
	        return true;
	    }
	    return false;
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
