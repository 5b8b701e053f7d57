/*
 * Sends an HTTP GET or POST on a background thread and hands the response body back through a
 * Handler. The caller sets mHandler, then calls snRequest. The thread adds the stored user
 * credentials as a Cookie header and appends device parameters to the caller's list. It then
 * executes the request with a fresh DefaultHttpClient and posts the body string to mHandler.
 */
package com.quasarel.messengerpal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SnHttpRequest{
	/**
	 * Receives the response body as a String in msg.obj. It is read only after the request
	 * completes, so it can be assigned just after snRequest returns. If it is null, the result is
	 * discarded.
	 */
	public Handler mHandler;
	public Context context;
	
	/**
	 * The type string is matched case-insensitively to "get" or "post". Any other value does
	 * nothing beyond adding the parameters to the list.
	 */
	public void snRequest(final Context current, final String type, final String url, final List<NameValuePair> querys){
		Thread thread = new Thread(){
		    private String res = "";
			private String fullUrl = url;
		    @Override
		    public void run() {
		    	
		    	SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(current);
	    		String token = shPref.getString("token", "");
	    		String user_id = shPref.getString("user_id", "");
		    	String cookie = "user_id="+user_id+"; token="+token;
		    	String app_type = "android";
		    	String country = Locale.getDefault().getCountry();
		    	String app_lang = current.getString(R.string.app_lang);
		    	
		    	// These pairs are added to the caller's own list, so passing the same list again
		    	// repeats location, lang, app_type and app_ver.
		    	querys.add(new BasicNameValuePair("location", country));
		    	querys.add(new BasicNameValuePair("lang", app_lang));
		    	querys.add(new BasicNameValuePair("app_type", app_type));
		    	querys.add(new BasicNameValuePair("app_ver", CommonFunc.getVersion(current)));
		    	
		    	if(type.equalsIgnoreCase("get")){
		    		if(querys.size() > 0){
				    	// The pairs are form-encoded, so a value "a b" for lang becomes
				    	// "lang=a+b", joined with '&' after a '?' on the url.
				    	String dataQuery = URLEncodedUtils.format(querys, "utf-8");
				    	fullUrl += "?"+dataQuery;
		    		}
				    
				    DefaultHttpClient client = new DefaultHttpClient();
				    HttpGet get = new HttpGet(fullUrl);       // 데이터를 GET 방식으로 전송하기 위해 객체 생성
				    
				    get.setHeader("Cookie", cookie);
				    
				    try {
		    			// 요청 수행 후 응답 데이터 받음.
						HttpResponse response = client.execute(get);
						HttpEntity entity = response.getEntity();   	 //컨텐츠 추출
		    				
		    			// If execute or toString throws IOException, res keeps "", so the handler
		    			// receives an empty string rather than null.
		    			res = EntityUtils.toString(entity);
					} catch (IOException e) {
						e.printStackTrace();
					}
				    // Each request builds its own client, so shutting its connection manager here
				    // releases its sockets without touching other requests.
				    client.getConnectionManager().shutdown();
		    		
					if(mHandler != null){
				    	Message msg = mHandler.obtainMessage();
				    	msg.obj = res;
				    	mHandler.sendMessage(msg);
				    }
		    	}
		    	else if(type.equalsIgnoreCase("post")){
		    		DefaultHttpClient client = new DefaultHttpClient();
				    // POST ignores fullUrl and sends the parameters as a UTF-8 form body instead
				    // of a query string.
				    HttpPost post = new HttpPost(url);       // 데이터를 POST 방식으로 전송하기 위해 객체 생성
				    
				    post.setHeader("Cookie", cookie);
				    
				    try {
						post.setEntity(new UrlEncodedFormEntity(querys, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				    
				    try {
		    			// 요청 수행 후 응답 데이터 받음.
						HttpResponse response = client.execute(post);
						HttpEntity entity = response.getEntity();   	 //컨텐츠 추출
		    				
		    			res = EntityUtils.toString(entity);
					} catch (IOException e) {
						e.printStackTrace();
					}
				    client.getConnectionManager().shutdown();
		    		
					if(mHandler != null){
				    	Message msg = mHandler.obtainMessage();
				    	msg.obj = res;
				    	mHandler.sendMessage(msg);
				    }
		    	}
		    	
		    	super.run();
		    }
		};
		thread.start();
	}
}
