/*
 * Shows a configured local file page in an SnView inside a pull-to-refresh container and passes
 * the launching intent's "mode" extra as the page query. onCreate builds the views, loads the page
 * and stores this instance in a static field. onResume reloads the page when the view's is_fail
 * flag is set, and onDestroy releases the view and clears the static field.
 */
package com.quasarel.messengerpal.signin;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class SigninFirstAgreeDetail extends Activity {

    /**
     * Holds the live instance from onCreate until onDestroy, and is null before creation and after
     * destruction.
     */
    static public SigninFirstAgreeDetail curActivity = null;

    private SnView mySnView = null;
    private SwipeRefreshLayout swipeLayout = null;
    public LinearLayout main_layout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        curActivity = this;

        setupWidgets();

        loadWeb("0");
    }

    /**
     * Rebuilds the view tree, so any earlier SnView and swipe layout are detached first and the
     * SnView is destroyed; exceptions during teardown are swallowed so the rebuild still runs.
     */
    public void setupWidgets() {
        //Remove previous widgets of main layout
        if( mySnView!=null ) {
            try {
                ViewGroup local_layout = (ViewGroup) mySnView.getParent();
                if (local_layout != null) local_layout.removeView(mySnView);
                mySnView.destroy();
                mySnView = null;
            } catch ( Exception e ) {};
        }
        if( swipeLayout != null ) {
            try {
                ViewGroup local_layout = (ViewGroup) swipeLayout.getParent();
                if (local_layout != null) local_layout.removeView(swipeLayout);
                swipeLayout = null;
            } catch ( Exception e ) {};
        }
        //Create and add new widgets to main layout
        //WebView
        mySnView = new SnView ( SigninFirstAgreeDetail.this );
        mySnView.do_loading = false;
        mySnView.loadWebView();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        mySnView.setLayoutParams(params);
        mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
        //SwipeRefresh layout
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        swipeLayout = new SwipeRefreshLayout( SigninFirstAgreeDetail.this );
        swipeLayout.setLayoutParams(params);
        swipeLayout.setRefreshing(false);
        // Pull-to-refresh starts disabled, so the refresh listener below fires only if something
        // enables the layout later.
        swipeLayout.setEnabled(false);
        // Scheme colors
        swipeLayout.setColorSchemeResources( R.color. loading1 , R.color.loading2 , R.color.loading3 , R.color.loading4 );
        swipeLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadWeb("0");
            }
        });
        // Gives the view a reference to its own container.
        mySnView.swipeLayout = swipeLayout;
        swipeLayout.addView(mySnView);
        //Create main layout
        main_layout = new LinearLayout(SigninFirstAgreeDetail.this);
        main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        main_layout.addView(swipeLayout);
        //Add content view to activity
        setContentView(main_layout);
    }

    public void loadWeb( String query_data ) {
        // The extra is read again on every load, so a refresh uses the same mode; getStringExtra
        // returns null when the extra is absent.
        String mode = getIntent().getStringExtra("mode");
        List nameValuePairs = new ArrayList();
        // The query holds exactly one pair, named "mode".
        nameValuePairs.add(new BasicNameValuePair("mode", mode));
        mySnView.query = nameValuePairs;
        mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_SIGNIN_FIRST_AGREE_DETAIL);
    }

    @Override
    protected void onResume() {
        if( mySnView!=null ) {
            // Reloads only after a failure, and clears the flag afterwards so a later resume does
            // not reload again.
            if ( mySnView.is_fail ) {
                loadWeb("0");
                mySnView.is_fail = false;
            } else if ( mySnView.is_loading ) {
                
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (mySnView != null) {
            // Detaches the view from its parent before destroying it, in the same order as
            // setupWidgets.
            ViewGroup local_layout = (ViewGroup) mySnView.getParent();
            if (local_layout != null) local_layout.removeView(mySnView);
            mySnView.destroy();
            mySnView = null;
        }

        // Clears the static field so it no longer points at a destroyed activity.
        curActivity = null;

        super.onDestroy();
    }

}
