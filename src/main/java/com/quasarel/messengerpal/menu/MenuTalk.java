/*
 * Shows the talk list screen as a web page in an SnView wrapped in a pull-to-refresh layout. The
 * list filters come from default shared preferences and are sent as query pairs on every load.
 * onCreate builds the views, does the first load and shows a one-time notice dialog; after that,
 * pull-to-refresh, onResume and the mustRefresh flag all reload through loadWeb. Other code
 * reaches the live screen through the static curActivity, either to push counts with set_count or
 * to leave a talk id with set_delete_flag for the next onResume. Every string placed inside a
 * javascript: call is escaped by jsString first.
 */
package com.quasarel.messengerpal.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import com.quasarel.messengerpal.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuTalk extends CommonActivity {
    /**
     * Points at the most recently created instance so other code can call into the live screen;
     * onDestroy sets it back to null.
     */
    public static MenuTalk curActivity;

    /**
     * Id left by set_delete_flag for the next onResume. The value "my_refresh" makes onResume
     * reload the "my" menu instead of calling the page script, and onResume empties the field
     * after using it.
     */
    private String comeback_delete_talk_id = "";
    private SnView mySnView;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Set from outside to ask for a full reload on the next onResume, which clears it before
     * reloading.
     */
    public boolean mustRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both fields are assigned before the base class onCreate is called.
        this.comeback_delete_talk_id = "";
        this.active_check = false;
        super.onCreate(savedInstanceState);

        // Marks the talk tab as selected in the hosting tab activity, but only when that activity
        // exists.
        if (MainTabActivity.curActivity != null)
            MainTabActivity.curActivity.changeSelect("tab_talk");
        curActivity = this;

        this.mustRefresh = false;

        setupWidgets();
        // An empty menu type means the menu last saved in preferences is reused, and max_id "0" is
        // the value every full reload in this class sends.
        this.loadWeb("", "0");

        // Shows the notice dialog at most once; see openAlert.
        this.openAlert();
    }

    /**
     * Builds the view tree from scratch. Any earlier SnView is detached and destroyed and any
     * earlier swipe layout is detached, with errors during teardown swallowed so rebuilding still
     * goes on. A new SnView is then placed in a new SwipeRefreshLayout inside a vertical
     * LinearLayout, which becomes the content view.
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
        mySnView.loadWebView();
        mySnView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

        // SwipeRefreshLayout
        swipeLayout = new SwipeRefreshLayout(this);
        swipeLayout.setColorSchemeResources(R.color.loading1, R.color.loading2, R.color.loading3, R.color.loading4);
        // Pull-to-refresh reloads the last saved menu with max_id "0".
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadWeb("", "0");
            }
        });
        mySnView.swipeLayout = swipeLayout;

        swipeLayout.addView(mySnView);

        // Mainlayout
        LinearLayout mainlayout = new LinearLayout(this);
        mainlayout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
        mainlayout.setOrientation(LinearLayout.VERTICAL);
        mainlayout.addView(swipeLayout);

        setContentView(mainlayout);
    }

    /**
     * Reads the search filters and view mode from default shared preferences, each with a
     * fallback: "0" for most, a string resource for the location and "1" for the view mode. These
     * are sent with the menu type and max_id as query pairs for the talk page. Example:
     * loadWeb("", "0") when talk_last_menu was never saved uses menu "total", saves "total" back,
     * and loads with menu_type=total and max_id=0.
     */
    public void loadWeb(String menu_type, String max_id) {
        // check preference
        SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(this);
        String search_gender = pfs.getString("search_gender", "0");
        String search_age_min = pfs.getString("search_age_min", "0");
        String search_age_max = pfs.getString("search_age_max", "0");
        String force_search_age_min = pfs.getString("force_search_age_min", "0");
        String force_search_age_max = pfs.getString("force_search_age_max", "0");
        String search_location = pfs.getString("search_location", getString(R.string.default_search_location));
        String search_city = pfs.getString("search_city", "0");
        String last_menu = pfs.getString("talk_last_menu", "total");
        String people_view_mode = pfs.getString("people_view_mode", "1");

        // An empty menu type falls back to the saved one, so refreshes stay on the menu the user
        // last chose.
        if ("".equalsIgnoreCase(menu_type))
            menu_type = last_menu;

        if ("".equalsIgnoreCase(menu_type))
            menu_type = "";

        // The chosen menu is written back with a synchronous commit, so the next call with an
        // empty menu type finds it.
        SharedPreferences.Editor edit = pfs.edit();
        edit.putString("talk_last_menu", menu_type);
        edit.commit();

        // loadUrl
        List<NameValuePair> query_array = new ArrayList<NameValuePair>();
        query_array.add(new BasicNameValuePair("menu_type", menu_type));
        query_array.add(new BasicNameValuePair("max_id", max_id));
        query_array.add(new BasicNameValuePair("opt_gender", search_gender));
        query_array.add(new BasicNameValuePair("opt_age_min", search_age_min));
        query_array.add(new BasicNameValuePair("opt_age_max", search_age_max));
        query_array.add(new BasicNameValuePair("force_opt_age_min", force_search_age_min));
        query_array.add(new BasicNameValuePair("force_opt_age_max", force_search_age_max));
        query_array.add(new BasicNameValuePair("opt_location", search_location));
        query_array.add(new BasicNameValuePair("opt_city", search_city));
        query_array.add(new BasicNameValuePair("people_view_mode", people_view_mode));
        // The query list replaces any earlier one on the view and is assigned before the URL is
        // loaded.
        mySnView.query = query_array;
        mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_TALK);
    }

    /**
     * Forwards a count to the page's Talk.noti_set_web script. While the view is loading, or after
     * it has been destroyed, the call is dropped rather than queued.
     */
    public void set_count(String parent_id, String set_count) {
        if (mySnView != null && !mySnView.is_loading)
            mySnView.loadUrl("javascript:Talk.noti_set_web('" + jsString(parent_id) + "', '" + jsString(set_count) + "');");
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
                // A char is at most 0xFFFF, so its hex form has one to four digits and this loop
                // only pads, never truncates.
                for (int i = hex.length(); i < 4; i++)
                    sb.append('0');
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * Stores an id that only onResume reads, so a second call before resuming overwrites the
     * first.
     */
    public void set_delete_flag(String comeback_delete_talk_id) {
        this.comeback_delete_talk_id = comeback_delete_talk_id;
    }

    /**
     * Shows the request notice only while the is_alert preference is "1". The preference is
     * switched to "2" and committed before the dialog is built, so even if showing fails the
     * notice is not tried again.
     */
    public void openAlert() {
        SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(this);
        String is_alert = pfs.getString("is_alert", "1"); // 1: not shown yet, 2: already shown

        if (is_alert.equalsIgnoreCase("1")) {
            SharedPreferences.Editor edit = pfs.edit();
            edit.putString("is_alert", "2");
            edit.commit();

            try {
                // Any failure to build or show the dialog is swallowed.
                new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage(getString(R.string.request_alert_msg))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.cancel();
                                    dialog.dismiss();
                                } catch (Exception excep) {
                                }
                            }
                        })
                        .setCancelable(true)
                        .create()
                        .show();
            } catch (Exception exc) {
            }
        }
    }

    /**
     * A failed earlier load is retried with a full reload. Otherwise, when the view is not
     * loading, the pending comeback id is used: "my_refresh" reloads the "my" menu, and any other
     * value, including empty, is passed to the page's Talk.onResume script. The id is cleared only
     * on that non-loading path, so it survives a resume that happens mid-load.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mySnView != null) {
            if (mySnView.is_fail) {
                loadWeb("", "0");
                mySnView.is_fail = false;
            } else if (!mySnView.is_loading) {
                if ("my_refresh".equalsIgnoreCase(comeback_delete_talk_id))
                    loadWeb("my", "0");
                else
                    mySnView.loadUrl("javascript:Talk.onResume(\"" + jsString(comeback_delete_talk_id) + "\");");
                comeback_delete_talk_id = "";
            }
        }

        // Checked after the view handling, so a pending mustRefresh reload runs even when the view
        // was busy loading.
        if (this.mustRefresh) {
            this.mustRefresh = false;
            this.loadWeb("", "0");
        }

    }

    @Override
    protected void onPause() {
        // Stops the refresh spinner so it is not left showing when the screen comes back.
        swipeLayout.setRefreshing(false);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back is forwarded to the activity this one is embedded in, so the host decides what back
        // does.
        getParent().onBackPressed();
    }

    /**
     * Detaches and destroys the web view, then clears the static reference so the finished
     * activity is no longer reachable through curActivity.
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

        curActivity = null;
        super.onDestroy();
    }
}
