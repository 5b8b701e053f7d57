/*
 * Runs a settings screen that shows search, notification, display, paid, help, apps and account
 * rows in one ListView, and keeps three copies of each value in step: the in-memory setting_data
 * map, the default SharedPreferences and the server. onCreate copies stored preferences into the
 * map with set_data and then builds the row list, adapter and click listener with print_list.
 * onResume re-reads whether the device allows notifications, rebuilds the rows only if that answer
 * changed, and asks the server for its values; the reply overwrites map and preferences and
 * refreshes rows in place through set_adapter. Row taps open InfoSelect pickers, toggle switches
 * and report them to the server, open other screens or a mail draft, or run a two-step account
 * deletion.
 */
package com.quasarel.messengerpal.menu;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quasarel.messengerpal.CommonActivity;
import com.quasarel.messengerpal.CommonFunc;
import com.quasarel.messengerpal.InfoSelect;
import com.quasarel.messengerpal.MainApplication;
import com.quasarel.messengerpal.MainTabActivity;
import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SelectMember;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings tab activity; it relies on the tab host's static MainTabActivity.curActivity and on its
 * parent activity for back handling.
 */
public class MenuSetting extends CommonActivity {
    public LinearLayout main_layout;

    /**
     * Default shared preferences, assigned in onCreate before set_data reads them, so it is null
     * only before creation.
     */
    private SharedPreferences preferences = null;
    /**
     * Adapter over list; print_list creates a new one on every rebuild, and set_adapter callers
     * call notifyDataSetChanged on it after swapping rows.
     */
    private MenuSettingAdapter items;
    /**
     * Current value of every setting, keyed by preference name; each picker-backed key has a twin
     * "<key>_name" entry holding the label shown beside it, e.g. "font_size" and "font_size_name".
     */
    private Map<String, String> setting_data;
    /**
     * Rows behind the adapter, in display order; click positions index straight into it, so
     * set_adapter only replaces entries and never adds or removes any.
     */
    private ArrayList<MenuSettingValue> list;
    /**
     * Whether the device lets this app post notifications; it decides whether print_list shows the
     * per-type notification switches or one row that opens system settings.
     */
    private boolean enable_noti = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the base class's own onCreate already sees
        // false.
        active_check = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_setting);

        // The "b_ad" session value defaults to "1"; only "2" points ad_main_layout at this
        // screen's main layout, otherwise it keeps whatever the base class gave it.
        if(CommonFunc.getSession(this, "b_ad", "1").equalsIgnoreCase("2")) {
            ad_main_layout = (LinearLayout)findViewById(R.id.setting_main_layout);
        }

        // curActivity is a static that may be null when the tab host is not running, hence the
        // guard before marking the settings tab as selected.
        if(MainTabActivity.curActivity != null) {
            MainTabActivity.curActivity.changeSelect("tab_setting");
        }

        ListView lv = (ListView) findViewById(R.id.setting_listview);
        lv.setVerticalScrollBarEnabled(false);
        // Opaque light-blue divider (alpha byte ff), one pixel high.
        lv.setDivider(new ColorDrawable(0xffCCDDFF));
        lv.setDividerHeight(1);

        // Must come before set_data, which reads every value from these preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The map is filled before print_list, which reads every row value from it; print_list
        // also creates list and items, which the request handler started from onResume needs.
        setting_data = new HashMap<String, String>();
        set_data();
        print_list();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Snapshot taken before load_device_noti overwrites the field; e.g. the user enables
        // notifications in system settings and returns: false becomes true, so the rows are
        // rebuilt with the per-type switches.
        boolean check_enable_noti = enable_noti;
        load_device_noti();

        if(check_enable_noti != enable_noti) {
            print_list();
        }

        // Runs on every resume, including the first one right after onCreate, so server values
        // replace stored ones each time the screen comes back.
        request_data();
    }

    /**
     * Sets enable_noti from the device state; it is reset to true first so a value left from an
     * earlier resume never sticks.
     */
    private void load_device_noti() {
        enable_noti = true;
        // From API 26 notifications count as enabled only when app notifications are on, the
        // "main_noti" channel exists and its importance is not NONE; a channel that was never
        // created counts as disabled.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch1 = nm.getNotificationChannel("main_noti");
            if(!nm.areNotificationsEnabled() || ch1 == null || ch1.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                enable_noti = false;
            }
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(!nm.areNotificationsEnabled()) {
                enable_noti = false;
            }
        }
    }

    /**
     * Copies each stored setting into setting_data, using built-in defaults for anything never
     * saved; labels default to string resources such as the "total" label. Called once from
     * onCreate.
     */
    private void set_data() {
        String search_gender = preferences.getString("search_gender", "0");
        String search_gender_name = preferences.getString("search_gender_name", getString(R.string.case_total));
        String search_age_min = preferences.getString("search_age_min", "0");
        String search_age_min_name = preferences.getString("search_age_min_name", getString(R.string.case_total));
        String search_age_max = preferences.getString("search_age_max", "0");
        String search_age_max_name = preferences.getString("search_age_max_name", getString(R.string.case_total));
        // The location default pairs a fixed code with a fixed display name; both are shown
        // together, so changing one default means changing the other.
        String search_location = preferences.getString("search_location", "226");
        String search_location_name = preferences.getString("search_location_name", "United States");
        String search_city = preferences.getString("search_city", "0");
        String search_city_name = preferences.getString("search_city_name", getString(R.string.case_total));
        String people_view_mode = preferences.getString("people_view_mode", "1");
        String people_view_mode_name = preferences.getString("people_view_mode_name", getString(R.string.people_view_mode_total));
        String allow_friends = preferences.getString("allow_friends", "1");
        String allow_noti_friends = preferences.getString("allow_noti_friends", "0");
        String allow_noti_chatting = preferences.getString("allow_noti_chatting", "0");
        String allow_noti_reply_from_talk = preferences.getString("allow_noti_reply_from_talk", "0");
        String allow_noti_friends_talk = preferences.getString("allow_noti_friends_talk", "1");
        String font_size = preferences.getString("font_size", "100");
        String font_size_name = preferences.getString("font_size_name", getString(R.string.font_size_100));
        // The apps value is kept as raw text and defaults to an empty JSON array string.
        String quasarel_apps = preferences.getString("quasarel_apps", "[]");

        setting_data.put("search_gender", search_gender);
        setting_data.put("search_gender_name", search_gender_name);

        setting_data.put("search_age_min", search_age_min);
        setting_data.put("search_age_min_name", search_age_min_name);

        setting_data.put("search_age_max", search_age_max);
        setting_data.put("search_age_max_name", search_age_max_name);

        setting_data.put("search_location", search_location);
        setting_data.put("search_location_name", search_location_name);

        setting_data.put("search_city", search_city);
        setting_data.put("search_city_name", search_city_name);

        setting_data.put("people_view_mode", people_view_mode);
        setting_data.put("people_view_mode_name", people_view_mode_name);

        setting_data.put("allow_friends", allow_friends);
        setting_data.put("allow_noti_friends", allow_noti_friends);
        setting_data.put("allow_noti_chatting", allow_noti_chatting);
        setting_data.put("allow_noti_reply_from_talk", allow_noti_reply_from_talk);
        setting_data.put("allow_noti_friends_talk", allow_noti_friends_talk);

        setting_data.put("font_size", font_size);
        setting_data.put("font_size_name", font_size_name);

        setting_data.put("quasarel_apps", quasarel_apps);
    }

    /**
     * Asks the server for its copy of the settings, sending the stored location and city as query
     * parameters; when neither was ever saved both go out as "0". The reply is handled by
     * request_complete.
     */
    private void request_data() {

        String search_location = preferences.getString("search_location", "0");
        String search_city = preferences.getString("search_city", "0");

        SnHttpRequest request = new SnHttpRequest();
        // The handler is attached before snRequest so the reply has somewhere to go.
        request.mHandler = request_complete;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("search_location", search_location));
        params.add(new BasicNameValuePair("search_city", search_city));

        request.snRequest(this, "get", SnConfig.API_URL + SnConfig.URL_SETTING_LOAD, params);

    }

    /**
     * Applies the server's settings reply. It is created while the activity is constructed on the
     * main thread, so it runs there and may touch views and the adapter.
     */
    private Handler request_complete = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String result = "";
            JSONObject json_data = new JSONObject();
            // Fallbacks used for any field the reply lacks. getString throws at the first missing
            // key, so later fields keep these values; e.g. a reply with only result "1" and
            // people_view_mode "2" stores "2" for the view mode and "1" for every allow_* value.
            String people_view_mode = "1";
            String allow_friends = "1";
            String allow_noti_friends = "1";
            String allow_noti_chatting = "1";
            String allow_noti_reply_from_talk = "1";
            String allow_noti_friends_talk = "1";
            String quasarel_apps = "[]";

            try {
                // A reply that is not JSON throws here, so result stays "" and nothing is stored.
                json_data = new JSONObject(msg.obj.toString());
                result = json_data.getString("result");
                people_view_mode = json_data.getString("people_view_mode");
                allow_friends = json_data.getString("allow_friends");
                allow_noti_friends = json_data.getString("allow_noti_friends");
                allow_noti_chatting = json_data.getString("allow_noti_chatting");
                allow_noti_reply_from_talk = json_data.getString("allow_noti_reply_from_talk");
                allow_noti_friends_talk = json_data.getString("allow_noti_friends_talk");
                quasarel_apps = json_data.getString("quasarel_apps");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only a result of "1", compared ignoring case, updates map and preferences; any other
            // result just falls through to the row refresh below.
            if (result.equalsIgnoreCase("1")) {

                // The server sends only the code, so the label is derived here: "2" gives the
                // people label, anything else the total label.
                String people_view_mode_name = getString(R.string.people_view_mode_total);
                if("2".equalsIgnoreCase(people_view_mode)) {
                    people_view_mode_name = getString(R.string.people_view_mode_people);
                }

                setting_data.put("people_view_mode", people_view_mode);
                setting_data.put("people_view_mode_name", people_view_mode_name);

                setting_data.put("allow_friends", allow_friends);
                setting_data.put("allow_noti_friends", allow_noti_friends);
                setting_data.put("allow_noti_chatting", allow_noti_chatting);
                setting_data.put("allow_noti_reply_from_talk", allow_noti_reply_from_talk);
                setting_data.put("allow_noti_friends_talk", allow_noti_friends_talk);
                setting_data.put("quasarel_apps", quasarel_apps);

                // commit writes synchronously, so the values are on disk before the rows are
                // refreshed.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("people_view_mode", people_view_mode);
                editor.putString("people_view_mode_name", people_view_mode_name);
                editor.putString("allow_friends", allow_friends);
                editor.putString("allow_noti_friends", allow_noti_friends);
                editor.putString("allow_noti_chatting", allow_noti_chatting);
                editor.putString("allow_noti_reply_from_talk", allow_noti_reply_from_talk);
                editor.putString("allow_noti_friends_talk", allow_noti_friends_talk);
                editor.putString("quasarel_apps", quasarel_apps);
                editor.commit();
            }

            // Runs whether or not the reply succeeded; it re-reads the map into the existing rows,
            // which requires print_list to have built list and items already.
            set_adapter();
            items.notifyDataSetChanged();
        }
    };


    /**
     * Rebuilds, in place, each row whose key is one of the known setting keys, using current map
     * values; title rows, action rows such as paid_item and the allow_main_noti row stay as they
     * are. Rows print_list left out stay out, because nothing is added.
     */
    private void set_adapter() {

        String search_gender = CommonFunc.getMapValue(setting_data, "search_gender", "0");
        String search_gender_name = CommonFunc.getMapValue(setting_data, "search_gender_name", "");
        String search_age_min = CommonFunc.getMapValue(setting_data, "search_age_min", "0");
        String search_age_min_name = CommonFunc.getMapValue(setting_data, "search_age_min_name", "");
        String search_age_max = CommonFunc.getMapValue(setting_data, "search_age_max", "0");
        String search_age_max_name = CommonFunc.getMapValue(setting_data, "search_age_max_name", "");
        String search_location = CommonFunc.getMapValue(setting_data, "search_location", "0");
        String search_location_name = CommonFunc.getMapValue(setting_data, "search_location_name", "");
        String search_city = CommonFunc.getMapValue(setting_data, "search_city", "0");
        String search_city_name = CommonFunc.getMapValue(setting_data, "search_city_name", "");

        String people_view_mode = CommonFunc.getMapValue(setting_data, "people_view_mode", "1");
        String people_view_mode_name = CommonFunc.getMapValue(setting_data, "people_view_mode_name", "");

        String allow_friends = CommonFunc.getMapValue(setting_data, "allow_friends", "1");
        String allow_noti_friends = CommonFunc.getMapValue(setting_data, "allow_noti_friends", "0");
        String allow_noti_chatting = CommonFunc.getMapValue(setting_data, "allow_noti_chatting", "0");
        String allow_noti_reply_from_talk = CommonFunc.getMapValue(setting_data, "allow_noti_reply_from_talk", "1");
        String allow_noti_friends_talk = CommonFunc.getMapValue(setting_data, "allow_noti_friends_talk", "1");

        String font_size = CommonFunc.getMapValue(setting_data, "font_size", "100");
        String font_size_name = CommonFunc.getMapValue(setting_data, "font_size_name", "");

        String quasarel_apps = CommonFunc.getMapValue(setting_data, "quasarel_apps", "[]");

        // cnt follows the iterator's position so list.set replaces the row being visited;
        // ArrayList.set is not a structural change, so the iterator stays valid.
        String key = "";
        int cnt = 0;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            MenuSettingValue val = (MenuSettingValue)it.next();

            key = val.key;

            if(key.equalsIgnoreCase("search_gender")) {
                // Text rows carry a fifth argument, the label shown beside the title; switch rows
                // carry only the "0"/"1" value.
                list.set(cnt, new MenuSettingValue("text", "search_gender", search_gender, getString(R.string.case_title_gender), search_gender_name));
            }else if(key.equalsIgnoreCase("search_age_min")) {
                list.set(cnt, new MenuSettingValue("text", "search_age_min", search_age_min, getString(R.string.case_title_age_min), search_age_min_name));
            }else if(key.equalsIgnoreCase("search_age_max")) {
                list.set(cnt, new MenuSettingValue("text", "search_age_max", search_age_max, getString(R.string.case_title_age_max), search_age_max_name));
            }else if(key.equalsIgnoreCase("search_location")) {
                list.set(cnt, new MenuSettingValue("text", "search_location", search_location, getString(R.string.case_title_country), search_location_name));
            }else if(key.equalsIgnoreCase("search_city")) {
                list.set(cnt, new MenuSettingValue("text", "search_city", search_city, getString(R.string.case_title_region), search_city_name));
            }else if(key.equalsIgnoreCase("people_view_mode")) {
                list.set(cnt, new MenuSettingValue("text", "people_view_mode", people_view_mode, getString(R.string.people_view_mode), people_view_mode_name));
            }else if(key.equalsIgnoreCase("allow_friends")) {
                list.set(cnt, new MenuSettingValue("switch", "allow_friends", allow_friends, getString(R.string.setting_allow_friends)));
            }else if(key.equalsIgnoreCase("allow_noti_friends")) {
                list.set(cnt, new MenuSettingValue("switch", "allow_noti_friends", allow_noti_friends, getString(R.string.setting_noti_friends)));
            }else if(key.equalsIgnoreCase("allow_noti_chatting")) {
                list.set(cnt, new MenuSettingValue("switch", "allow_noti_chatting", allow_noti_chatting, getString(R.string.setting_noti_chatting)));
            }else if(key.equalsIgnoreCase("allow_noti_reply_from_talk")) {
                list.set(cnt, new MenuSettingValue("switch", "allow_noti_reply_from_talk", allow_noti_reply_from_talk, getString(R.string.setting_noti_reply_from_talk)));
            }else if(key.equalsIgnoreCase("allow_noti_friends_talk")) {
                list.set(cnt, new MenuSettingValue("switch", "allow_noti_friends_talk", allow_noti_friends_talk, getString(R.string.setting_friends_push_title)));
            }else if(key.equalsIgnoreCase("font_size")) {
                list.set(cnt, new MenuSettingValue("text", "font_size", font_size, getString(R.string.config_font_size), font_size_name));
            }else if(key.equalsIgnoreCase("quasarel_apps")) {
                // The apps row gets an empty title and the raw apps text as its value.
                list.set(cnt, new MenuSettingValue("apps", "quasarel_apps", quasarel_apps, ""));
            }
            cnt++;
        }
    }


    /**
     * Builds the whole row list from scratch: title rows open each section, some rows depend on
     * the app_lang resource or enable_noti, and a new adapter and click listener are installed.
     * Called from onCreate and from onResume when notification permission flips.
     */
    private void print_list() {

        String search_gender = CommonFunc.getMapValue(setting_data, "search_gender", "0");
        String search_gender_name = CommonFunc.getMapValue(setting_data, "search_gender_name", "");
        String search_age_min = CommonFunc.getMapValue(setting_data, "search_age_min", "0");
        String search_age_min_name = CommonFunc.getMapValue(setting_data, "search_age_min_name", "");
        String search_age_max = CommonFunc.getMapValue(setting_data, "search_age_max", "0");
        String search_age_max_name = CommonFunc.getMapValue(setting_data, "search_age_max_name", "");
        String search_location = CommonFunc.getMapValue(setting_data, "search_location", "0");
        String search_location_name = CommonFunc.getMapValue(setting_data, "search_location_name", "");
        String search_city = CommonFunc.getMapValue(setting_data, "search_city", "0");
        String search_city_name = CommonFunc.getMapValue(setting_data, "search_city_name", "");

        String people_view_mode = CommonFunc.getMapValue(setting_data, "people_view_mode", "1");
        String people_view_mode_name = CommonFunc.getMapValue(setting_data, "people_view_mode_name", "");

        String allow_friends = CommonFunc.getMapValue(setting_data, "allow_friends", "0");
        String allow_noti_friends = CommonFunc.getMapValue(setting_data, "allow_noti_friends", "0");
        String allow_noti_chatting = CommonFunc.getMapValue(setting_data, "allow_noti_chatting", "0");
        String allow_noti_reply_from_talk = CommonFunc.getMapValue(setting_data, "allow_noti_reply_from_talk", "0");
        String allow_noti_friends_talk = CommonFunc.getMapValue(setting_data, "allow_noti_friends_talk", "1");

        String font_size = CommonFunc.getMapValue(setting_data, "font_size", "100");
        String font_size_name = CommonFunc.getMapValue(setting_data, "font_size_name", getString(R.string.font_size_100));

        String quasarel_apps = CommonFunc.getMapValue(setting_data, "quasarel_apps", "[]");

        list = new ArrayList<MenuSettingValue>();

        // Search
        list.add(new MenuSettingValue("title", "", "", getString(R.string.setting_search_title), ""));
        list.add(new MenuSettingValue("text", "search_gender", search_gender, getString(R.string.case_title_gender), search_gender_name));
        list.add(new MenuSettingValue("text", "search_age_min", search_age_min, getString(R.string.case_title_age_min), search_age_min_name));
        list.add(new MenuSettingValue("text", "search_age_max", search_age_max, getString(R.string.case_title_age_max), search_age_max_name));
        list.add(new MenuSettingValue("text", "search_location", search_location, getString(R.string.case_title_country), search_location_name));
        list.add(new MenuSettingValue("text", "search_city", search_city, getString(R.string.case_title_region), search_city_name));

        // View mode.
        long unixTime = System.currentTimeMillis() / 1000L;
        // The view-mode section appears only when app_lang is "ko" and the current time in Unix
        // seconds is below a fixed cutoff; once that time passes the rows are no longer built, and
        // set_adapter never adds them back.
        if("ko".equalsIgnoreCase(getString(R.string.app_lang)) && unixTime < 1609459200) {
            list.add(new MenuSettingValue("title", "", "", getString(R.string.view_mode), ""));
            list.add(new MenuSettingValue("text", "people_view_mode", people_view_mode, getString(R.string.people_view_mode), people_view_mode_name));
        }

        // Allow
        MenuSettingValue tmpMsv = new MenuSettingValue("title", "", "", getString(R.string.setting_allow_title), "");
        // Allow section: the friend-request switch is shown in every case.
        list.add(tmpMsv);
        list.add(new MenuSettingValue("switch", "allow_friends", allow_friends, getString(R.string.setting_allow_friends)));

        // Noti
        list.add(new MenuSettingValue("title", "", "", getString(R.string.setting_noti_title)));
        // With notifications allowed, each kind gets its own switch; the talk-related switches
        // follow the same language and time gate as the view-mode rows.
        if(enable_noti) {
            list.add(new MenuSettingValue("switch", "allow_noti_friends", allow_noti_friends, getString(R.string.setting_noti_friends)));
            list.add(new MenuSettingValue("switch", "allow_noti_chatting", allow_noti_chatting, getString(R.string.setting_noti_chatting)));

            if("ko".equalsIgnoreCase(getString(R.string.app_lang)) && unixTime < 1609459200) {
                list.add(new MenuSettingValue("switch", "allow_noti_reply_from_talk", allow_noti_reply_from_talk, getString(R.string.setting_noti_reply_from_talk)));
                list.add(new MenuSettingValue("switch", "allow_noti_friends_talk", allow_noti_friends_talk, getString(R.string.setting_friends_push_title)));
            }
        }else {
            // With notifications blocked, one switch row fixed at "0" stands in for all of them;
            // tapping it opens the system notification settings instead of toggling anything.
            list.add(new MenuSettingValue("switch", "allow_main_noti", "0", getString(R.string.setting_noti_title)));
        }

        // Display
        list.add(new MenuSettingValue("title", "", "", getString(R.string.config_title_display)));
        // Font size uses picker type 11 when tapped; its label defaults to the 100 size resource.
        list.add(new MenuSettingValue("text", "font_size", font_size, getString(R.string.config_font_size), font_size_name));

        // Paid
        list.add(new MenuSettingValue("title", "", "", getString(R.string.setting_paid_title)));
        // Opens the purchase screen when tapped; it has no value.
        list.add(new MenuSettingValue("text", "paid_item", "", getString(R.string.setting_paid_item)));

        list.add(new MenuSettingValue("title", "", "", getString(R.string.setting_title_ask)));
        list.add(new MenuSettingValue("text", "ask", "", getString(R.string.setting_ask_bug)));
        // Help rows vary by app_lang: "ko" adds privacy report and privacy notice, "ja" adds age
        // verification, and both add the about row.
        if("ko".equalsIgnoreCase(getString(R.string.app_lang))) {
            list.add(new MenuSettingValue("text", "privacy_report", "", getString(R.string.setting_privacy_report)));
        }
        if("ja".equalsIgnoreCase(getString(R.string.app_lang))) {
            list.add(new MenuSettingValue("text", "age_auth", "", getString(R.string.age_auth_title)));
        }

        if("ko".equalsIgnoreCase(getString(R.string.app_lang)) || "ja".equalsIgnoreCase(getString(R.string.app_lang))) {
            list.add(new MenuSettingValue("text", "about", "", getString(R.string.config_about)));
        }

        if("ko".equalsIgnoreCase(getString(R.string.app_lang))) {
            list.add(new MenuSettingValue("text", "privacy_notice", "", getString(R.string.config_privacy_notice)));
        }

        // Apps
        list.add(new MenuSettingValue("title", "", "", "Apps"));
        // The apps row holds the raw quasarel_apps text, which defaults to "[]".
        list.add(new MenuSettingValue("apps", "quasarel_apps", quasarel_apps, ""));

        // Member out.
        list.add(new MenuSettingValue("member_out", "member_out", "", getString(R.string.setting_member_out_title)));

        // Blank trailing row that leaves room below the last real entry.
        list.add(new MenuSettingValue("space", "", "", ""));  // for space

        // A new adapter over the new list each time, so earlier rows are dropped with the old
        // adapter.
        items = new MenuSettingAdapter(this, android.R.layout.simple_list_item_1, list);

        // Set adapter
        ListView lv = (ListView) findViewById(R.id.setting_listview);
        lv.setAdapter(items);

        // Decides the tap's action by the row's key; several independent if blocks follow, and a
        // key matches at most one of them.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // Reads the list field at tap time, so it always sees the list most recently built
                // or patched.
                MenuSettingValue item = list.get(position);

                // -1 means no picker; only keys mapped below open one.
                int dialogType = -1;

                // The picker is prepared on every tap but opened only when dialogType was set.
                InfoSelect is = new InfoSelect(MenuSetting.this);
                if(item.key.equalsIgnoreCase("search_gender")) {
                    dialogType = 0;
                }else if(item.key.equalsIgnoreCase("search_age_min")) {
                    // Minimum and maximum age share picker type 6; is.id tells the reply handler
                    // which one was chosen.
                    dialogType = 6;
                }else if(item.key.equalsIgnoreCase("search_age_max")) {
                    dialogType = 6;
                }else if(item.key.equalsIgnoreCase("search_location")) {
                    dialogType = 2;
                }else if(item.key.equalsIgnoreCase("search_city")) {
                    dialogType = 3;
                    // The city picker is given the currently chosen location code from the map.
                    is.country_code = CommonFunc.getMapValue(setting_data, "search_location", "0");
                }else if(item.key.equalsIgnoreCase("people_view_mode")) {
                    dialogType = 8;
                }else if(item.key.equalsIgnoreCase("font_size")) {
                    dialogType = 11;
                }
                // These fields tell the picker where it was opened from, which key it edits, the
                // label for the zero choice and the current value.
                is.type = "MenuSetting";
                is.zero_name = getString(R.string.case_total);
                is.id = item.key;
                is.value = item.value;
                // Receives the picker's choice as a SelectMember holding the key in id, the code
                // in value and the label in valueName.
                is.mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);

                        SelectMember snObj = (SelectMember)msg.obj;

                        boolean changeCityFlag = false;
                        String search_location = CommonFunc.getMapValue(setting_data, "search_location", "0");
                        // Choosing a different location resets the city to "0" with the total
                        // label, because the old city code belongs to the old location;
                        // changeCityFlag carries the reset into the saved preferences below.
                        if(snObj.id.equalsIgnoreCase("search_location") && !snObj.value.equalsIgnoreCase(search_location)) {
                            setting_data.put("search_city", "0");
                            setting_data.put("search_city_name", getString(R.string.case_total));
                            changeCityFlag = true;
                        }

                        // check age range.
                        String search_age_min = CommonFunc.getMapValue(setting_data, "search_age_min", "0");
                        String search_age_max = CommonFunc.getMapValue(setting_data, "search_age_max", "0");
                        if(snObj.id.equalsIgnoreCase("search_age_min")) {
                            search_age_min = snObj.value;
                        }else if(snObj.id.equalsIgnoreCase("search_age_max")) {
                            search_age_max = snObj.value;
                        }

                        // A maximum of "0" means no limit and is read as 90 before comparing; e.g.
                        // min 30, max 0 passes as 30 against 90, while min 40, max 30 shows an
                        // error.
                        int re_min = Integer.parseInt(search_age_min);
                        int re_max = Integer.parseInt(search_age_max);
                        if(re_max == 0) {
                            re_max = 90;
                        }

                        if(re_min > re_max) {
                            new AlertDialog.Builder(MenuSetting.this)
                                    .setTitle("")
                                    .setMessage(getString(R.string.setting_error_age_range))
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            try {
                                                dialog.cancel();
                                                dialog.dismiss();
                                            }catch (Exception e) {

                                            }
                                        }
                                    })
                                    .setCancelable(true)
                                    .create().show();

                            // Returning here keeps the previous age values in both the map and the
                            // preferences.
                            return ;
                        }

                        // Both the code and its label are stored under the key and the key plus
                        // "_name", which is the pairing set_adapter and set_data read back.
                        setting_data.put(snObj.id, snObj.value);
                        setting_data.put(snObj.id + "_name", snObj.valueName);

                        // Rows are refreshed first so the screen shows the choice right away, then
                        // the same pair is persisted.
                        set_adapter();
                        items.notifyDataSetChanged();

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(snObj.id, snObj.value);
                        editor.putString(snObj.id + "_name", snObj.valueName);

                        if(changeCityFlag) {
                            editor.putString("search_city", "0");
                            editor.putString("search_city_name", getString(R.string.case_total));
                        }
                        // One commit covers the chosen value and any city reset.
                        editor.commit();

                        // config font size.
                        if(snObj.id.equalsIgnoreCase("font_size") && MainTabActivity.curActivity != null) {
                            MainApplication.font_size = snObj.value;

                            MainTabActivity.curActivity.reload_tab_friends = true;
                            MainTabActivity.curActivity.reload_tab_chatting = true;
                            MainTabActivity.curActivity.reload_tab_profile = true;
                        }

                        // Every picker choice except the one keyed allow_noti_friends_talk marks
                        // the talk screen, when present, for a refresh.
                        if(!snObj.id.equalsIgnoreCase("allow_noti_friends_talk") && MenuTalk.curActivity != null) {
                            MenuTalk.curActivity.mustRefresh = true;
                        }

                        // change view mode.
                        if(snObj.id.equalsIgnoreCase("people_view_mode")) {
                            // The reply to the view-mode update is not inspected; the local copy
                            // was already saved above.
                            Handler update_handler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                }
                            };

                            SnHttpRequest request = new SnHttpRequest();
                            request.mHandler = update_handler;
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("id", snObj.id));
                            params.add(new BasicNameValuePair("value", snObj.value));
                            // The view mode is sent to the same update endpoint as the switches,
                            // as an id and value pair.
                            request.snRequest(MenuSetting.this, "get", SnConfig.API_URL + SnConfig.URL_UPDATE_NOTI, params);
                        }
                    }
                };
                // Opened after the handler is attached so the choice is delivered to it.
                if(dialogType != -1) is.dialogOpen(dialogType);

                // noti setting.
                if(item.key.equalsIgnoreCase("allow_friends") ||
                        item.key.equalsIgnoreCase("allow_noti_friends") ||
                        item.key.equalsIgnoreCase("allow_noti_chatting") ||
                        item.key.equalsIgnoreCase("allow_noti_reply_from_talk") ||
                        item.key.equalsIgnoreCase("allow_noti_friends_talk")) {

                    // Switch rows are toggled on the tapped view itself, cast to CheckedTextView,
                    // and the new value is read from it after the toggle.
                    CheckedTextView ctv = (CheckedTextView)view;
                    ctv.toggle();
                    String new_value;
                    // Post-toggle state gives the value: a row that was checked becomes unchecked
                    // and stores "0".
                    if(ctv.isChecked()) {
                        new_value = "1";
                    }else {
                        new_value = "0";
                    }

                    // Saved locally first, then mirrored into the map so set_adapter rebuilds the
                    // row with a value matching the toggled view.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(item.key, new_value);
                    editor.commit();
                    setting_data.put(item.key, new_value);

                    set_adapter();
                    items.notifyDataSetChanged();

                    // The server's reply is not inspected, so the local value stays as toggled
                    // whatever the request returns.
                    Handler update_handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);

                        }
                    };

                    SnHttpRequest request = new SnHttpRequest();
                    request.mHandler = update_handler;
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("id", item.key));
                    params.add(new BasicNameValuePair("value", new_value));

                    // Sends the switch key and its new "0"/"1" value to the update endpoint.
                    request.snRequest(MenuSetting.this, "get", SnConfig.API_URL + SnConfig.URL_UPDATE_NOTI, params);
                }

                // enable main noti.
                if(item.key.equalsIgnoreCase("allow_main_noti")) {
                    // Picks the notification settings screen by API level: from API 26 the
                    // official action with the package extra, from 21 up to 25 the same action
                    // string with package and uid extras, and earlier the app details page.
                    // Returning triggers onResume, which re-checks permission.
                    Intent intent = new Intent();
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("app_package", getPackageName());
                        intent.putExtra("app_uid", getApplicationInfo().uid);
                    }else {
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                    }
                    startActivity(intent);
                }

                // Paid.
                if(item.key.equalsIgnoreCase("paid_item")) {
                    Intent intent = new Intent(MenuSetting.this, MenuSettingPurchase.class);
                    startActivity(intent);
                }

                // Age Auth.
                if(item.key.equalsIgnoreCase("age_auth")) {
                    Intent intent = new Intent(MenuSetting.this, MenuSettingAgeAuth.class);
                    startActivity(intent);
                }

                // About.
                if(item.key.equalsIgnoreCase("about")) {
                    Intent intent = new Intent(MenuSetting.this, MenuSettingAbout.class);
                    startActivity(intent);
                }

                // privacy notice.
                if(item.key.equalsIgnoreCase("privacy_notice")) {
                    // Hands the privacy notice address to whatever app handles viewing it.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(SnConfig.PRIVACY_NOTICE_URL));
                    startActivity(i);
                }

                // ask question.
                if(item.key.equalsIgnoreCase("ask")) {

                    String to_address = "help@contact.example";
                    // Support mail: the draft names the user, app version and device so replies
                    // can be matched to an account and build.
                    String subject = getString(R.string.setting_email_subject);

                    String sn_name = preferences.getString("sn_name", "");
                    String user_id = preferences.getString("user_id", "");
                    String device_info = Build.BRAND + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE;
                    String app_version = "";
                    try {
                        // On lookup failure app_version stays "", and the line is still written
                        // with an empty value.
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        app_version = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                    }

                    StringBuilder build = new StringBuilder();
                    // Three blank lines at the top leave room for the user's own text above the
                    // details block.
                    build.append("\n\n\n");
                    build.append(String.format("%s : %s", getString(R.string.profile_nickname), sn_name));
                    build.append(String.format(" (%s)", user_id)).append("\n");
                    build.append(String.format("%s : %s", getString(R.string.setting_email_app_version), app_version)).append("\n");
                    build.append(String.format("%s : %s", getString(R.string.setting_email_device_info), device_info)).append("\n\n");
                    build.append(String.format("%s", getString(R.string.setting_email_subject))).append("\n");

                    String message = build.toString();

                    send_mail(new String[]{to_address}, subject, message);
                }

                // Privacy report.
                if(item.key.equalsIgnoreCase("privacy_report")) {

                    String to_address = "help@contact.example";
                    String subject = String.format("%s - %s", getString(R.string.app_name), getString(R.string.setting_privacy_report));
                    String sn_name = preferences.getString("sn_name", "");
                    String user_id = preferences.getString("user_id", "");

                    // The body comes from a format resource whose three placeholders are filled
                    // with nickname, user id and subject, in that order.
                    String message = String.format(getString(R.string.setting_privacy_report_body), sn_name, user_id, subject);

                    send_mail(new String[]{to_address}, subject, message);
                }

                // Member out: asks twice before deleting the account.
                if(item.key.equalsIgnoreCase("member_out")) {
                    // Account deletion needs two confirmations: OK on the first dialog opens a
                    // second, and only OK on the second sends the request.
                    final String msg_title = getString(R.string.setting_member_out_title);
                    String msg_desc = getString(R.string.setting_member_out_desc);
                    final String msg_confirm = getString(R.string.setting_member_out_confirm);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MenuSetting.this);
                    builder.setTitle(msg_title);
                    builder.setMessage(msg_desc);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            AlertDialog.Builder builder1 = new AlertDialog.Builder(MenuSetting.this);
                            builder1.setTitle(msg_title);
                            builder1.setMessage(msg_confirm);
                            builder1.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Handler delete_handler = new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {

                                            // Only a reply of exactly "1", ignoring case, clears
                                            // every default preference, shows the completion
                                            // notice, and on its OK finishes the tab host; any
                                            // other reply leaves everything as it was and shows
                                            // nothing.
                                            if(msg.obj.toString().equalsIgnoreCase("1")) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.clear();
                                                editor.commit();

                                                new AlertDialog.Builder(MenuSetting.this)
                                                        .setTitle("")
                                                        .setMessage(R.string.setting_member_out_complete)
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                try {
                                                                    dialog.cancel();
                                                                    dialog.dismiss();
                                                                }catch (Exception e) {

                                                                }
                                                                MainTabActivity.curActivity.finish();
                                                            }
                                                        })
                                                        .setCancelable(true)
                                                        .create().show();
                                            }
                                        }
                                    };

                                    SnHttpRequest request = new SnHttpRequest();
                                    request.mHandler = delete_handler;
                                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                                    // Sent with no parameters, so the user to delete is not named
                                    // in the request.
                                    request.snRequest(MenuSetting.this, "get", SnConfig.API_URL + SnConfig.URL_DELETE_USER, params);

                                    // Closes the confirm dialog once the request has been started;
                                    // the result arrives later through delete_handler.
                                    try {
                                        dialog.cancel();
                                        dialog.dismiss();
                                    }catch (Exception e) {

                                    }
                                }
                            });
                            builder1.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.cancel();
                                        dialog.dismiss();
                                    }catch (Exception e) {

                                    }
                                }
                            });
                            builder1.create().show();

                            // Closes the first dialog after the second is shown; the exception is
                            // swallowed.
                            try {
                                dialog.cancel();
                                dialog.dismiss();
                            }catch (Exception e) {

                            }
                        }
                    });
                    builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.cancel();
                                dialog.dismiss();
                            }catch (Exception e) {

                            }
                        }
                    });
                    builder.create().show();
                }
            }
        });
    }

    /**
     * Opens a mail draft; ACTION_SENDTO with a "mailto:" URI limits the chooser to mail apps,
     * while recipients, subject and body travel as extras.
     */
    private void send_mail(String[] to, String subject, String message) {
        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setType("text/html");
        email.setData(Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_EMAIL, to);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, message );
        startActivity(email);
    }

    @Override
    public void onBackPressed() {
        // Back presses are passed to the parent activity hosting this tab instead of finishing
        // this screen.
        getParent().onBackPressed();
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
