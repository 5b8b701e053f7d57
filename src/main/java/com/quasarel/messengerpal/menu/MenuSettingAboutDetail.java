/*
 * Shows the full terms or privacy text from a bundled asset file as a single list row. The "mode"
 * intent extra ("terms" or "privacy") and the app_lang resource ("ko", "ja", or anything else for
 * English) pick one of six asset names. readTxt loads that file, and MenuSettingAdapter renders it
 * in its "info" layout.
 */
package com.quasarel.messengerpal.menu;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ListView;

import com.quasarel.messengerpal.CommonActivity;
import com.quasarel.messengerpal.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MenuSettingAboutDetail extends CommonActivity {
	private MenuSettingAdapter items;
	private ArrayList<MenuSettingValue> list;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.menu_setting_about_detail);
		
        ListView main_listview = (ListView) findViewById(R.id.setting_about_detail_listview);
        main_listview.setVerticalScrollBarEnabled(false);
        main_listview.setDivider(new ColorDrawable(0xFFAACCEE));
        main_listview.setDividerHeight(1);

        set_adapter();
	}
    
    private void set_adapter(){
    	Intent i = getIntent();
    	// The "mode" extra must be present. Any value other than terms or privacy leaves mode_text
    	// empty, which gives an empty row.
    	String mode = i.getStringExtra("mode");
    	String mode_text = "";
		String lang = getString(R.string.app_lang);

		if ("ko".equalsIgnoreCase(lang)) {
    		if(mode.equalsIgnoreCase("terms")) {
    			mode_text = readTxt("agree_terms_ko.txt");
    		}else if(mode.equalsIgnoreCase("privacy")) {
    			mode_text = readTxt("agree_privacy_ko.txt");
    		}
    	}else if ("ja".equalsIgnoreCase(lang)) {
    		if (mode.equalsIgnoreCase("terms")) {
    			mode_text = readTxt("agree_terms_ja.txt");
    		} else if (mode.equalsIgnoreCase("privacy")) {
    			mode_text = readTxt("agree_privacy_ja.txt");
    		}
		} else {
    		if(mode.equalsIgnoreCase("terms")) {
    			mode_text = readTxt("agree_terms_en.txt");
    		}else if(mode.equalsIgnoreCase("privacy")) {
    			mode_text = readTxt("agree_privacy_en.txt");
    		}
    	}

    	
    	list = new ArrayList<MenuSettingValue>();
        // Type "info" makes the adapter use setting_desc and draw title1 in black 15sp text.
        list.add(new MenuSettingValue("info","terms", "",mode_text));

		items = new MenuSettingAdapter(this, android.R.layout.simple_list_item_1, list);
        ListView main_listview = (ListView) findViewById(R.id.setting_about_detail_listview);
        main_listview.setAdapter(items);
       
    }
    
    // Reads an asset file; returns whatever was read before any error
    private String readTxt(String text_file) {
        // Bytes are copied one at a time into memory. toString() decodes them with the platform
        // default charset, which is UTF-8 on Android.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is;
        try {
            is = getAssets().open(text_file);
            int i = is.read();
            while (i != -1) {
              baos.write(i);
              i = is.read();
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // A missing asset gives an empty string rather than an exception.
        return baos.toString();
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
