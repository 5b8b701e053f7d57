/*
 * Collects a gender and a birth value during sign-in, confirms them with the user, then sends them
 * to the server together with an encrypted token built from CommonFunc.getPnum. Two rows in
 * optType hold the current choices. Tapping a row opens an InfoSelect dialog whose handler writes
 * the picked value back into that row and refreshes the adapter. The OK button checks both rows
 * and shows a confirmation, and its yes button calls goLogin, which starts the request with
 * resComplete as the callback. A result code of 200 with no message stores the returned age values
 * in default shared preferences and moves to MainTabActivity.
 */
package com.quasarel.messengerpal.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quasarel.messengerpal.CommonFunc;
import com.quasarel.messengerpal.InfoSelect;
import com.quasarel.messengerpal.MCrypt;
import com.quasarel.messengerpal.MainTabActivity;
import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SelectMember;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnHttpRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SigninGender extends Activity {

	private ListView mainList;
	private Button btn_next;
	AlertDialog.Builder builder;

	/**
	 * Rows are found by their fid through getOptionType. The adapter wraps this same list, so
	 * changing a row's value and then calling notifyDataSetChanged is enough to update the screen.
	 */
	ArrayList<OptionPlusType> optType;
	OptionPlusTypeAdapter listViewAd;
	/**
	 * One progress dialog is shared by the activity: goLogin shows it and resComplete closes it
	 * when the response arrives.
	 */
	ProgressDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.signin_option); 
		mainList = (ListView)findViewById(R.id.signin_option_listview);
		btn_next = (Button)findViewById(R.id.signin_option_btn_next);
		TextView title = (TextView)findViewById(R.id.textView1);
		
		title.setText(R.string.signin_subject_gender);
		btn_next.setText(R.string.btn_ok);
		
		optType = new ArrayList<OptionPlusType>();
		// Each row starts with the value "0" and the "none" label, which the OK button treats as
		// not yet chosen.
		optType.add(new OptionPlusType("select","opt_gender",getString(R.string.case_title_gender),"0",getString(R.string.case_none)));
		optType.add(new OptionPlusType("select","opt_birth",getString(R.string.case_title_birth),"0",getString(R.string.case_none)));
		
		listViewAd = new OptionPlusTypeAdapter(this,android.R.layout.simple_list_item_1,optType);
		dialog = new ProgressDialog(this);         
		
		printListView();
		initEvent();
	}
		
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	private void initEvent(){		
		btn_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// If a row were missing, getOptionType would return a blank row, so these values
				// are never null.
				String genderValue = getOptionType("opt_gender").value;
	    		String birthValue = getOptionType("opt_birth").value;
	    		String genderValueName = SnConfig.opt_gender_value_name(SigninGender.this, genderValue, "");
	    		
	    		String error_msg = "";
	    		// Both an empty value and "0" count as unset. Gender is checked first, so at most
	    		// one error is shown even when both rows are unset.
	    		if( ("".equalsIgnoreCase(genderValue) || "0".equalsIgnoreCase(genderValue)) ){
	    			error_msg = getString(R.string.no_gender);
	    		}else if( ("".equalsIgnoreCase(birthValue) || "0".equalsIgnoreCase(birthValue)) ){
	    			error_msg = getString(R.string.no_birth);
	    		}
	    		
	    		if( !error_msg.equalsIgnoreCase("") ){
	    			new AlertDialog.Builder(SigninGender.this)   
					.setTitle("")
					.setMessage(error_msg)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{							
								dialog.cancel();
								dialog.dismiss();
							} catch (Exception e) {}
						}
					})								
					.setCancelable(true)
					.create()
					.show();
	    		}else{
					// 확인 알림창
					String title_gender = getString(R.string.case_title_gender);
					String title_birth = getString(R.string.case_title_birth);
					// Gender is shown by its display name from SnConfig, while birth is shown as
					// its raw value.
					String confirmMessage = String.format(getString(R.string.signin_subject_gender_confirm), title_gender, genderValueName, title_birth, birthValue);
					
					AlertDialog.Builder confirm_builder = new AlertDialog.Builder(SigninGender.this)
					.setMessage(confirmMessage)
					.setPositiveButton(R.string.btn_confirm_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// The request is started before this confirmation dialog closes. The
							// progress dialog opened by goLogin takes its place.
							goLogin();
							
							try{
								dialog.cancel();
								dialog.dismiss();
							}catch(Exception e){}
						}
					})
					.setNegativeButton(R.string.btn_confirm_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
			                 // User cancelled the dialog
							try{
								dialog.cancel();
								dialog.dismiss();
							} catch (Exception e) {}
			            }
					})
					.setCancelable(true);
					try{
						confirm_builder.create().show();
					}catch(Exception e){}
					
	    		}
			}
		});
	}

	/**
	 * Builds the "t" token. The p_num pair is URL-encoded, for example "p_num=…". It is encrypted
	 * with a key made from 16 random bytes written as hex. The result is the key string held by
	 * mcrypt followed by the hex ciphertext. If encryption throws, the result stays empty.
	 */
	private String getLoginQuery(){
		
		String pnum = CommonFunc.getPnum(this);
		String output = "";
		List<NameValuePair> tparams = new ArrayList<NameValuePair>();
		
		tparams.add(new BasicNameValuePair("p_num", pnum));
		String query = URLEncodedUtils.format(tparams, "utf-8");
		MCrypt mcrypt = new MCrypt();
		byte[] bRandom = CommonFunc.randomByte(16);
		String HexRandom =  MCrypt.bytesToHex(bRandom);
		mcrypt.setKey(HexRandom);
		
		try { 
			byte[] encrypted = mcrypt.encrypt(query);
			String HexEcn = MCrypt.bytesToHex(encrypted);
			// The key is sent in front of the ciphertext so that the receiver can read it from the
			// token.
			output = mcrypt.key + HexEcn;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}
	
	
	public void goLogin(){
		
		String genderValue = getOptionType("opt_gender").value;
		String birthValue = getOptionType("opt_birth").value;
		String output = getLoginQuery();
		// An empty token means encryption failed. In that case nothing is sent, and no progress
		// dialog appears.
		if( output.equalsIgnoreCase("") ) return;
		
		SnHttpRequest mRequest = new SnHttpRequest();
		// The response is delivered to resComplete, which closes the progress dialog and reads the
		// result.
		mRequest.mHandler = resComplete;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("opt_gender",genderValue));
		params.add(new BasicNameValuePair("opt_birth",birthValue));
		params.add(new BasicNameValuePair("t",output));
		
		mRequest.snRequest(SigninGender.this, "get", SnConfig.API_URL+SnConfig.URL_SET_GENDER, params);
		
		dialog.setTitle("");
    	dialog.setMessage(getString(R.string.loading));
    	// The progress dialog is shown after the request has been started. resComplete closes it
    	// when the answer comes back.
    	dialog.show();
	}
	
	private void printListView(){
		mainList.setAdapter(listViewAd);
    	mainList.setOnItemClickListener(new OptionListClick());
	}
	
	/**
	 * Returns the first row whose fid matches, ignoring case. If no row matches, it returns a new
	 * blank row that is not in the list, so changes made to it are not kept and do not show on
	 * screen.
	 */
	private OptionPlusType getOptionType(String fid){
		OptionPlusType result = new OptionPlusType("","","","","");
		
		Iterator<OptionPlusType> it = optType.iterator();
		while (it.hasNext())
		{
			OptionPlusType element = it.next();
			if( element.fid.equalsIgnoreCase(fid) ){
				result = element;
				break;
			}
		}
		return result;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	/**
	 * Each instance is attached to mainList as its item click listener. The clicked position is
	 * used directly as an index into optType, because the adapter displays that list in the same
	 * order.
	 */
	class OptionListClick implements AdapterView.OnItemClickListener{
		
		CharSequence[] items = {};
		AlertDialog.Builder builder;
		

		public OptionListClick() {
			super();
			
			builder = new AlertDialog.Builder(SigninGender.this);
		}
		
		int dialogType;
		
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
			OptionPlusType row = optType.get(position);
			
			int t_type = -1;
			InfoSelect infoSelect = new InfoSelect(SigninGender.this);
			
			// InfoSelect 다이얼로그 종류: 0 = 성별, 5 = 생년
			if( row.fid.equalsIgnoreCase("opt_gender") ){
				t_type = 0;
			}else if( row.fid.equalsIgnoreCase("opt_birth") ){
				t_type = 5;
			}
			
			// Rows with any other fid keep t_type at -1, so no dialog opens.
			if( t_type != -1 ){
				
				infoSelect.type = "SigninOption";
				infoSelect.zero_name = getString(R.string.case_none);
				infoSelect.id = row.fid;
				// The current value is passed to the dialog so it can start from the existing
				// choice.
				infoSelect.value = row.value;
				infoSelect.mHandler = new Handler(){
					@Override
					public void handleMessage(Message msg){
						super.handleMessage(msg);
					
						
						SelectMember selItem = ((SelectMember)msg.obj);
						// 지역일 경우 도시를 초기화 합니다.
		    			if( selItem.id.equalsIgnoreCase("opt_location") ){
		    				OptionPlusType cityRow = getOptionType("opt_city");
		    				cityRow.value = "0";
		    				cityRow.valueName = getString(R.string.case_none);
		    			}
		    			
		    			
						// The row is found through the id returned in the SelectMember, not
						// through the clicked position.
						OptionPlusType changeRow = getOptionType(selItem.id);
						changeRow.value = selItem.value;
						changeRow.valueName = selItem.valueName;
						listViewAd.notifyDataSetChanged();
						
					}
				};
				
				infoSelect.dialogOpen(t_type);
			}
		}
	}
	
	// 결과값 Handler
	private Handler resComplete = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			try{							
				dialog.cancel();
				dialog.dismiss();
			}catch (Exception e) {}
			
			// These stay empty if parsing fails. In that case neither branch below runs, so only
			// the progress dialog closes.
			String resultCode = ""; 
			String resultMsg = "";
			String birth_age = "";
			String force_search_age_min = "";
			String force_search_age_max = "";
			
			JSONObject jObject = new JSONObject();
			try {
				
				jObject = new JSONObject(msg.obj.toString());
				resultCode = CommonFunc.getJsonObjectValue(jObject, "result_code", "");
				resultMsg = CommonFunc.getJsonObjectValue(jObject, "result_msg", "");
				birth_age = CommonFunc.getJsonObjectValue(jObject, "birth_age", "");
				force_search_age_min = CommonFunc.getJsonObjectValue(jObject, "force_search_age_min", "");
				force_search_age_max = CommonFunc.getJsonObjectValue(jObject, "force_search_age_max", "");
				
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
			
			// A non-empty result_msg takes priority over the code: it is shown to the user, and
			// the user stays on this screen even if the code is 200.
			if( !resultMsg.equalsIgnoreCase("") ){
				new AlertDialog.Builder(SigninGender.this)
				.setTitle("")
				.setMessage(resultMsg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try{							
							dialog.cancel();
							dialog.dismiss();
						} catch (Exception e) {}
					}
				})								
				.setCancelable(true)
				.create()
				.show();
				
			}else if( resultCode.equalsIgnoreCase("200") ){
				
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SigninGender.this);
				SharedPreferences.Editor editor = pref.edit();
				
				editor.putString("birth_age", birth_age);      					
				editor.putString("force_search_age_min", force_search_age_min);
				editor.putString("force_search_age_max", force_search_age_max);
				
				
				// 검색 나이 초기화
				editor.putString("search_age_min", "0");      					
				editor.putString("search_age_min_name", getString(R.string.case_total));
				editor.putString("search_age_max", "0");
				editor.putString("search_age_max_name", getString(R.string.case_total));
				// commit writes the values synchronously, so they are saved before MainTabActivity
				// starts and reads them.
				editor.commit();
				
				Intent goMainTabActivity = new Intent(SigninGender.this, MainTabActivity.class );
				// CLEAR_TOP : history 끊음
				goMainTabActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP  | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION );
				startActivity(goMainTabActivity);
				finish();
			}
		}
	};
}
