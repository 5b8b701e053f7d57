/*
 * Shows one talk thread as a web page in an SnView under a pull-to-refresh layout. The talk id,
 * referer and only_reply flag are taken from the launching Intent on every load. The screen
 * refuses to open without a live main tab activity. It also tells the server which page is on
 * screen: onResume sends cur_page talk_detail with the talk id, and onPause sends an empty page.
 * New messages arrive through newMsg on the static curActivity and are passed to the page script
 * only when they belong to this talk.
 */
package com.quasarel.messengerpal.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.quasarel.messengerpal.CommonActivity;
import com.quasarel.messengerpal.MainTabActivity;
import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnHttpRequest;
import com.quasarel.messengerpal.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuTalkDetail extends CommonActivity {
    /**
     * Latest created instance, used by other code to push new messages. onDestroy clears it only
     * if it still points at this instance, so a newer screen's reference survives an older one's
     * teardown.
     */
    public static MenuTalkDetail curActivity;
    /**
     * Talk id from the Intent extras, stored in onCreate after the first load; newMsg and the page
     * report in onResume use it.
     */
    public String talk_id;

    private SnView mySnView;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Root layout built in setupWidgets and also handed to the base class as ad_main_layout.
     */
    public LinearLayout main_layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the main tab activity the screen closes at once, and neither curActivity nor any
        // view is set up.
        if (MainTabActivity.curActivity == null) {
            this.finish();
            return;
        }
        curActivity = this;

        setupWidgets();
        loadWeb("0");

        // Assigned after setupWidgets, because main_layout is only created there.
        ad_main_layout = main_layout;

        Intent intent = getIntent();
        talk_id = intent.getStringExtra("talk_id");

        String is_push = intent.hasExtra("is_push") ? intent.getStringExtra("is_push") : "";
        // A launch marked with is_push "1" flags the main tab to check notifications.
        if ("1".equalsIgnoreCase(is_push) && MainTabActivity.curActivity != null) {
            MainTabActivity.curActivity.checkNoti = true;
        }
        if (MainTabActivity.curActivity != null && MainTabActivity.curActivity.adView != null) {
            SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(this);
            String paid_no_ad = pfs.getString("paid_no_ad", "0");
            if (!paid_no_ad.equalsIgnoreCase("1"))
                SnConfig.AGENT_TYPE.equalsIgnoreCase("12");
        }
    }

    /**
     * Rebuilds the views from scratch after detaching and destroying any earlier ones. do_loading
     * is turned off on the SnView before loadWebView, and the dark background is used. The swipe
     * layout gets weight 1 so it takes the free height of the vertical root layout.
     */
    public void setupWidgets() {
        // Destroy webview
        if (mySnView != null) {
            try {
                ViewGroup parent = (ViewGroup) mySnView.getParent();
                if (parent != null)
                    parent.removeView(mySnView);
                mySnView.destroy();
                mySnView = null;
            } catch (Exception e) {
            }
        }

        if (swipeLayout != null) {
            try {
                ViewGroup parent = (ViewGroup) swipeLayout.getParent();
                if (parent != null)
                    parent.removeView(swipeLayout);
                swipeLayout = null;
            } catch (Exception e) {
            }
        }

        // WebView
        mySnView = new SnView(this);
        mySnView.do_loading = false;
        mySnView.loadWebView();
        mySnView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        mySnView.setBackgroundColor(SnConfig.DARK_BACKGRUOUND_COLOR);

        // SwipeRefreshLayout
        LinearLayout.LayoutParams refreshLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        swipeLayout = new SwipeRefreshLayout(this);
        swipeLayout.setLayoutParams(refreshLayoutParams);
        swipeLayout.setColorSchemeResources(R.color.loading1, R.color.loading2, R.color.loading3, R.color.loading4);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the thread with max_id "0".
                loadWeb("0");
            }
        });
        mySnView.swipeLayout = swipeLayout;

        swipeLayout.addView(mySnView);

        // Mainlayout
        main_layout = new LinearLayout(this);
        main_layout.setBackgroundColor(SnConfig.DARK_BACKGRUOUND_COLOR);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        main_layout.addView(swipeLayout);

        setContentView(main_layout);
    }

    /**
     * Reads the extras again on each call instead of using the talk_id field, so it works for the
     * first load in onCreate, which runs before that field is stored. Missing referer or
     * only_reply extras are sent as empty strings, while a missing talk_id extra yields a null
     * value in its pair.
     */
    public void loadWeb(String max_id) {
        // get talk_id
        Intent intent = this.getIntent();
        String talk_id = intent.getStringExtra("talk_id");
        String referer = intent.hasExtra("referer") ? intent.getStringExtra("referer") : "";
        String only_reply = intent.hasExtra("only_reply") ? intent.getStringExtra("only_reply") : "";

        // loadUrl
        List<NameValuePair> query_array = new ArrayList<NameValuePair>();
        query_array.add(new BasicNameValuePair("talk_id", talk_id));
        query_array.add(new BasicNameValuePair("max_id", max_id));
        query_array.add(new BasicNameValuePair("referer", referer));
        query_array.add(new BasicNameValuePair("only_reply", only_reply));
        mySnView.query = query_array;
        mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_TALK_DETAIL);

    }

    /**
     * Passes a new message to the page's TalkDetail.new_msg script only when the second argument
     * equals this screen's talk id, ignoring case. All three arguments are escaped with jsString.
     */
    public void newMsg(String arg1, String arg2, String arg3) {
        if (mySnView != null && this.talk_id.equalsIgnoreCase(arg2))
            mySnView.loadUrl("javascript:TalkDetail.new_msg('" + jsString(arg1) + "', '" + jsString(arg2) + "', '" + jsString(arg3) + "');");
    }

    private static String jsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c < 128 && Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int i = hex.length(); i < 4; i++)
                    sb.append('0');
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * Reports this talk as the current page to the server before refreshing the view; onPause
     * sends the matching empty report.
     */
    @Override
    protected void onResume() {
        super.onResume();

        SnHttpRequest obj = new SnHttpRequest();
        List<NameValuePair> query_array = new ArrayList<NameValuePair>();
        query_array.add(new BasicNameValuePair("cur_page", "talk_detail"));
        query_array.add(new BasicNameValuePair("page_id", this.talk_id));
        query_array.add(new BasicNameValuePair("page_id_child", "0"));
        obj.snRequest(this, "get", SnConfig.API_URL + SnConfig.URL_SET_CUR_PAGE, query_array);

        // A failed load is redone from the start. Otherwise, if the view is idle, the page script
        // is told the screen is back.
        if (mySnView != null) {
            if (mySnView.is_fail) {
                loadWeb("0");
                mySnView.is_fail = false;
            } else if (!mySnView.is_loading) {
                mySnView.loadUrl("javascript:TalkDetail.onResume();");
            }
        }

        SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(this);
        String cur_talk_id = pfs.getString("cur_talk_id", "");
        // The preference is written only when it holds a value, so an entry that is already empty
        // costs no commit.
        if (!"".equalsIgnoreCase(cur_talk_id)) {
            SharedPreferences.Editor edit = pfs.edit();
            edit.putString("cur_talk_id", "");
            edit.commit();
        }

        // Runs only on SDK 10 and below. Unless paid_no_ad is "1" or AGENT_TYPE is "12", the main
        // tab's ad layout is detached from whatever parent holds it, and errors while detaching
        // are ignored.
        if (Build.VERSION.SDK_INT <= 10) {
            if (MainTabActivity.curActivity != null && MainTabActivity.curActivity.adView != null) {
                String paid_no_ad = pfs.getString("paid_no_ad", "0");
                LinearLayout adLayout = MainTabActivity.curActivity.adView.main_layout;
                if (paid_no_ad.equalsIgnoreCase("1") || SnConfig.AGENT_TYPE.equalsIgnoreCase("12")) {
                } else {
                    try {
                        ViewGroup parent = (ViewGroup) adLayout.getParent();
                        if (parent != null)
                            parent.removeView(adLayout);
                    } catch (Exception err) {
                    }
                }
            }
        }
    }

    /**
     * Tells the server that no page is current, using page ids "0", then stops the refresh
     * spinner.
     */
    @Override
    protected void onPause() {

        SnHttpRequest obj = new SnHttpRequest();
        List<NameValuePair> query_array = new ArrayList<NameValuePair>();
        query_array.add(new BasicNameValuePair("cur_page", ""));
        query_array.add(new BasicNameValuePair("page_id", "0"));
        query_array.add(new BasicNameValuePair("page_id_child", "0"));
        obj.snRequest(this, "get", SnConfig.API_URL + SnConfig.URL_SET_CUR_PAGE, query_array);

        swipeLayout.setRefreshing(false);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Releases the web view, and clears curActivity only when it still refers to this instance.
     */
    @Override
    protected void onDestroy() {
        // Destroy webview
        if (mySnView != null) {
            ViewGroup parent = (ViewGroup) mySnView.getParent();
            if (parent != null)
                parent.removeView(mySnView);
            mySnView.destroy();
            mySnView = null;
        }

        if (curActivity == this) curActivity = null;
        super.onDestroy();
    }
}
