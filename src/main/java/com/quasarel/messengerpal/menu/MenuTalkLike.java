/*
 * Shows the page at FILE_MENU_TALK_LIKE for one talk in an SnView under a pull-to-refresh layout.
 * The talk id from the launching Intent and a max id are sent as query pairs. The screen closes at
 * once when no main tab activity exists. On return, it either reloads after a failed load or, when
 * idle, calls the page's TalkLike.onResume script.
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
import com.quasarel.messengerpal.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuTalkLike extends CommonActivity {
    /**
     * Latest created instance; onDestroy sets it to null without checking which instance it holds.
     */
    public static MenuTalkLike curActivity;
    private SnView mySnView;
    private SwipeRefreshLayout swipeLayout;
    public LinearLayout main_layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Closes without setting curActivity or building any view.
        if (MainTabActivity.curActivity == null) {
            this.finish();
            return;
        }

        curActivity = this;
        setupWidgets();
        loadWeb("0");

        // Set after setupWidgets, which is where main_layout is created.
        ad_main_layout = main_layout;
    }

    /**
     * Tears down any earlier views, swallowing errors. It then builds the SnView (do_loading off,
     * default background) inside a SwipeRefreshLayout with weight 1, inside a vertical root layout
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
        mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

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
        main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        main_layout.addView(swipeLayout);

        setContentView(main_layout);
    }

    /**
     * The talk id is read from the Intent on every call, and a missing extra yields a null value.
     * Each call replaces the view's query list before the page is loaded.
     */
    public void loadWeb(String maxId) {
        // get talk_id
        Intent intent = this.getIntent();
        String talk_id = intent.getStringExtra("talk_id");

        // loadUrl
        List<NameValuePair> query_array = new ArrayList<NameValuePair>();
        query_array.add(new BasicNameValuePair("talk_id", talk_id));
        query_array.add(new BasicNameValuePair("max_id", maxId));
        mySnView.query = query_array;
        mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_TALK_LIKE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A failed load is redone from the start; otherwise, if idle, the page script is told the
        // screen is back.
        if (mySnView != null) {
            if (mySnView.is_fail) {
                loadWeb("0");
                mySnView.is_fail = false;
            } else if (!mySnView.is_loading) {
                mySnView.loadUrl("javascript:TalkLike.onResume();");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Destroy webview
        if (mySnView != null) {
            // Detaches and destroys the web view, then clears the static reference.
            ViewGroup parent = (ViewGroup) mySnView.getParent();
            if (parent != null)
                parent.removeView(mySnView);
            mySnView.destroy();
            mySnView = null;
        }

        curActivity = null;
        super.onDestroy();
    }
}
