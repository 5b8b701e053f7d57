/*
 * Builds a single-choice dialog for one field and reports the pick through mHandler. The choices
 * come from fixed lists in SnConfig or, for countries and regions, from a server reply. Callers
 * set id, value, zero_name, type and mHandler before calling dialogOpen. value preselects the
 * matching row, and id is copied onto the picked SelectMember. mHandler must be non-null by the
 * time a row is tapped.
 */
package com.quasarel.messengerpal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Picker dialog for one field. The picked SelectMember (its id set to the field id) goes to
 * mHandler; for type "SnView" the handler gets the javascript: URL that hands the pick to the page.
 * Dialog types: 0 gender, 1 age, 2 country, 3 region, 4 messenger openness, 5 birth year,
 * 6 age within the forced search range, 7 openness, 8 people view mode, 11 font size.
 */
public class InfoSelect {
	public String type = "";
	/**
	 * Passed to the lists, and used as the label of the "0" row in the country and region lists.
	 */
	public String zero_name = "";
	public String id = "";
	public String value = "";
	public String value2 = "";
	/**
	 * Sent as a parameter with the country and region queries.
	 */
	public String country_code = "0";
	public Handler mHandler;

	private Context context;

	public InfoSelect(Context context) {
		this.context = context;
	}

	public void dialogOpen(int dialogType) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Types without a branch, such as 9 or 10, show nothing.
		if (dialogType == 0) {
			showList(SnConfig.opt_gender_list(context, zero_name));
		} else if (dialogType == 1) {
			showList(SnConfig.opt_age_list(context, zero_name));
		} else if (dialogType == 2 || dialogType == 3) {
			SnHttpRequest request = new SnHttpRequest();
			request.mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					ArrayList<SelectMember> list = new ArrayList<SelectMember>();
					// The "0" row is added first, so an empty or unreadable reply still leaves it
					// to pick.
					list.add(new SelectMember("0", zero_name));
					// Each reply row is a JSON array of value then label. A malformed row stops
					// parsing, and the rows read so far are still shown.
					try {
						JSONArray rows = new JSONArray(msg.obj.toString());
						for (int i = 0; i < rows.length(); i++) {
							list.add(new SelectMember(rows.getJSONArray(i).getString(0), rows.getJSONArray(i).getString(1)));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					showList(list);
				}
			};
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("country_code", country_code));
			request.snRequest(context, "get", SnConfig.API_URL + (dialogType == 2 ? SnConfig.URL_GET_COUNTRY : SnConfig.URL_GET_CITY), params);
		} else if (dialogType == 4) {
			showList(SnConfig.msg_open_list(context));
		} else if (dialogType == 5) {
			showList(SnConfig.opt_birth_list(context, zero_name, 0, 0));
		} else if (dialogType == 6) {
			int age_min = Integer.parseInt(pref.getString("force_search_age_min", "0"));
			int age_max = Integer.parseInt(pref.getString("force_search_age_max", "0"));
			// A stored maximum of 0 means no upper bound: min "20" with max "0" passes 20 and
			// Integer.MAX_VALUE. A non-numeric stored value makes parseInt throw.
			showList(SnConfig.opt_age2_list(context, zero_name, age_min, age_max == 0 ? Integer.MAX_VALUE : age_max));
		} else if (dialogType == 7) {
			showList(SnConfig.opt_open_list(context));
		} else if (dialogType == 8) {
			showList(SnConfig.people_view_mode_list(context));
		} else if (dialogType == 11) {
			showList(SnConfig.font_size_list(context));
		}
	}

	private void showList(final ArrayList<SelectMember> list) {
		CharSequence[] names = new CharSequence[list.size()];
		// Stays -1, so no row is checked, when value matches no row. Matching ignores case.
		int checked = -1;
		for (int i = 0; i < list.size(); i++) {
			names[i] = list.get(i).valueName;
			if (list.get(i).value.equalsIgnoreCase(value)) checked = i;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SelectMember picked = list.get(which);
				picked.id = id;
				Message msg = mHandler.obtainMessage();
				if ("SnView".equalsIgnoreCase(type)) {
					msg.obj = "javascript:Profile.info_callback(\"" + id + "\", \"select\", \"" + picked.value + "\");";
				} else {
					msg.obj = picked;
				}
				mHandler.sendMessage(msg);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, null);
		// Any failure to create or show the dialog, such as a context that can no longer show
		// windows, is ignored, and nothing is reported.
		try { builder.create().show(); } catch (Exception e) { }
	}
}
