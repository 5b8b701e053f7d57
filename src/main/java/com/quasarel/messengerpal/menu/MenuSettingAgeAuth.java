/*
 * Runs an age-verification screen as a web page in an SnView, and lets that page's user pick an
 * album photo or take a camera shot, crop it square and upload it. onActivityResult drives the
 * chain: a pick or capture result (11–14) opens CropImage through doCrop, which returns as 21 or
 * 22. The cropped temp file is then read, Base64-encoded and posted to the thumb or album image
 * server. write_complete receives the server reply and passes it to the page's JavaScript. The
 * temp files are deleted after each cancel and after each crop result.
 */
package com.quasarel.messengerpal.menu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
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
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuSettingAgeAuth extends CommonActivity {
    private SnView mySnView;
    public LinearLayout main_layout;

    private ProgressDialog dialog;
    private Uri mImageCaptureUri; //임시이미지 경로

    /**
     * Runs when SnHttpRequest finishes an upload: it hides the progress dialog, and only a reply
     * containing "code" is handed to the page whole; any exception here is ignored.
     */
    private Handler write_complete = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                dialog.cancel();
                if (msg.obj.toString().indexOf("code")>=0) {
                    String photoID = msg.obj.toString();
                    mySnView.loadUrl("javascript:Profile.uploaded_photo('"+escapeJsString(photoID)+"');");
                }
            } catch (Exception e) {
            }
        }
    };

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) sb.append(c);
            else sb.append(String.format(Locale.US, "\\u%04x", (int) c));
        }
        return sb.toString();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no MainTabActivity.curActivity the screen closes before any view or dialog is
        // built.
        if(MainTabActivity.curActivity == null) {
            finish();
            return;
        }

        setupWidgets();

        dialog = new ProgressDialog(this);

        // 광고영역
        ad_main_layout = main_layout;
    }
    // 11,12: 앨범 / 13,14: 카메라 / 21,22: 크롭 결과
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result for the six photo request codes removes both the crop and camera temp
        // files, so a later attempt starts with nothing left over.
        if(resultCode != RESULT_OK && (requestCode==11 || requestCode==12 || requestCode==13  || requestCode==14 || requestCode==21 || requestCode==22)){
            // cancel 했을때 기존파일 삭제
            File file = getTempFile();
            if (file != null && file.getPath() != null && file.exists()) file.delete();

            // cancel 했을때 기존파일 삭제
            file = new File(getExternalFilesDir(null), SnConfig.TEMP_CAMERA);
            if (file != null && file.getPath() != null && file.exists()) file.delete();
            return;
        }

        // Non-OK results for other request codes end here without calling super.
        if(resultCode != RESULT_OK) return;

        // The camera writes to the fixed TEMP_CAMERA file, so the URI is rebuilt from that path;
        // the crop only starts if the file exists.
        if(requestCode==13 || requestCode==14) {
            mImageCaptureUri = Uri.fromFile(new File(getExternalFilesDir(null), SnConfig.TEMP_CAMERA));

            File file = new File(getExternalFilesDir(null), SnConfig.TEMP_CAMERA);
            if(file!=null && file.getPath()!=null && file.exists()) doCrop(requestCode);
        }
        else if(requestCode==11 || requestCode==12) {
            // Album picks return the chosen image URI in the result intent.
            mImageCaptureUri = data.getData();
            doCrop(requestCode);
        }
        else if((requestCode==21 || requestCode==22) && data!=null){
            byte[] byteArray = null;
            File file = getTempFile();
            // A read failure leaves byteArray null, which skips the upload but still deletes the
            // files below.
            try { byteArray = Utils.readFile(file); } catch(IOException e) { e.printStackTrace(); }

            if(byteArray!=null && byteArray.length>0) {
                dialog.setTitle("");
                dialog.setMessage(getString(R.string.uploading));
                dialog.show();
                // Flag 0 is Base64.DEFAULT, which wraps the output with line breaks.
                String imgEncode = Base64.encodeToString(byteArray, 0);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                SnHttpRequest query = new SnHttpRequest();
                query.mHandler = write_complete;

                // 21 came from requests 11 or 13 and goes to the "server_thumb" host as photo_type
                // thumb; 22 came from 12 or 14 and goes to "server_album" as album.
                if(requestCode == 21) {
                    nameValuePairs.add(new BasicNameValuePair("sn_photo", imgEncode));
                    nameValuePairs.add(new BasicNameValuePair("photo_type", "thumb"));
                    query.snRequest(this, "post", CommonFunc.getImageServer(this, "server_thumb") + SnConfig.URL_IMG_UPLOAD, nameValuePairs);
                }
                else if(requestCode == 22) {
                    nameValuePairs.add(new BasicNameValuePair("sn_photo", imgEncode));
                    nameValuePairs.add(new BasicNameValuePair("photo_type", "album"));
                    query.snRequest(this, "post", CommonFunc.getImageServer(this, "server_album") + SnConfig.URL_IMG_UPLOAD, nameValuePairs);
                }
            }

            // 파일 삭제
            if (file != null && file.getPath() != null && file.exists()) file.delete();

            // 파일 삭제
            file = new File(getExternalFilesDir(null), SnConfig.TEMP_CAMERA);
            // Both temp files are deleted whether or not an upload was started; the upload already
            // holds the encoded copy.
            if (file != null && file.getPath() != null && file.exists()) file.delete();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Asks CropImage for a 1:1 crop scaled to 640×640 JPEG, written to the temp crop file.
     */
    private void doCrop(int requestCode){
        Intent intent = new Intent(this, CropImage.class);
        intent.setData(mImageCaptureUri);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("outputX", 640);
        intent.putExtra("outputY", 640);
        intent.putExtra("output", getTempUri().getPath());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        int requestCd = 0;
        // Maps the source to the crop result code: album 11 or camera 13 give 21, album 12 or
        // camera 14 give 22; any other code would give 0.
        if(requestCode == 11 || requestCode == 13) requestCd = 21;
        else if(requestCode == 12 || requestCode == 14) requestCd = 22;
        startActivityForResult(intent, requestCd);
    }
    private Uri getTempUri() { return Uri.fromFile(getTempFile()); }
    /**
     * Returns the crop file in the app's external files dir, creating it empty if absent (errors
     * ignored); returns null when external storage is not mounted.
     */
    private File getTempFile() {
        if(isSDCARDMounted()){
            File f = new File(getExternalFilesDir(null), SnConfig.TEMP_CROP);
            try {
                f.createNewFile();
            } catch (IOException e) {}
            return f;
        }
        return null;
    }
    private boolean isSDCARDMounted(){
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return true;
        else return false;
    }

    private void setupWidgets() {
        // The view starts with no height; the page's app.get_val call gives it the full height.
        android.widget.LinearLayout.LayoutParams layoutParamsML = new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT , 0);

        mySnView = new SnView(this);
        // On KitKat and later the web view is switched to software rendering.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) softLayoutType();
        mySnView.do_loading = false;
        mySnView.loadWebView();
        mySnView.setLayoutParams(layoutParamsML);
        mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

        // The wrapper takes weight 1 so the web view's parent fills the remaining vertical space.
        LinearLayout.LayoutParams listParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout print_layout = new LinearLayout(this);
        print_layout.setLayoutParams(listParam);
        print_layout.addView(mySnView);

        ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
        // The page is loaded with an empty query parameter list.
        mySnView.query = param;
        mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_PROFILE_AGE_AUTH);

        main_layout = new LinearLayout(this);
        main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        main_layout.addView(print_layout);

        setContentView(main_layout);
    }
    @SuppressLint("NewApi")
    private void softLayoutType(){
        try{
            mySnView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }catch(Throwable throwable){}
    }
    @Override
    public void onConfigurationChanged(Configuration paramConfiguration){
        super.onConfigurationChanged(paramConfiguration);
    }
    protected void onDestroy() {
        if (mySnView != null) {
            // The web view is taken out of its parent before destroy, and the field is cleared so
            // this runs only once.
            ViewGroup viewgroup = (ViewGroup) mySnView.getParent();
            if (viewgroup != null){ viewgroup.removeView(mySnView); }
            mySnView.destroy();
            mySnView = null;
        }
        super.onDestroy();
    }
}
