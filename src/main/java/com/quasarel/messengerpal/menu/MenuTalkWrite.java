/*
 * Hosts a web-based talk write screen in an SnView under a native header whose two buttons only
 * forward clicks to the page's TalkWrite script. loadWeb builds the page query from intent extras
 * and saved defaults, and onResume reloads the page after a failed load or otherwise tells the
 * page it resumed. Photos come back through onActivityResult: album or camera results (11–14) go
 * to CropImage, and crop results (21/22) are read from the temp crop file, Base64-encoded and
 * posted to an image server. The write_complete handler hands the server reply to the page, and
 * the temp crop and camera files are deleted after cancelled results and after every crop result.
 */
package com.quasarel.messengerpal.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quasarel.messengerpal.CommonActivity;
import com.quasarel.messengerpal.CommonFunc;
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

public class MenuTalkWrite extends CommonActivity
{			
	/**
	 * Web view holding the write page; setupWidgets rebuilds it and onDestroy detaches and
	 * destroys it.
	 */
	private SnView mySnView;
	private Button btnLeft;
	private Button btnRight;
	
	/**
	 * Shown while a cropped photo uploads and cancelled in write_complete when the reply arrives.
	 */
	private ProgressDialog dialog;
	/**
	 * Source image for the crop screen; onActivityResult sets it just before each doCrop call.
	 */
	private Uri mImageCaptureUri;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		// setupWidgets must run before loadWeb, which loads into the mySnView created there.
		setupWidgets();
		loadWeb();
		dialog = new ProgressDialog(this); 
	}
	public void setupWidgets()
	{
		Intent intent = getIntent();
		String load_mode = intent.getStringExtra("load_mode");
		
		// On a repeat call the old view is detached and destroyed before a new one replaces it,
		// and any exception during that teardown is ignored.
		if(mySnView != null)
		{
			try
			{
				ViewGroup parentViewGroup = (ViewGroup) mySnView.getParent();
				if (parentViewGroup != null) parentViewGroup.removeView(mySnView);				
				mySnView.destroy();
				mySnView = null;
			}
			catch(Exception e){}
		}		
		
		mySnView = new SnView(this);
		mySnView.do_loading = false;
		mySnView.loadWebView();		
		mySnView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mySnView.setBackgroundColor(SnConfig.DARK_BACKGRUOUND_COLOR);		
		
		// header view
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout top_view = (LinearLayout)inflater.inflate(R.layout.talk_write_top, new LinearLayout(this));
		top_view.setBackgroundColor(getResources().getColor(R.color.write_top_bg));
		
		btnLeft = (Button) top_view.findViewById(R.id.write_back);
		btnRight = (Button) top_view.findViewById(R.id.write_complete);
		// Only in "edit" mode does the right button switch to the complete label.
		if("edit".equalsIgnoreCase(load_mode)) {
			btnRight.setText(R.string.btn_write_complete);
		}
				
		// Weight 1.0 lets the body fill the height left under the header.
		LinearLayout.LayoutParams body_content_params = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,
		1.0f);
		LinearLayout body_content_layout = new LinearLayout(this); 
		body_content_layout.setLayoutParams(body_content_params);	
		body_content_layout.setBackgroundColor(SnConfig.DARK_BACKGRUOUND_COLOR);
		body_content_layout.setOrientation(LinearLayout.VERTICAL);
		body_content_layout.addView(mySnView);		
		
		// 전체 레이어
		LinearLayout ll = new LinearLayout(this); 
		ll.setBackgroundColor(Color.RED);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(top_view);
		ll.addView(body_content_layout);
		setContentView(ll);
		
		// Listeners are attached only after btnLeft and btnRight have been found in the inflated
		// header.
		initEvent();
	}
	
	public void loadWeb()
	{
		Intent intent = getIntent();
		String talk_id = intent.getStringExtra("talk_id");
		String load_mode = intent.getStringExtra("load_mode");
		
		// 상태 저장된 값 불러오기
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Both defaults fall back to "1" when nothing has been saved.
		String default_allow_view = sharedPrefs.getString("default_allow_view", "1");
		String default_allow_reply = sharedPrefs.getString("default_allow_reply", "1");
		
		// params 설정.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("talk_id", talk_id));
		params.add(new BasicNameValuePair("load_mode", load_mode));
		params.add(new BasicNameValuePair("default_allow_view", default_allow_view));
		params.add(new BasicNameValuePair("default_allow_reply", default_allow_reply));
		
		// The query list is set before loadUrl, so this load carries talk_id, load_mode and the
		// two defaults.
		mySnView.query = params;
		mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_TALK_WRITE);
	}
	
	private void initEvent()
	{
		btnLeft.setOnClickListener(new Button.OnClickListener()
		{	
            @Override
            public void onClick(View v)
            {			
            	// 웹의 클릭 이벤트로 연결
            	mySnView.loadUrl("javascript:TalkWrite.clickLeft();");
            }
        });
		
		btnRight.setOnClickListener(new Button.OnClickListener()
		{	
            @Override
            public void onClick(View v)
            {						
            	// 웹의 클릭 이벤트로 연결
            	mySnView.loadUrl("javascript:TalkWrite.clickRight();");
            }
        });
	}
	
	@Override
 	protected void onResume()
	{
		super.onResume();									
		if(mySnView != null)
		{
			// A failed load is retried in full and the flag cleared; a page still loading is not
			// sent onResume.
			if(mySnView.is_fail) {
				loadWeb();				
				mySnView.is_fail = false;	
			}
			else if(!mySnView.is_loading) {
				mySnView.loadUrl("javascript:TalkWrite.onResume();");
			}
		}
	}
	
	@Override
	protected void onBackground()
	{		
		// The page is notified before the base class handles going to the background.
		if(mySnView != null) mySnView.loadUrl("javascript:TalkWrite.onBackground();");			
		super.onBackground();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();				
	}
	
	@Override
	public void manualFinish()
	{
		// manualLive runs before finish.
		manualLive();					
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// On cancel or failure of any photo step, both temp files are removed so a later crop
		// cannot pick up a stale image, and super is skipped.
		if (resultCode != RESULT_OK) {
			if(requestCode == 11 || requestCode == 12
			|| requestCode == 13 || requestCode == 14
			|| requestCode == 21 || requestCode == 22) {
				File file = getTempFile();
				if(file != null && file.getPath() != null && file.exists()) file.delete();
				
				file = new File(getExternalFilesDir(null), SnConfig.TEMP_CAMERA);
				if(file != null && file.getPath() != null && file.exists()) file.delete();
			}
			return;
		}

		byte[] fileBytes = null;
		switch (requestCode) {
		// picked from album
		case 11:
		case 12:
			// An album pick returns the image URI directly in the result data.
			mImageCaptureUri = resultIntent.getData();
			doCrop(requestCode);
			break;
		// taken with camera
		case 13:
		case 14:
			// The camera writes to the fixed TEMP_CAMERA file; crop starts only if that file
			// exists.
			mImageCaptureUri = Uri.fromFile(new File(getExternalFilesDir(null), SnConfig.TEMP_CAMERA));			
			File cameraFile = new File(getExternalFilesDir(null), SnConfig.TEMP_CAMERA);
			if (cameraFile != null && cameraFile.getPath() != null && cameraFile.exists()) {
				doCrop(requestCode);
			}
			break;
		// crop result
		case 21:
		case 22:
			// A crop result without data leaves without uploading or deleting the temp files.
			if (resultIntent == null) break;			
			File file = getTempFile();
			
			try {
				// A read failure leaves fileBytes null, so nothing is uploaded but the files are
				// still deleted.
				fileBytes = Utils.readFile(file);
			} catch (IOException e) {
				e.printStackTrace();
				fileBytes = null;
			}			
			
			if(fileBytes != null && fileBytes.length > 0) {
				String title = "";
				String message = getString(R.string.adding_photo);
				dialog.setTitle(title);							
				dialog.setMessage(message);
				dialog.show();
				
				// The DEFAULT flag inserts line breaks into the Base64 text.
				String encoded_image = Base64.encodeToString(fileBytes, Base64.DEFAULT);		        
				List<NameValuePair> postparams = new ArrayList<NameValuePair>();
				String url = "";
				SnHttpRequest snhr = new SnHttpRequest();
				// The server reply is delivered to write_complete, which closes the dialog.
				snhr.mHandler = write_complete;
							
				//3. 포스트로 보낼 데이터 생성(이미지)
				if(requestCode == 21) {
					postparams.add(new BasicNameValuePair("sn_photo", encoded_image));
					postparams.add(new BasicNameValuePair("photo_type", "thumb"));
					url = CommonFunc.getImageServer(MenuTalkWrite.this, "server_thumb") + SnConfig.URL_IMG_UPLOAD;
					snhr.snRequest(MenuTalkWrite.this, "post", url, postparams);
				}
				else if(requestCode == 22) {
					postparams.add(new BasicNameValuePair("sn_photo", encoded_image));
					postparams.add(new BasicNameValuePair("photo_type", "talk"));
					url = CommonFunc.getImageServer(MenuTalkWrite.this, "server_album") + SnConfig.URL_IMG_UPLOAD;
					snhr.snRequest(MenuTalkWrite.this, "post", url, postparams);
				}						
			}			
			
			// The bytes are already encoded, so both temp files can be deleted right after the
			// request is started.
			if(file != null && file.getPath() != null && file.exists()) {
				file.delete();
			}
			
			file = new File(getExternalFilesDir(null), SnConfig.TEMP_CAMERA);
			if(file != null && file.getPath() != null && file.exists()) {
				file.delete();
			}
			
			break;
		}
		
		// Reached only for RESULT_OK.
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}
	
	/**
	 * Cancels the progress dialog, then passes the reply to Profile.uploaded_photo only when its
	 * text contains "code"; any exception, such as a null msg.obj, is swallowed.
	 */
	private Handler write_complete = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
			 super.handleMessage(msg);
			 try {
				 dialog.cancel();
				 if(msg.obj.toString().indexOf("code")<0) {}
				 else {						  					
					 String code = msg.obj.toString();
					 mySnView.loadUrl("javascript:Profile.uploaded_photo("+toJsStringLiteral(code)+");");
				 }
			 }
			 catch(Exception e) {}
		 }
	};
	
	private static String toJsStringLiteral(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 2);
		sb.append('\'');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			}
			else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		sb.append('\'');
		return sb.toString();
	}
	
	/**
	 * Maps 11 and 13 to 21 and 12 and 14 to 22; any other code stays 0. The crop is square 1:1,
	 * scaled to 1080 by 1080, and saved as JPEG to the temp crop file, which the 21/22 branch then
	 * reads.
	 */
	private void doCrop(int code) {
		int crop_code = 0;
		switch(code) {
		case 11:
		case 13:
			crop_code = 21;
			break;
		case 12:
		case 14:
			crop_code = 22;
			break;
		}
		
		Intent i = new Intent(this, CropImage.class);
		i.setData(mImageCaptureUri);
		i.putExtra("aspectX", 1);
		i.putExtra("aspectY", 1);
		i.putExtra("scale", true);
		
		i.putExtra("outputX", 1080);
		i.putExtra("outputY", 1080);
		i.putExtra("output", getTempUri().getPath());
		i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(i, crop_code);
		
	}
	
	private String getRealPathFromURI(Uri contentUri) {
		   String [] proj={MediaStore.Images.Media.DATA};
		   Cursor cursor = getContentResolver().query( contentUri, proj, null, null,null);
		   if (cursor == null) return null;
		   int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		   cursor.moveToFirst();

		   return cursor.getString(column_index);
	}	
	
	private Uri getTempUri() {
	    return Uri.fromFile(getTempFile());
	}
	
	/**
	 * Returns the TEMP_CROP file in the app's external files directory, creating it empty if
	 * needed and ignoring creation errors; returns null when external storage is not mounted.
	 */
	private File getTempFile() {
	    if (isSDCARDMounted()) {
	        File file = new File(getExternalFilesDir(null), SnConfig.TEMP_CROP);
	        try {
	            file.createNewFile();
	        } catch (IOException e) {}
	        return file;
	    } else {
	        return null;
	    }
	}
	
	private boolean isSDCARDMounted(){
	    String status = Environment.getExternalStorageState();
	    
	    if (status.equals(Environment.MEDIA_MOUNTED))
	        return true;
	    return false;
	}
	
	@Override
    protected void onDestroy()
    {		
		// Detaching from the parent before destroy removes the view from the layout first.
		if(mySnView !=null)
		{
			ViewGroup parentViewGroup = (ViewGroup) mySnView.getParent();
			if (parentViewGroup != null) parentViewGroup.removeView(mySnView);								
			mySnView.destroy();
			mySnView = null;
		}
		
		super.onDestroy();
    }
}
