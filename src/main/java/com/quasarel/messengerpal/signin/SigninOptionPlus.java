/*
 * Collects optional profile details after sign-up (gender, age, country, region, messenger IDs and
 * message visibility), sends them to the server, then moves to the main tabs. onCreate builds the
 * OptionPlusType rows. printListView attaches them to the list, and initEvent wires the complete
 * button. Tapping a select row opens an InfoSelect picker whose Handler writes the choice back
 * into the shared optType list, while text rows open an edit box. Every read and write goes
 * through getOptionPlusType by fid, so the fids in the rows, the click handlers and the request
 * must match. The server reply arrives on resComplete, which closes the progress dialog, opens
 * MainTabActivity and finishes the earlier sign-in screens.
 */
package com.quasarel.messengerpal.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quasarel.messengerpal.InfoSelect;
import com.quasarel.messengerpal.MainTabActivity;
import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SelectMember;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnHttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SigninOptionPlus extends Activity {
	/**
	 * Backing list for the adapter, in display order. onItemClick uses the clicked position
	 * directly as an index here, so list rows and entries must map one to one.
	 */
	ArrayList<OptionPlusType> optType;
	OptionPlusTypeAdapter listViewAd;
	private Button btn_next;
	private ListView mainList;
	/**
	 * Progress dialog shown once the request is sent and closed by resComplete.
	 */
	ProgressDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before printListView and initEvent, which use the mainList and btn_next it
		// creates.
		setupWidgets();

		// The country row starts from the saved search location, with fixed fallback values when
		// nothing has been stored yet.
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String str_search_location = sp.getString("search_location", "226");
		String str_search_location_name = sp.getString("search_location_name", "United States");
		

		// Rows are built as type, fid, title, value and valueName. Select rows start at value "0"
		// with the none label, except country, which uses the stored values, and msg_open, which
		// starts at "1".
		optType = new ArrayList<OptionPlusType>();
		optType.add(new OptionPlusType("desc", "top_desc", getString(R.string.signin_etc_desc), "", ""));
		optType.add(new OptionPlusType("title", "opt_title", getString(R.string.profile_base_info), "", ""));
		optType.add(new OptionPlusType("select", "opt_gender", getString(R.string.case_title_gender), "0", getString(R.string.case_none)));	// 성별
		optType.add(new OptionPlusType("select", "opt_age",	getString(R.string.case_title_age), "0", getString(R.string.case_none))); // 나이
		optType.add(new OptionPlusType("select", "opt_location", getString(R.string.case_title_country), str_search_location, str_search_location_name)); // 국가
		optType.add(new OptionPlusType("select", "opt_city", getString(R.string.case_title_region), "0", getString(R.string.case_none))); // 지방
		
		optType.add(new OptionPlusType("title", "msg_title", getString(R.string.msg_title), "", ""));
		optType.add(new OptionPlusType("text", "msg_kakao",	getString(R.string.msg_kakao), "", "")); // 카카오톡
		optType.add(new OptionPlusType("text", "msg_line", getString(R.string.msg_line), "", "")); // 라인
		optType.add(new OptionPlusType("text", "msg_fb", getString(R.string.msg_fb), "", "")); // 페이스북
		optType.add(new OptionPlusType("text", "msg_twit", getString(R.string.msg_twit), "", "")); // 트위터
		optType.add(new OptionPlusType("text", "msg_msn", getString(R.string.msg_msn), "", "")); // 마이크로소프트
		optType.add(new OptionPlusType("text", "msg_skype", getString(R.string.msg_skype), "", "")); // 스카이프
		optType.add(new OptionPlusType("text", "msg_tictoc", getString(R.string.msg_tictoc), "", "")); // 틱톡
		optType.add(new OptionPlusType("select", "msg_open", getString(R.string.profile_msg_open), "1", getString(R.string.profile_open))); // 메시지공개여부

		listViewAd = new OptionPlusTypeAdapter(this, android.R.layout.simple_list_item_1, optType);
		
		// Created once here and reused each time the complete button is pressed.
		dialog = new ProgressDialog(this);
		
		printListView();
		initEvent();
	}
	
    public void setupWidgets() {
    	// Density turns dp into pixels. At density 2.0, for example, the 50 dp side padding of the
    	// button becomes 100 px.
    	final float scale = getResources().getDisplayMetrics().density;
    	int pixels = (int) (50 * scale);
    	
    	LinearLayout layout = new LinearLayout(this);
    	layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
    	layout.setOrientation(LinearLayout.VERTICAL);
    	
		mainList = new ListView(this);
		// Height WRAP_CONTENT with weight 1 lets the list take all space left over by the bottom
		// bar, so the button stays on screen however long the list is.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		mainList.setLayoutParams(params);
		layout.addView(mainList);

		LinearLayout bottom_layout = new LinearLayout(this);
		int h_margin = (int) (15 * scale);
		bottom_layout.setPadding(0, h_margin , 0, h_margin);
		bottom_layout.setGravity(Gravity.CENTER);
    	bottom_layout.setBackgroundColor(Color.WHITE);
    	
        	btn_next = new Button(this);
        	btn_next.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        	btn_next.setText(R.string.btn_complete);
        	btn_next.setPadding(pixels, 0, pixels, 0);
        	bottom_layout.addView(btn_next);
		
		layout.addView(bottom_layout);
		
		setContentView(layout);
    }
    
	private void initEvent() {
		btn_next.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads each value by fid. An unknown fid gets the empty placeholder row from
				// getOptionPlusType, so these calls never yield a null row.
				String str_opt_gender = getOptionPlusType("opt_gender").value;
				String str_opt_age = getOptionPlusType("opt_age").value;
				String str_opt_location = getOptionPlusType("opt_location").value;
				String str_opt_location_name = getOptionPlusType("opt_location").valueName;
				String str_opt_city = getOptionPlusType("opt_city").value;

				String str_msg_kakao = getOptionPlusType("msg_kakao").value;
				String str_msg_line = getOptionPlusType("msg_line").value;
				String str_msg_fb = getOptionPlusType("msg_fb").value;
				String str_msg_twit = getOptionPlusType("msg_twit").value;
				String str_msg_msn = getOptionPlusType("msg_msn").value;
				String str_msg_skype = getOptionPlusType("msg_skype").value;
				String str_msg_tictoc = getOptionPlusType("msg_tictoc").value;
				
				String str_msg_open = getOptionPlusType("msg_open").value;
				
				SnHttpRequest snRequest = new SnHttpRequest();
				// The reply is handled in resComplete, which does the navigation. This click
				// handler does not wait for it.
				snRequest.mHandler = resComplete;
				// The country name is not sent and is only saved locally below. The twelve values
				// go as request parameters.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("opt_gender", str_opt_gender));
				params.add(new BasicNameValuePair("opt_age", str_opt_age));
				params.add(new BasicNameValuePair("opt_location", str_opt_location));
				params.add(new BasicNameValuePair("opt_city", str_opt_city));
				params.add(new BasicNameValuePair("msg_kakao", str_msg_kakao));
				params.add(new BasicNameValuePair("msg_line", str_msg_line));
				params.add(new BasicNameValuePair("msg_fb", str_msg_fb));
				params.add(new BasicNameValuePair("msg_twit", str_msg_twit));
				params.add(new BasicNameValuePair("msg_msn", str_msg_msn));
				params.add(new BasicNameValuePair("msg_skype", str_msg_skype));
				params.add(new BasicNameValuePair("msg_tictoc", str_msg_tictoc));
				params.add(new BasicNameValuePair("msg_open", str_msg_open));
				snRequest.snRequest(SigninOptionPlus.this, "get", SnConfig.API_URL + SnConfig.URL_UPDATE_OPT, params);

				// Search preferences are written right after the request is started, not when it
				// replies, so they are saved whatever the server returns.
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SigninOptionPlus.this);
				SharedPreferences.Editor ed = sp.edit();
				ed.putString("search_location", str_opt_location);
				ed.putString("search_location_name", str_opt_location_name);

				// search for the opposite gender by default
				if(str_opt_gender.equalsIgnoreCase("2")) {
					// Gender "2" sets the search to "1" and "1" sets it to "2". Value "0" (none)
					// leaves the stored search gender as it was.
					ed.putString("search_gender", "1");
					ed.putString("search_gender_name", SnConfig.opt_gender_value_name(SigninOptionPlus.this, "1", getString(R.string.case_total)));
				} else if(str_opt_gender.equalsIgnoreCase("1")) {
					ed.putString("search_gender", "2");
					ed.putString("search_gender_name", SnConfig.opt_gender_value_name(SigninOptionPlus.this, "2", getString(R.string.case_total)));
				}

				ed.commit();
				
				// Shown after the request call and dismissed in resComplete once the reply
				// arrives.
				dialog.setTitle("");
				dialog.setMessage(getString(R.string.loading));
				dialog.show();
			}
		});
	}
	
	private void printListView() {
		mainList.setAdapter(listViewAd);
		mainList.setOnItemClickListener(new OptionListClick());
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }
    
    class OptionListClick implements AdapterView.OnItemClickListener {
		CharSequence[] items = new CharSequence[0];
		AlertDialog.Builder builder = new AlertDialog.Builder(SigninOptionPlus.this);

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes optType directly, and row type and fid decide which dialog
			// opens.
			final OptionPlusType cur_item = optType.get(position);
			int dialogType;
			InfoSelect infoSelect;
			
			infoSelect = new InfoSelect(SigninOptionPlus.this);

			// Stays -1 for desc, title and text rows, which have no picker.
			dialogType = -1;
			
			if(cur_item.fid.equalsIgnoreCase("opt_gender")) {
				dialogType = 0;
			} else if(cur_item.fid.equalsIgnoreCase("opt_age")) {
				dialogType = 1;
			} else if(cur_item.fid.equalsIgnoreCase("opt_location")) {
				dialogType = 2;
			} else if(cur_item.fid.equalsIgnoreCase("opt_city")) {
				dialogType = 3;
				// The region picker needs the country currently chosen, so its choices follow the
				// country row.
				infoSelect.country_code = getOptionPlusType("opt_location").value;
			} else if(cur_item.fid.equalsIgnoreCase("msg_open")) {
				dialogType = 4;
			}
			
			if(dialogType != -1) {
				// Tells InfoSelect which row is being edited and its current value. zero_name is
				// the label for value "0".
				infoSelect.type = "SigninOptionPlus";
				infoSelect.zero_name = getString(R.string.case_none);
				infoSelect.id = cur_item.fid;
				infoSelect.value = cur_item.value;
				// Receives a SelectMember in msg.obj holding the id, value and valueName of the
				// chosen entry.
				infoSelect.mHandler = new Handler() {
		    		@Override
		    		public void handleMessage(Message msg) {
		    			super.handleMessage(msg);
		    			
		    			SelectMember selectMember = (SelectMember)msg.obj;

		    			// a new country resets the region
		    			if(selectMember.id.equalsIgnoreCase("opt_location")) {
		    				// Reset to value "0" with the none label before the new country is
		    				// applied.
		    				OptionPlusType city = getOptionPlusType("opt_city");
		    				city.value = "0";
		    				city.valueName = getString(R.string.case_none);
		    			}
		    			// The id must match an fid in optType. Otherwise the write lands on a
		    			// throwaway placeholder and the list does not change.
		    			OptionPlusType opt = getOptionPlusType(selectMember.id);
		    			
		    			opt.value = selectMember.value;
		    			opt.valueName = selectMember.valueName;
		    			// Redraws the rows so the new valueName shows.
		    			listViewAd.notifyDataSetChanged();
		    		}
		    	};
				
		    	infoSelect.dialogOpen(dialogType);
			}
			
			// Checked separately from the picker branch and only true for the messenger-ID rows.
			if(cur_item.type.equalsIgnoreCase("text")) {
				AlertDialog.Builder alert = new AlertDialog.Builder(SigninOptionPlus.this);
				
				final EditText input = new EditText(SigninOptionPlus.this);
				// Pre-filled with valueName, which for text rows always equals value because the
				// OK handler sets both.
				input.setText(cur_item.valueName);
				input.requestFocus();
				
				// An empty title leaves the dialog without a heading.
				if (!cur_item.title.equalsIgnoreCase("")) {
					alert.setTitle(String.format(getString(R.string.profile_change_title), cur_item.title));
				}
				
				alert.setView(input);
				
				alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int whichButton) {
	                	  // Trimmed input is used, so an all-blank entry clears the ID and is sent
	                	  // as an empty string.
	                	  String curText = input.getText().toString().trim();
	                	  
	                	  cur_item.value = curText;
	                	  cur_item.valueName = curText;
	                	  
	                	  listViewAd.notifyDataSetChanged();
	                  }
	            });

				alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int whichButton) {
	                	  dialog.cancel();
	                  }
	            });
				
				alert.show();
			}
		}
    }
    
    /**
     * Scans the rows in order, ignoring case, and returns the first match. When nothing matches it
     * returns a new empty row instead of null, so callers need no null check, but writes to that
     * row are lost.
     */
    private OptionPlusType getOptionPlusType(String fid) {
    	OptionPlusType curOptionPlusType = new OptionPlusType("", "", "", "", ""); 

    	for (OptionPlusType option : optType) {
    		if(option.fid.equalsIgnoreCase(fid)) {
    			curOptionPlusType = option;
    			break;
        	}
    	}
    	
    	return curOptionPlusType;
    }
    
    /**
     * Runs for any message from SnHttpRequest. The message content is never read, so navigation
     * happens whatever the server replied.
     */
    private Handler resComplete = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Guarded so a dialog that is already closed or detached cannot stop the navigation
			// below.
			try {
				dialog.cancel();
				dialog.dismiss();
			} catch(Exception e) {}

			Intent intent = new Intent(SigninOptionPlus.this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			
			// Finishes the earlier sign-in screens through their static references so Back cannot
			// return to them.
			if(SigninWrite.curActivity != null) SigninWrite.curActivity.finish();
			if(SigninFirst.curActivity != null) SigninFirst.curActivity.finish();
		}
	};

    @Override
    protected void onDestroy() {
    	super.onDestroy();    	
    }
}
