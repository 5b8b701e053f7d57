/*
 * Lists two rows, terms and privacy, and opens the matching web page in an external viewer when a
 * row is tapped. The page is chosen from the app_lang string resource: "ko" and "ja" get their own
 * URLs, and any other value gets the English one. MenuSettingAdapter draws both rows with its
 * "text" layout.
 */
package com.quasarel.messengerpal.menu;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quasarel.messengerpal.CommonActivity;
import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SnConfig;

import java.util.ArrayList;

public class MenuSettingAbout extends CommonActivity {
	private MenuSettingAdapter items;
	private ArrayList<MenuSettingValue> list;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.menu_setting_about);
		
        ListView main_listview = (ListView) findViewById(R.id.setting_about_listview);
        // The list is styled here once; set_adapter only attaches the data and the click handler.
        main_listview.setVerticalScrollBarEnabled(false);
        main_listview.setDivider(new ColorDrawable(0xFFAACCEE));
        main_listview.setDividerHeight(1);

        set_adapter();
	}
    
    private void set_adapter(){
    	list = new ArrayList<MenuSettingValue>();
        list.add(new MenuSettingValue("text","terms", "",getString(R.string.config_about_terms)));
        list.add(new MenuSettingValue("text","privacy", "",getString(R.string.config_about_privacy)));

		items = new MenuSettingAdapter(this, android.R.layout.simple_list_item_1, list);
        // The ListView is looked up again because onCreate keeps no reference to it.
        ListView main_listview = (ListView) findViewById(R.id.setting_about_listview);
        main_listview.setAdapter(items);
         
        main_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id){
				// Rows are told apart by key, compared case-insensitively with "terms" and
				// "privacy"; a row with any other key does nothing when tapped.
				final MenuSettingValue myvalue = list.get(position);
				Intent intent;
				if(myvalue.key.equalsIgnoreCase("terms")){
			        
					// app_lang comes from resources, so it follows the device locale's resource
					// set, not a user setting.
					if("ko".equalsIgnoreCase(getString(R.string.app_lang))){
						Uri uri = Uri.parse(SnConfig.TERMS_KO_URL);
						intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}else if("ja".equalsIgnoreCase(getString(R.string.app_lang))){
						Uri uri = Uri.parse(SnConfig.TERMS_JA_URL);
						intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}else{
						Uri uri = Uri.parse(SnConfig.TERMS_EN_URL);
						intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}else if(myvalue.key.equalsIgnoreCase("privacy")){
					
					if("ko".equalsIgnoreCase(getString(R.string.app_lang))){
						Uri uri = Uri.parse(SnConfig.PRIVACY_KO_URL);
						intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}else if("ja".equalsIgnoreCase(getString(R.string.app_lang))){
						Uri uri = Uri.parse(SnConfig.PRIVACY_JA_URL);
						intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}else{
						Uri uri = Uri.parse(SnConfig.PRIVACY_EN_URL);
						intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}
			}
        });
       
    }
  
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
	  // Only delegates, leaving configuration changes to the base class.
	  super.onConfigurationChanged(newConfig);
	}
	
    @Override
    protected void onDestroy() {
      super.onDestroy();
    }
    	
}
