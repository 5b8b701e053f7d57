/*
 * Lets a new user pick four sign-in options (gender, age, country, region) from a list, then sends
 * them to the server and opens the main tabs. The optType list holds one row per option at fixed
 * indexes 0 to 3, and the adapter shows that same list. A row click opens a single-choice dialog.
 * Gender and age choices come from local SnConfig lists, while country and region lists are
 * fetched first, and their reply handlers build the entries and then open the dialog. The Next
 * button posts the choices and saves search preferences, and resComplete leaves the screen once
 * the server answers.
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

import com.quasarel.messengerpal.MainTabActivity;
import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SelectMember;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnHttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SigninOption extends Activity {
	
	ProgressDialog dialog;
	
	/**
	 * Row order is fixed: 0 gender, 1 age, 2 country, 3 region. Each row holds a title, a value
	 * code, a display name and checkIdx, the dialog entry to preselect.
	 */
	ArrayList<OptionType> optType;
	
	/**
	 * These lists run parallel to the dialog entries, so the dialog's which index selects the
	 * member at the same index. Gender and age are filled in onCreate, while country and city are
	 * only set once their server reply arrives.
	 */
	ArrayList<SelectMember> optTypeMemberGender;
	ArrayList<SelectMember> optTypeMemberAge;
	ArrayList<SelectMember> optTypeMemberCountry;
	ArrayList<SelectMember> optTypeMemberCity;
	
	OptionTypeAdapter listViewAd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin_option);
		
		optTypeMemberGender = new ArrayList<SelectMember>();
		// The empty list made on the line above is replaced by the SnConfig list. It must line up
		// entry by entry with opt_gender_list_name, which feeds the gender dialog.
		optTypeMemberGender = SnConfig.opt_gender_list(this,getString(R.string.case_none));
		
		optTypeMemberAge = new ArrayList<SelectMember>();
		optTypeMemberAge = SnConfig.opt_age_list(this,getString(R.string.case_none));
		
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(SigninOption.this);		
		// The country row starts from the saved search location and falls back to code "226" named
		// "United States". The other rows start at "0" with the none label and checkIdx 0.
		String search_location = appSharedPrefs.getString("search_location", "226");
		String search_location_name = appSharedPrefs.getString("search_location_name", "United States");
		

		optType = new ArrayList<OptionType>();
		optType.add(new OptionType(getString(R.string.case_title_gender),"0",getString(R.string.case_none),0));
		optType.add(new OptionType(getString(R.string.case_title_age),"0",getString(R.string.case_none),0));
		optType.add(new OptionType(getString(R.string.case_title_country),search_location,search_location_name,0));
		optType.add(new OptionType(getString(R.string.case_title_region),"0",getString(R.string.case_none),0));
		
		// The adapter shares optType, so replacing a row with set() and calling
		// notifyDataSetChanged is enough to refresh the list.
		listViewAd = new OptionTypeAdapter(this, android.R.layout.simple_list_item_1,optType);
		
		dialog = new ProgressDialog(this);
		
		printListView();
		initEvent();
	}
	
	private void initEvent() {
		Button nextBt = (Button)findViewById(R.id.signin_option_btn_next);
		nextBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rows the user never touched send their initial value, "0" for gender, age and
				// region.
				String v_gender = optType.get(0).value;
				String v_age = optType.get(1).value;
				String v_country = optType.get(2).value;
				String v_country_name = optType.get(2).valueName;
				String v_city = optType.get(3).value;
				
				// update option
				SnHttpRequest snHttpRequest = new SnHttpRequest();
				// The reply goes to resComplete, which moves on to the main tabs.
				snHttpRequest.mHandler = resComplete;
				
				List<NameValuePair> http_params  = new ArrayList<NameValuePair>();
				http_params.add(new BasicNameValuePair("opt_gender", v_gender));
				http_params.add(new BasicNameValuePair("opt_age", v_age));
				http_params.add(new BasicNameValuePair("opt_location", v_country));
				http_params.add(new BasicNameValuePair("opt_city", v_city));
				
				String http_url = SnConfig.API_URL+SnConfig.URL_UPDATE_OPT;
				// The request is sent before the preferences are written, and the writes below do
				// not wait for the reply.
				snHttpRequest.snRequest(SigninOption.this, "get", http_url, http_params);
				
				SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(SigninOption.this);	
				SharedPreferences.Editor user_pref = appSharedPrefs.edit();
				user_pref.putString("search_location", v_country);
				user_pref.putString("search_location_name", v_country_name);
				
				// The saved search gender is the opposite of the user's own: "2" stores "1" and
				// "1" stores "2". Any other value, such as "0", leaves the stored search gender
				// unchanged.
				if (v_gender.equalsIgnoreCase("2")) {
					user_pref.putString("search_gender", "1");
					user_pref.putString("search_gender_name", SnConfig.opt_gender_value_name(SigninOption.this, "1",getString(R.string.case_total)));
				} else if (v_gender.equalsIgnoreCase("1")) {
					user_pref.putString("search_gender", "2");
					user_pref.putString("search_gender_name", SnConfig.opt_gender_value_name(SigninOption.this, "2",getString(R.string.case_total)));
				}
				
				user_pref.commit();
				
				dialog.setTitle("");
				dialog.setMessage(getString(R.string.loading));
				// The progress dialog stays up until resComplete dismisses it.
				dialog.show();				
				
			}
		});
	}
	
	private void printListView() {
		ListView lv = (ListView)findViewById(R.id.signin_option_listview);
		lv.setAdapter(listViewAd);
		lv.setOnItemClickListener(new OptionListClick());
	}
	
	/**
	 * One instance serves every row click, and its builder is reused, so each click overwrites the
	 * title and items. dialogType remembers the clicked row for the shared choice callback and the
	 * reply handlers.
	 */
	class OptionListClick implements AdapterView.OnItemClickListener {
		
		int dialogType;
		
		CharSequence[] items = new CharSequence[0];
		AlertDialog.Builder builder = new AlertDialog.Builder(SigninOption.this);
		
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			dialogType = position;
			
			// Gender and age lists are local, so their dialog opens at once.
			if (position == 0) {
				ArrayList<String> tmp = SnConfig.opt_gender_list_name(SigninOption.this,getString(R.string.case_none));
				items = tmp.toArray(new CharSequence[tmp.size()]);
				
				builder.setTitle(getString(R.string.select_gender));
				printDialog();
			} else if (position == 1) {
				ArrayList<String> tmp = SnConfig.opt_age_list_name(SigninOption.this,getString(R.string.case_none));
				items = tmp.toArray(new CharSequence[tmp.size()]);
				
				builder.setTitle(getString(R.string.select_age));
				printDialog();
			} else if (position == 2) {
				// For country and region the entries are unknown until the server replies. The
				// reply handler fills items and calls printDialog.
				items = null;
				
				// Sends the device locale's country code and the app language string with the
				// country request.
				String u_country = Locale.getDefault().getCountry();
				String u_lang = getString(R.string.app_lang);
				
				SnHttpRequest snHttpRequest = new SnHttpRequest();
				snHttpRequest.mHandler = resHandlerCountry;
				
				List<NameValuePair> http_params  = new ArrayList<NameValuePair>();
				http_params.add(new BasicNameValuePair("location", u_country));
				http_params.add(new BasicNameValuePair("lang", u_lang));
				
				String http_url = SnConfig.API_URL+SnConfig.URL_GET_COUNTRY;
				snHttpRequest.snRequest(SigninOption.this, "get", http_url, http_params);
				
				dialog.setTitle("");
				dialog.setMessage(getString(R.string.loading));
				dialog.show();	
				
				// Only the title is set now, and the dialog itself is built in resHandlerCountry.
				builder.setTitle(getString(R.string.select_country));
			} else if (position == 3) {
				items = null;
				
				// Regions are requested for whatever country code row 2 currently holds.
				String i_country = optType.get(2).value;
				
				SnHttpRequest snHttpRequest = new SnHttpRequest();
				snHttpRequest.mHandler = resHandlerCity;
				
				List<NameValuePair> http_params  = new ArrayList<NameValuePair>();
				http_params.add(new BasicNameValuePair("country_code", i_country));
				
				String http_url = SnConfig.API_URL+SnConfig.URL_GET_CITY;
				snHttpRequest.snRequest(SigninOption.this, "get", http_url, http_params);
				
				dialog.setTitle("");
				dialog.setMessage(getString(R.string.loading));
				dialog.show();	
				
				builder.setTitle(getString(R.string.select_region));
			}
		}
		
		private final void printDialog() {
			// Preselects the previous choice. For example, picking the third age entry stores
			// which 2 as checkIdx, so reopening highlights that entry.
			int select_value = optType.get(dialogType).checkIdx;
			
			builder.setSingleChoiceItems(items, select_value, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (dialogType == 0) {
						SelectMember sm = optTypeMemberGender.get(which);
						optType.set(0,new OptionType(getString(R.string.case_title_gender),sm.value,sm.valueName,which));
					} else if (dialogType == 1) {
						SelectMember sm = optTypeMemberAge.get(which);
						optType.set(1,new OptionType(getString(R.string.case_title_age),sm.value,sm.valueName,which));
					} else if (dialogType == 2) {
						SelectMember sm = optTypeMemberCountry.get(which);
						optType.set(2,new OptionType(getString(R.string.case_title_country),sm.value,sm.valueName,which));
						// A new country clears the region back to "0"/none, because the old region
						// belongs to the previous country.
						optType.set(3,new OptionType(getString(R.string.case_title_region),"0",getString(R.string.case_none),0));
					} else if (dialogType == 3) {
						SelectMember sm = optTypeMemberCity.get(which);
						optType.set(3,new OptionType(getString(R.string.case_title_region),sm.value,sm.valueName,which));
					}
					
					listViewAd.notifyDataSetChanged();
					
					// Inside this callback, dialog is the DialogInterface parameter, which shadows
					// the progress dialog field. So this closes the choice dialog.
					try{
						dialog.cancel();
						dialog.dismiss();
					} catch(Exception e) {}
				}
			});
			
			builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try{
						dialog.cancel();
						dialog.dismiss();
					} catch(Exception e) {}
				}
			});
			
			// Each call creates a new AlertDialog from the shared builder.
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		/**
		 * Parses msg.obj as a JSON array of [code, name] pairs. If parsing fails, member_list
		 * stays empty and the dialog opens with no entries.
		 */
		private Handler resHandlerCountry = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				try{
					dialog.cancel();
					dialog.dismiss();
				} catch(Exception e) {}
				
				// This is the same object held in optType, so setting checkIdx below changes the
				// row that printDialog reads.
				OptionType optTypeTmp = optType.get(2);
				
				optTypeMemberCountry = new ArrayList<SelectMember>();
				
				JSONArray member_list = new JSONArray();
				
				try {
					member_list = new JSONArray(msg.obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				ArrayList<String> tmp = new ArrayList<String>();
				
				for (int i=0; i<member_list.length(); i++) {
					try {
						JSONArray member_info = (JSONArray)member_list.get(i);
						String tmpValue = member_info.getString(0);
						String tmpValueName = member_info.getString(1);
						
						tmp.add(tmpValueName);
						
						// Here the entry index maps straight to i because this list has no none
						// entry. If no code matches, checkIdx keeps its earlier value.
						if (tmpValue.equalsIgnoreCase(optTypeTmp.value)) {
							optTypeTmp.checkIdx = i;
						}
						
						// Both getString calls come before either add, so a pair that fails to
						// parse is left out of both lists.
						optTypeMemberCountry.add(new SelectMember(tmpValue, tmpValueName));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				items = tmp.toArray(new CharSequence[tmp.size()]);
				
				printDialog();
			}
		};
		
		private Handler resHandlerCity = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				try{
					dialog.cancel();
					dialog.dismiss();
				} catch(Exception e) {}
				
				OptionType optTypeTmp = optType.get(3);
				
				ArrayList<String> tmp = new ArrayList<String>();

				// The region list starts with a none entry valued "0", so each server entry shifts
				// down by one. A match at i = 2 is shown at position 3.
				tmp.add(getString(R.string.case_none));
				
				optTypeMemberCity = new ArrayList<SelectMember>();
				optTypeMemberCity.add(new SelectMember("0", getString(R.string.case_none)));
				
				JSONArray member_list = new JSONArray();
				
				try {
					member_list = new JSONArray(msg.obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				for (int i=0; i<member_list.length(); i++) {
					try {
						JSONArray member_info = (JSONArray)member_list.get(i);
						String tmpValue = member_info.getString(0);
						String tmpValueName = member_info.getString(1);
						
						tmp.add(tmpValueName);
						
						// index 0 of the list is the "none" entry
						if (tmpValue.equalsIgnoreCase(optTypeTmp.value)) {
							optTypeTmp.checkIdx = i + 1;
						}
						
						optTypeMemberCity.add(new SelectMember(tmpValue, tmpValueName));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				items = tmp.toArray(new CharSequence[tmp.size()]);
				
				printDialog();
			}
		};
		
	}
	
	/**
	 * Expects a JSON object holding country_code and country_name, and uses it to set the country
	 * row with checkIdx 0.
	 */
	private Handler resHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			JSONObject info_obj_search = new JSONObject();
			String c_code = "",c_name = "";
			try {
				info_obj_search = new JSONObject(msg.obj.toString());
				c_code = info_obj_search.getString("country_code");
				c_name = info_obj_search.getString("country_name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// A failed parse may leave the object without these keys. In that case the row is left
			// alone rather than set to the empty defaults.
			if (info_obj_search.has("country_code") && info_obj_search.has("country_name")) {
				optType.set(2,new OptionType(getString(R.string.case_title_country),c_code,c_name,0));
			}
			
			listViewAd.notifyDataSetChanged();
		}
	};
	
	/**
	 * Runs on any reply to the option update, since msg.obj is not read. It opens the main tabs
	 * without animation, then finishes this screen and the earlier sign-in screens whose static
	 * curActivity is set.
	 */
	private Handler resComplete = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			try{
				dialog.cancel();
				dialog.dismiss();
			} catch(Exception e) {}
			
			Intent intent = new Intent(SigninOption.this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			
			if (SigninWrite.curActivity != null) {
				SigninWrite.curActivity.finish();
			}
			if (SigninFirst.curActivity != null) {
				SigninFirst.curActivity.finish();
			}
			
		}
	};

	/**
	 * Sends a request with no parameters, and the reply is handled by resHandler.
	 */
	private void get_country_local() {
		SnHttpRequest snHttpRequest = new SnHttpRequest();
		snHttpRequest.mHandler = resHandler;
		
		List<NameValuePair> http_params  = new ArrayList<NameValuePair>();
		
		String http_url = SnConfig.API_URL+SnConfig.URL_GET_COUNTRY_LOCAL;
		snHttpRequest.snRequest(this, "get", http_url, http_params);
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
