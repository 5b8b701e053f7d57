/*
 * Turns a list of MenuSettingValue rows into views, choosing the layout and binding from each
 * row's type string. getItemViewType maps the seven handled types to 0–6, so a recycled
 * convertView has the layout its position needs. getView inflates a layout only when no view is
 * recycled, then fills it by type. An "apps" row parses its value as a JSON array and fills up to
 * eight icon cells whose taps open or look up the app.
 */
package com.quasarel.messengerpal.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasarel.messengerpal.CommonFunc;
import com.quasarel.messengerpal.DrawableManager;
import com.quasarel.messengerpal.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MenuSettingAdapter extends ArrayAdapter<MenuSettingValue>{
    private ArrayList<MenuSettingValue> items;
    private DrawableManager myDrawable = new DrawableManager();
    private Context context;
    
    public MenuSettingAdapter(Context context, int textViewResourceId, ArrayList<MenuSettingValue> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
    }
    
    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct results from getItemViewType, 0 to 6.
        return 7;
    }

    @Override
	public int getItemViewType(int i) {
    	MenuSettingValue myvalue = items.get(i);
    	int result;
 		if(myvalue.type.equalsIgnoreCase("title")) {
 			result = 0;
 		}else if(myvalue.type.equalsIgnoreCase("space")) {
 			result = 1;
 		}else if(myvalue.type.equalsIgnoreCase("text")){
 			result = 2;
 		}else if(myvalue.type.equalsIgnoreCase("switch")){
 			result = 3;
 		}else if(myvalue.type.equalsIgnoreCase("member_out")){
 			result = 4;
		}else if(myvalue.type.equalsIgnoreCase("apps")){
			result = 5;
		}else if(myvalue.type.equalsIgnoreCase("info")){
			result = 6;
		}else{
			// Unknown types share view type 0 with "title".
			result = 0;
		}

    	return result;
    }
    
    @Override
	public boolean isEnabled(int position) {
    	MenuSettingValue myvalue = items.get(position);
		// These rows ignore list taps; the icons in an "apps" row have their own click listeners.
		if(myvalue.type.equalsIgnoreCase("title") || myvalue.type.equalsIgnoreCase("space")|| myvalue.type.equalsIgnoreCase("desc")|| myvalue.type.equalsIgnoreCase("apps")) {
			return false;
		}else {
			return super.isEnabled(position);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		MenuSettingValue myvalue = items.get(position);

		// A recycled view is reused as it is, so only the bind step below may depend on the
		// current item.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(myvalue.type.equalsIgnoreCase("text")){
				v = vi.inflate(R.layout.setting_text, null);
			}else if(myvalue.type.equalsIgnoreCase("info")){
				v = vi.inflate(R.layout.setting_desc, null);
			}else if(myvalue.type.equalsIgnoreCase("switch")){
				// For switches the inflated view is itself the CheckedTextView, so it is cast
				// directly further down.
				v = vi.inflate(android.R.layout.simple_list_item_checked, null);
				v.setBackgroundResource(R.drawable.setting_text);
			}else if(myvalue.type.equalsIgnoreCase("title")){
				v = vi.inflate(R.layout.setting_title, null);
			}else if(myvalue.type.equalsIgnoreCase("member_out")){
				v = vi.inflate(R.layout.setting_member_out, null);
			}else if(myvalue.type.equalsIgnoreCase("apps")){
				v = vi.inflate(R.layout.setting_apps, null);
			}else{
				v = vi.inflate(R.layout.setting_cell_space, null);
			}
        }
        
        if(myvalue.type.equalsIgnoreCase("text")){
        	TextView title1_view = (TextView) v.findViewById(R.id.setting_text_title1);
        	TextView title2_view = (TextView) v.findViewById(R.id.setting_text_title2);

        	title1_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, CommonFunc.font_size(16));
			title2_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, CommonFunc.font_size(16));
		    title1_view.setText(myvalue.title1);
		 	title2_view.setText(myvalue.title2);
		}else if(myvalue.type.equalsIgnoreCase("info")){
        	TextView text_view = (TextView) v.findViewById(R.id.setting_text_desc);
        	text_view.setTextColor(Color.BLACK);
        	text_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        	text_view.setText(myvalue.title1);
        }else if(myvalue.type.equalsIgnoreCase("switch")){
        	CheckedTextView title1_view = (CheckedTextView) v;
        	title1_view.setTextColor(Color.BLACK);
		    title1_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, CommonFunc.font_size(16));
		    title1_view.setText(myvalue.title1);
		    
		    // Only "1", in any case, shows as checked; every other value shows as unchecked.
		    if (myvalue.value.equalsIgnoreCase("1")) {
		    	title1_view.setChecked(true);
		    } else {
		    	title1_view.setChecked(false);
		    }
		    
        }else if(myvalue.type.equalsIgnoreCase("title")){
        	TextView title_view = (TextView) v.findViewById(R.id.setting_title_title1);
        	title_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, CommonFunc.font_size(17));
		    title_view.setText(myvalue.title1);
        }else if(myvalue.type.equalsIgnoreCase("member_out")){
        	TextView title_view = (TextView) v.findViewById(R.id.setting_title_title1);
        	title_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, CommonFunc.font_size(17));
		    title_view.setText(myvalue.title1);
        }else if(myvalue.type.equalsIgnoreCase("apps")){
			JSONArray apps = new JSONArray();

			// If value is not a valid JSON array, iconSize stays 0 and both rows are hidden.
			int iconSize = 0;
			try {
				apps = new JSONArray(myvalue.value);
				iconSize = apps.length();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			LinearLayout row1 = (LinearLayout) v.findViewById(R.id.row_1);
			LinearLayout row2 = (LinearLayout) v.findViewById(R.id.row_2);
			// Example: 3 apps hide row 2 and show row 1; 6 apps show both rows, with cells 7 and 8
			// left invisible.
			if (iconSize <= 4) {
				row2.setVisibility(View.GONE);
			} else {
				row2.setVisibility(View.VISIBLE);
			}
			if (iconSize <= 0) {
				row1.setVisibility(View.GONE);
			} else {
				row1.setVisibility(View.VISIBLE);
			}

			final ArrayList<LinearLayout> viewList = new ArrayList<LinearLayout>();
			viewList.add((LinearLayout)v.findViewById(R.id.col_1));
			viewList.add((LinearLayout)v.findViewById(R.id.col_2));
			viewList.add((LinearLayout)v.findViewById(R.id.col_3));
			viewList.add((LinearLayout)v.findViewById(R.id.col_4));
			viewList.add((LinearLayout)v.findViewById(R.id.col_5));
			viewList.add((LinearLayout)v.findViewById(R.id.col_6));
			viewList.add((LinearLayout)v.findViewById(R.id.col_7));
			viewList.add((LinearLayout)v.findViewById(R.id.col_8));

			// Every cell is reset first because a recycled view may still show cells from an
			// earlier item.
			for (int i = 0; i < 8; i++) {
				(viewList.get(i)).setVisibility(View.INVISIBLE);
			}

			// Each app entry is [title, icon url, package name]
			for (int i = 0; i < iconSize; i++) {
				(viewList.get(i)).setVisibility(View.VISIBLE);
				JSONArray appInfo = new JSONArray();
				int appInfoSize = 0;
				try {
					appInfo = apps.getJSONArray(i);
					appInfoSize = appInfo.length();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// An entry whose length is not 3 leaves its cell visible but unfilled.
				if (appInfoSize == 3) {
					try {
						final String app_url = appInfo.getString(2);
						ImageView img = (ImageView) (viewList.get(i)).findViewById(R.id.img);
						img.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Installation is checked when the icon is tapped, not when the
								// row is bound.
								if (appInstalledOrNot(app_url)) {
									Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(app_url);
									launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									context.startActivity(launchIntent);
								} else {  // Not installed: open the store page
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("market://details?id=" + app_url));
									context.startActivity(intent);
								}
							}
						});
						// The icon URL at index 1 is passed to DrawableManager together with the
						// ImageView that will show it.
						myDrawable.fetchDrawableOnThread(appInfo.getString(1), img);

						TextView title = (TextView) (viewList.get(i)).findViewById(R.id.title);
						title.setText(appInfo.getString(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
        
        return v;
 
	}
	
	/**
	 * Treats the argument as a package name: getPackageInfo throws NameNotFoundException when no
	 * such package is installed, and that gives false.
	 */
	private boolean appInstalledOrNot(String uri) {
		PackageManager pm = context.getPackageManager();

		boolean app_installed;
		try {

		pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}

		catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}

		return app_installed;
	}
	
}
