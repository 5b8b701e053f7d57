/*
 * Shows one reply group of a talk as a web page in an SnView under a pull-to-refresh layout.
 * talk_id, reply_group, reply_id and referer are taken from the launching Intent on each load. It
 * needs a live main tab activity to open. onResume reports it to the server as the current page
 * (cur_page talk_reply_group with the talk id and reply group), and onPause clears that report.
 * New messages pushed through curActivity.newMsg are forwarded to the page's
 * TalkReplyGroup.new_msg script with no filtering here.
 */
package com.quasarel.messengerpal.menu;

import android.content.Intent;
import android.os.Bundle;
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

public class MenuTalkReplyGroup extends CommonActivity {
    /**
     * Latest created instance, used to push new messages. onDestroy clears it only while it still
     * points at this instance.
     */
    public static MenuTalkReplyGroup curActivity;

    private SnView mySnView;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Root layout built in setupWidgets and handed to the base class as ad_main_layout.
     */
    public LinearLayout main_layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the main tab activity the screen closes before any view is built.
        if (MainTabActivity.curActivity == null) {
            this.finish();
            return;
        }
        curActivity = this;

        setupWidgets();
        loadWeb("0");

        // Assigned after setupWidgets, which creates main_layout.
        ad_main_layout = main_layout;
    }

    /**
     * Tears down any earlier views, swallowing errors. It then builds the SnView (do_loading off,
     * dark background) inside a SwipeRefreshLayout with weight 1, inside a vertical root layout
     * that becomes the content view.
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
                // Pull-to-refresh reloads with max_id "0".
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
     * Only referer has a fallback, an empty string. The other three extras are sent as read, so a
     * missing one yields a null value, and each call replaces the view's query list before
     * loading.
     */
    public void loadWeb(String max_id) {
        // get talk_id
        Intent intent = this.getIntent();
        String talk_id = intent.getStringExtra("talk_id");
        String reply_group = intent.getStringExtra("reply_group");
        String reply_id = intent.getStringExtra("reply_id");
        String referer = intent.hasExtra("referer") ? intent.getStringExtra("referer") : "";

        // loadUrl
        List<NameValuePair> query_array = new ArrayList<NameValuePair>();
        query_array.add(new BasicNameValuePair("talk_id", talk_id));
        query_array.add(new BasicNameValuePair("reply_group", reply_group));
        query_array.add(new BasicNameValuePair("reply_id", reply_id));
        query_array.add(new BasicNameValuePair("max_id", max_id));
        query_array.add(new BasicNameValuePair("referer", referer));
        mySnView.query = query_array;
        mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_TALK_REPLY_GROUP);

    }

    /**
     * Every message is forwarded while the view exists, with all three arguments escaped by
     * jsString.
     */
    public void newMsg(String arg1, String arg2, String arg3) {
        if (mySnView != null)
            mySnView.loadUrl("javascript:TalkReplyGroup.new_msg('" + jsString(arg1) + "', '" + jsString(arg2) + "', '" + jsString(arg3) + "');");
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
     * The ids for the page report are read from the Intent rather than from fields. A missing
     * extra yields a null value in the request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = this.getIntent();
        String talk_id = intent.getStringExtra("talk_id");
        String reply_group = intent.getStringExtra("reply_group");

        SnHttpRequest obj = new SnHttpRequest();
        List<NameValuePair> query_array = new ArrayList<NameValuePair>();
        query_array.add(new BasicNameValuePair("cur_page", "talk_reply_group"));
        query_array.add(new BasicNameValuePair("page_id", talk_id));
        query_array.add(new BasicNameValuePair("page_id_child", reply_group));
        obj.snRequest(this, "get", SnConfig.API_URL + SnConfig.URL_SET_CUR_PAGE, query_array);

        if (mySnView != null) {
            if (mySnView.is_fail) {
                // A failed load is retried here with max_id "1", while the first load and
                // pull-to-refresh send "0"; the failure flag is cleared after the reload call.
                loadWeb("1");
                mySnView.is_fail = false;
            } else if (!mySnView.is_loading) {
                // When the view is idle, the page script is told the screen is back.
                mySnView.loadUrl("javascript:TalkReplyGroup.onResume();");
            }
        }
    }

    /**
     * Tells the server that no page is current, using ids "0", then stops the refresh spinner.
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
