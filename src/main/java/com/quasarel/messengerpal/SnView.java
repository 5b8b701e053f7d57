package com.quasarel.messengerpal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasarel.messengerpal.menu.MenuChatting;
import com.quasarel.messengerpal.menu.MenuChattingRoom;
import com.quasarel.messengerpal.menu.MenuFriendsNew;
import com.quasarel.messengerpal.menu.MenuPeople;
import com.quasarel.messengerpal.menu.MenuProfileUser;
import com.quasarel.messengerpal.menu.MenuSettingAgeAuth;
import com.quasarel.messengerpal.menu.MenuSettingPurchase;
import com.quasarel.messengerpal.menu.MenuTalk;
import com.quasarel.messengerpal.menu.MenuTalkDetail;
import com.quasarel.messengerpal.menu.MenuTalkLike;
import com.quasarel.messengerpal.menu.MenuTalkReplyGroup;
import com.quasarel.messengerpal.menu.MenuTalkWrite;
import com.quasarel.messengerpal.menu.SnPhotoViewer;
import com.quasarel.messengerpal.signin.SigninAuth;
import com.quasarel.messengerpal.signin.SigninFirstAgree;
import com.quasarel.messengerpal.signin.SigninPhoneAuth;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

/**
 * Needs an Activity rather than a plain Context, because commands call startActivityForResult and
 * finish on it and test its runtime class before casting it to a specific screen.
 */
public class SnView extends WebView {
    /**
     * is_loading is true from construction until onPageFinished and is set true again at every
     * onPageStarted. do_loading is read only in onPageStarted; reload.chatting sets it false, and
     * nothing in this class sets it back. is_fail is set on a load error and never cleared here.
     */
    public boolean is_loading = true, do_loading = true, is_fail = false;
    /**
     * Both flags are read only inside loadWebView, so changing them afterwards has no effect until
     * loadWebView runs again.
     */
    public boolean is_zoom = false, show_scrollbar = false;
    /**
     * When non-null, this layout's refresh spinner takes the place of main_dialog for dialog.open,
     * dialog.close, talk.manual_finish and page starts.
     */
    public SwipeRefreshLayout swipeLayout;
    /**
     * Base parameters kept across app.get_val answers. That command appends session values to
     * them, formats the whole list and then trims the list back to its earlier size.
     */
    public List<NameValuePair> query;

    public static Cookie cookie;

    /**
     * One Toast is reused for every message. setText swaps its text, so a burst of toast commands
     * updates a single toast instead of queueing several.
     */
    private Toast toast;
    /**
     * Created once and reused. dialog.open overwrites its title and message, and onPageStarted
     * restores the blank title and loading text.
     */
    private ProgressDialog main_dialog;
    private Activity context;

    public SnView(Activity context) {
        super(context);

        this.context = context;
        this.is_loading = true;
        this.is_fail = false;
        this.query = new ArrayList<NameValuePair>();
        // Starts with empty text. Every use calls setText before show.
        this.toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

        this.main_dialog = new ProgressDialog(context);
        this.main_dialog.setTitle("");
        // This is the same text onPageStarted puts back, so the dialog reads the same whether it
        // is shown before or after a dialog.open changed it.
        this.main_dialog.setMessage(context.getString(R.string.loading));
    }

    /**
     * Applies the display flags and installs the WebViewClient that runs the command bridge and
     * the WebChromeClient that turns JavaScript alerts and confirms into native dialogs.
     * JavaScript must be enabled, because several commands answer the page by loading javascript:
     * URLs.
     */
    public void loadWebView() {
        WebSettings settings = this.getSettings();
        // Wide viewport plus overview mode lays the page out at its own viewport width and then
        // zooms out so that width fits the view.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);

        // Zoom is only ever switched on here, never off, so a second call with is_zoom false keeps
        // an earlier true setting.
        if(this.is_zoom == true)
            settings.setBuiltInZoomControls(true);

        if(this.show_scrollbar == true) {
            this.setHorizontalScrollBarEnabled(true);
            this.setVerticalScrollBarEnabled(true);
        } else {
            this.setHorizontalScrollBarEnabled(false);
            this.setVerticalScrollBarEnabled(false);
        }

        // Overlay scrollbars are drawn over the content, so turning them on does not narrow the
        // page.
        this.setHorizontalScrollbarOverlay(true);
        this.setVerticalScrollbarOverlay(true);


        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.indexOf("quasarel://") == 0) {
                    // Every '+' in the whole URL becomes a space before parsing, so form-style
                    // encoding reads naturally: "msg=hello+world" yields "hello world". A literal
                    // plus sign must therefore arrive as %2B.
                    Uri _uri = Uri.parse(url.replace("+", " "));
                    String command = _uri.getHost();

                    if(command.equalsIgnoreCase("notification.toast")) {
                        String msg = _uri.getQueryParameter("msg");
                        toast.setText(msg);
                        // Any exception from show is swallowed, so a toast that cannot be shown is
                        // dropped silently.
                        try { toast.show(); } catch(Exception e) { }
                    } else if(command.equalsIgnoreCase("notification.alert")) {
                        String title = _uri.getQueryParameter("title");
                        String msg = _uri.getQueryParameter("msg");
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext())
                                .setTitle(title).setMessage(msg)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg, int whichButton) {

                                    }
                                }).setCancelable(true);

                        try { alert.create().show(); } catch(Exception e) { }
                    } else if(command.equalsIgnoreCase("notification.confirm")) {
                        String title = _uri.getQueryParameter("title"), msg = _uri.getQueryParameter("msg"), action = _uri.getQueryParameter("action");
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext())
                                .setTitle(title).setMessage(msg)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            if(!"".equalsIgnoreCase(action))
                                                loadUrl(action);

                                            // cancel and dismiss both close the dialog. The try
                                            // catches any failure from loadUrl or from closing,
                                            // and in that case the dialog may stay open.
                                            dialog.cancel();
                                            dialog.dismiss();
                                        } catch(Exception e) { }
                                    }
                                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            dialog.cancel();
                                            dialog.dismiss();
                                        } catch(Exception e) { }
                                    }
                                }).setCancelable(true);

                        try { alert.create().show(); } catch(Exception e) { }
                    } else if(command.equalsIgnoreCase("notification.confirm_detail")) {
                        String title = _uri.getQueryParameter("title"), msg = _uri.getQueryParameter("msg");
                        String action = _uri.getQueryParameter("action"), cancel = _uri.getQueryParameter("cancel");
                        String btn_ok = _uri.getQueryParameter("btn_ok"), btn_cancel = _uri.getQueryParameter("btn_cancel");

                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext())
                                .setTitle(title).setMessage(msg)
                                .setPositiveButton(btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            if(!"".equalsIgnoreCase(action))
                                                loadUrl(action);

                                            dialog.cancel();
                                            dialog.dismiss();
                                        } catch(Exception e) { }
                                    }
                                }).setNegativeButton(btn_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // This load runs outside the try block, so an exception
                                        // from it would skip the dismissal below.
                                        if(!"".equalsIgnoreCase(cancel))
                                            loadUrl(cancel);

                                        try {
                                            dialog.cancel();
                                            dialog.dismiss();
                                        } catch(Exception e) { }
                                    }
                                }).setCancelable(true);

                        try { alert.create().show(); } catch(Exception e) { }
                    } else if(command.equalsIgnoreCase("notification.confirm_3")) {
                        String title = _uri.getQueryParameter("title"), msg = _uri.getQueryParameter("msg");
                        String action = _uri.getQueryParameter("action"), middle = _uri.getQueryParameter("middle"), cancel = _uri.getQueryParameter("cancel");
                        String btn_ok = _uri.getQueryParameter("btn_ok"), btn_middle = _uri.getQueryParameter("btn_middle"), btn_cancel = _uri.getQueryParameter("btn_cancel");

                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext())
                                .setTitle(title).setMessage(msg)
                                .setPositiveButton(btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            if(!"".equalsIgnoreCase(action))
                                                loadUrl(action);

                                            dialog.cancel();
                                            dialog.dismiss();
                                        } catch(Exception e) { }
                                    }
                                }).setNeutralButton(btn_middle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            if(!"".equalsIgnoreCase(middle))
                                                loadUrl(middle);

                                            dialog.cancel();
                                            dialog.dismiss();
                                        } catch(Exception e) { }
                                    }
                                }).setNegativeButton(btn_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if(!"".equalsIgnoreCase(cancel))
                                            loadUrl(cancel);

                                        try {
                                            dialog.cancel();
                                            dialog.dismiss();
                                        } catch(Exception e) { }
                                    }
                                }).setCancelable(true);

                        try { alert.create().show(); } catch(Exception e) { }
                    } else if(command.equalsIgnoreCase("dialog.open")) {
                        if(swipeLayout != null) {
                            // The change is posted to the view's message queue rather than made
                            // directly, the same way onPageStarted does it.
                            swipeLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    swipeLayout.setRefreshing(true);
                                }
                            });
                        } else {
                            String title = _uri.getQueryParameter("title");
                            String msg = _uri.getQueryParameter("msg");

                            main_dialog.setTitle(title);
                            main_dialog.setMessage(msg);
                            try { main_dialog.show(); } catch(Exception e) { }
                        }
                    } else if(command.equalsIgnoreCase("dialog.close")) {
                        if(swipeLayout != null) {
                            swipeLayout.setRefreshing(false);
                        } else {
                            try {
                                main_dialog.cancel();
                                main_dialog.dismiss();
                            } catch(Exception e) { }
                        }
                    } else if(command.equalsIgnoreCase("alert.dialog")) {
                        String title = _uri.getQueryParameter("title");
                        String menu = _uri.getQueryParameter("menu");
                        String action = _uri.getQueryParameter("action");

                        // split drops trailing empty strings, so "A!~@" yields one item. If action
                        // has fewer parts than menu, the index error below is caught, nothing
                        // loads, and the dialog stays open.
                        final String menu_array[] = menu.split("!~@");
                        final String action_array[] = action.split("!~@");

                        // Built on the host activity rather than getContext(), unlike the
                        // notification dialogs, and it also gets a Cancel button that only closes
                        // it.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setTitle(title);
                        dialog.setItems(menu_array, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if(!"".equalsIgnoreCase(action_array[which]))
                                        loadUrl(action_array[which]);

                                    dialog.cancel();
                                    dialog.dismiss();
                                } catch(Exception e) { }
                            }
                        });

                        dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    dialog.cancel();
                                    dialog.dismiss();
                                } catch(Exception e) { }
                            }
                        });

                        try { dialog.create().show(); } catch(Exception e) { }
                    } else if(command.equalsIgnoreCase("signin.go_phone_auth")) {
                        // SINGLE_TOP combined with CLEAR_TOP reuses an existing phone-auth screen
                        // and closes the screens above it, instead of stacking a new copy.
                        Intent intent = new Intent(context, SigninPhoneAuth.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    } else if(command.equalsIgnoreCase("signin.go_next")) {
                        // This is ignored when no signin screen is registered in
                        // SigninAuth.curActivity.
                        if(SigninAuth.curActivity != null)
                            SigninAuth.curActivity.goNext();
                    } else if(command.equalsIgnoreCase("signin.first_agree_go")) {
                        // Only the exact value "1" (case ignored) counts as under 14. Any other
                        // value, including a missing one, takes the clickNext path.
                        String is_under_14 = _uri.getQueryParameter("is_under_14");
                        if("1".equalsIgnoreCase(is_under_14)) {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putString("is_under_14", "1");
                            // commit writes synchronously, so the flag is stored before check_age
                            // runs.
                            edit.commit();
                            SigninFirstAgree.curActivity.check_age();
                        } else {
                            SigninFirstAgree.curActivity.clickNext();
                        }
                    } else if(command.equalsIgnoreCase("people.view_profile")) {
                        String user_id = _uri.getQueryParameter("user_id");
                        String referer = "";
                        // The test searches the whole URL string, not just the parameter names, so
                        // a missing referer parameter normally leaves the empty default instead of
                        // null.
                        if(url.indexOf("referer") >= 0)
                            referer = _uri.getQueryParameter("referer");

                        Intent i = new Intent(context, MenuProfileUser.class);
                        i.putExtra("user_id", user_id);
                        i.putExtra("referer", referer);
                        context.startActivity(i);
                    } else if(command.equalsIgnoreCase("people.click_request")) {

                    } else if(command.equalsIgnoreCase("people.load_max_id")) {
                        // The next-page request goes to the people screen that is currently
                        // registered, and the command is dropped if there is none.
                        if(MenuPeople.curActivity != null) {
                            String max_id = _uri.getQueryParameter("max_id");
                            MenuPeople.curActivity.loadNextPage(max_id);
                        }
                    } else if(command.equalsIgnoreCase("talk.list")) {
                        if(MenuTalk.curActivity != null) {
                            String menu_type = _uri.getQueryParameter("menu_type");
                            String max_id = _uri.getQueryParameter("max_id");
                            // setupWidgets runs first only when max_id is neither "" nor "0". For
                            // example, max_id "120" calls setupWidgets and then loadWeb(menu_type,
                            // "120"), while "0" calls loadWeb alone. A missing max_id is null,
                            // which passes both tests.
                            if(!"".equalsIgnoreCase(max_id) && !"0".equalsIgnoreCase(max_id))
                                MenuTalk.curActivity.setupWidgets();

                            MenuTalk.curActivity.loadWeb(menu_type, max_id);
                        }
                    } else if(command.equalsIgnoreCase("talk.detail")) {
                        String talk_id = _uri.getQueryParameter("talk_id");
                        String load_type = _uri.getQueryParameter("load_type");
                        String referer = "";
                        if(url.indexOf("referer") >= 0)
                            referer = _uri.getQueryParameter("referer");
                        // only_reply, like referer, defaults to "" when its name does not appear
                        // in the URL, so the extra put on the Intent is never left unset.
                        String only_reply = "";
                        if(url.indexOf("only_reply") >= 0)
                            only_reply = _uri.getQueryParameter("only_reply");

                        // "new" opens a fresh detail screen, and "refresh" reloads the one that is
                        // registered. Any other load_type does nothing.
                        if("new".equalsIgnoreCase(load_type)) {
                            Intent i = new Intent(context, MenuTalkDetail.class);
                            i.putExtra("talk_id", talk_id);
                            i.putExtra("referer", referer);
                            i.putExtra("only_reply", only_reply);
                            context.startActivity(i);
                        } else if("refresh".equalsIgnoreCase(load_type)) {
                            if (MenuTalkDetail.curActivity != null) {
                                String max_id = _uri.getQueryParameter("max_id");
                                if (!"".equalsIgnoreCase(max_id) && !"0".equalsIgnoreCase(max_id))
                                    MenuTalkDetail.curActivity.setupWidgets();

                                // This applies the same max_id rule as talk.list: setupWidgets
                                // only for a value that is neither empty nor "0", then loadWeb in
                                // every case.
                                MenuTalkDetail.curActivity.loadWeb(max_id);
                            }
                        }
                    } else if(command.equalsIgnoreCase("talk.reply_group")) {
                        String talk_id = _uri.getQueryParameter("talk_id");
                        String reply_group = _uri.getQueryParameter("reply_group");
                        String reply_id = _uri.getQueryParameter("reply_id");
                        String load_type = _uri.getQueryParameter("load_type");
                        String referer = "";
                        if(url.indexOf("referer") >= 0)
                            referer = _uri.getQueryParameter("referer");

                        // A new reply-group screen always starts with an empty max_id, whatever
                        // the URL carries. Only the refresh path reads max_id.
                        if("new".equalsIgnoreCase(load_type)) {
                            Intent i = new Intent(context, MenuTalkReplyGroup.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("talk_id", talk_id);
                            i.putExtra("reply_group", reply_group);
                            i.putExtra("reply_id", reply_id);
                            i.putExtra("max_id", "");
                            i.putExtra("referer", referer);
                            context.startActivity(i);
                        } else if("refresh".equalsIgnoreCase(load_type)) {
                            if(MenuTalkReplyGroup.curActivity != null) {
                                String max_id = _uri.getQueryParameter("max_id");
                                if (!"".equalsIgnoreCase(max_id) && !"0".equalsIgnoreCase(max_id))
                                    MenuTalkReplyGroup.curActivity.setupWidgets();

                                MenuTalkReplyGroup.curActivity.loadWeb(max_id);
                            }
                        }
                    } else if(command.equalsIgnoreCase("talk.like")) {
                        String talk_id = _uri.getQueryParameter("talk_id");
                        String max_id = _uri.getQueryParameter("max_id");
                        String load_type = _uri.getQueryParameter("load_type");

                        // Unlike talk.reply_group, the URL's max_id is passed to a new screen as
                        // well as used for a refresh.
                        if("new".equalsIgnoreCase(load_type)) {
                            Intent i = new Intent(context, MenuTalkLike.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("talk_id", talk_id);
                            i.putExtra("max_id", max_id);
                            context.startActivity(i);
                        } else if("refresh".equalsIgnoreCase(load_type)) {
                            if(MenuTalkLike.curActivity != null) {
                                if (!"".equalsIgnoreCase(max_id) && !"0".equalsIgnoreCase(max_id))
                                    MenuTalkLike.curActivity.setupWidgets();

                                MenuTalkLike.curActivity.loadWeb(max_id);
                            }
                        }
                    } else if(command.equalsIgnoreCase("talk.write")) {
                        String talk_id = _uri.getQueryParameter("talk_id");
                        String load_mode = _uri.getQueryParameter("load_mode");

                        // talk_id and load_mode are handed to the write screen unchanged.
                        // CLEAR_TOP closes any screens stacked above an existing write screen.
                        Intent i = new Intent(context, MenuTalkWrite.class);
                        i.putExtra("talk_id", talk_id);
                        i.putExtra("load_mode", load_mode);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);
                    } else if(command.equalsIgnoreCase("talk.write_cookie")) {
                        // Stores the page's default visibility choices in preferences, and then
                        // passes the marker "my_refresh" through the same set_delete_flag call
                        // that talk.delete_talk_id uses for talk ids.
                        String default_allow_view = _uri.getQueryParameter("default_allow_view");
                        String default_allow_reply = _uri.getQueryParameter("default_allow_reply");

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("default_allow_view", default_allow_view);
                        edit.putString("default_allow_reply", default_allow_reply);
                        edit.commit();

                        if (MenuTalk.curActivity != null)
                            MenuTalk.curActivity.set_delete_flag("my_refresh");
                    } else if(command.equalsIgnoreCase("talk.manual_finish")) {
                        // Stops the loading indicator first, so the write screen is not left with
                        // a spinner when it finishes.
                        if(swipeLayout != null) {
                            swipeLayout.setRefreshing(false);
                        } else {
                            try {
                                main_dialog.cancel();
                                main_dialog.dismiss();
                            } catch (Exception e) { }
                        }

                        // The host is matched by its simple class name, ignoring case, before the
                        // cast. Any other host skips the call, and so does a subclass with a
                        // different name.
                        if(context.getClass().getSimpleName().equalsIgnoreCase(MenuTalkWrite.class.getSimpleName())) {
                            ((MenuTalkWrite) context).manualFinish();
                        }
                    } else if(command.equalsIgnoreCase("friends.load_menu")) {
                        // Both values go straight to the friends screen's loadWeb. The command
                        // does nothing when that screen is not registered.
                        if(MenuFriendsNew.curActivity != null) {
                            String menu_type = _uri.getQueryParameter("menu_type");
                            String load_page = _uri.getQueryParameter("load_page");
                            MenuFriendsNew.curActivity.loadWeb(menu_type, load_page);
                        }
                    } else if(command.equalsIgnoreCase("friends.delete_user_id")) {
                        // The id is passed as a flag to the friends screen, and the same pattern
                        // follows for talks with delete_talk_id.
                        if(MenuFriendsNew.curActivity != null) {
                            String delete_user_id = _uri.getQueryParameter("delete_user_id");
                            MenuFriendsNew.curActivity.set_delete_flag(delete_user_id);
                        }
                    } else if(command.equalsIgnoreCase("talk.delete_talk_id")) {
                        if(MenuTalk.curActivity != null) {
                            String delete_talk_id = _uri.getQueryParameter("delete_talk_id");
                            MenuTalk.curActivity.set_delete_flag(delete_talk_id);
                        }
                    } else if(command.equalsIgnoreCase("util.fill_height")) {

                    } else if(command.equalsIgnoreCase("util.finish")) {
                        // The shared CheckBackground flag is cleared before the host activity
                        // finishes, and any exception is swallowed.
                        try {
                            if(context != null) {
                                CheckBackground.willBackground = false;
                                context.finish();
                            }
                        } catch (Exception e) { }
                    } else if(command.equalsIgnoreCase("util.set_cookie")) {
                        // Writes any key the page names into the same default preferences that
                        // app.get_val reads, so for example setting font_size here changes the
                        // value reported to pages afterwards.
                        String key = _uri.getQueryParameter("key");
                        String value = _uri.getQueryParameter("value");
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString(key, value);
                        edit.commit();
                    } else if(command.equalsIgnoreCase("util.view_visible")) {
                        // This only makes the view visible. Nothing in this class hides it.
                        setVisibility(WebView.VISIBLE);
                    } else if(command.equalsIgnoreCase("util.show_ad")) {
                        // The interstitial shows only when both the main tab screen and its adView
                        // exist.
                        if (MainTabActivity.curActivity != null && MainTabActivity.curActivity.adView != null)
                            MainTabActivity.curActivity.adView.showInterstitial();
                    } else if(command.equalsIgnoreCase("util.move_age_auth")) {
                        Intent i = new Intent(context, MenuSettingAgeAuth.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);
                    } else if(command.equalsIgnoreCase("chatting.room")) {
                        String room_id = _uri.getQueryParameter("room_id");

                        Intent i = new Intent(context, MenuChattingRoom.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("room_id", room_id);
                        context.startActivity(i);
                    } else if(command.equalsIgnoreCase("chatting.receive")) {
                        // When the host is the chat room, its send control is reset to "default"
                        // before the chat-list update.
                        if (context.getClass().getSimpleName().equalsIgnoreCase(MenuChattingRoom.class.getSimpleName())) {
                            ((MenuChattingRoom) context).changeSend("default");
                        }

                        // Both values start as "" and getQueryParameter can return null, so the
                        // check below tests for null and for empty before setLastMsg is called.
                        String room_id = "", last_msg = "";
                        try {
                            room_id = _uri.getQueryParameter("room_id");
                            last_msg = _uri.getQueryParameter("last_msg");
                        } catch(Exception e) {
                        }

                        if (MenuChatting.curActivity != null && room_id != null && last_msg != null && !room_id.equalsIgnoreCase("") && !last_msg.equalsIgnoreCase("")) {
                            MenuChatting.curActivity.setLastMsg(room_id, last_msg);
                        }
                    } else if(command.equalsIgnoreCase("chatting.request")) {
                        // The room opens only while the main tab screen is registered. Otherwise
                        // the request is dropped.
                        if (MainTabActivity.curActivity != null) {
                            String room_id = _uri.getQueryParameter("room_id");
                            Intent i = new Intent(context, MenuChattingRoom.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("room_id", room_id);
                            context.startActivity(i);
                        }
                    } else if(command.equalsIgnoreCase("chatting.fail")) {
                        if(MainTabActivity.curActivity != null) {
                        }
                    } else if(command.equalsIgnoreCase("noti.talk")) {
                        // The counts are passed on as strings, unparsed, to tabs 1, 2 and 3 for
                        // talk, friends and chatting respectively.
                        String noti_talk = _uri.getQueryParameter("noti_talk");
                        if(MainTabActivity.curActivity != null)
                            MainTabActivity.curActivity.menutab1.setCount(noti_talk);
                    } else if(command.equalsIgnoreCase("noti.friends")) {
                        String noti_friends = _uri.getQueryParameter("noti_friends");
                        if (MainTabActivity.curActivity != null)
                            MainTabActivity.curActivity.menutab2.setCount(noti_friends);
                    } else if(command.equalsIgnoreCase("noti.chatting")) {
                        String noti_chatting = _uri.getQueryParameter("noti_chatting");
                        if (MainTabActivity.curActivity != null)
                            MainTabActivity.curActivity.menutab3.setCount(noti_chatting);
                    } else if(command.equalsIgnoreCase("reload.friends")) {

                    } else if(command.equalsIgnoreCase("reload.chatting")) {
                        if (MenuChatting.curActivity != null) {
                            // Set before the refresh so the page load it starts shows no
                            // indicator. The flag stays false for the rest of this view's life, so
                            // later page starts show none either.
                            do_loading = false;
                            MenuChatting.curActivity.list_refresh();
                        }
                    } else if(command.equalsIgnoreCase("phone.auth")) {
                        // All four values go to the phone-auth screen unchanged. The command is
                        // ignored if that screen is not registered.
                        String confirm_kind = _uri.getQueryParameter("confirm_kind");
                        String confirm_token = _uri.getQueryParameter("confirm_token");
                        String phone_code = _uri.getQueryParameter("phone_code");
                        String phone_number = _uri.getQueryParameter("phone_number");

                        if(SigninPhoneAuth.curActivity != null) {
                            SigninPhoneAuth.curActivity.goNext(confirm_kind, confirm_token, phone_code, phone_number);
                        }
                    } else if(command.equalsIgnoreCase("app.get_val")) {
                        // The page asks for app values. The view's height is checked first, and a
                        // height of 0 gets FILL_PARENT layout params in both directions before
                        // answering.
                        int cur_height = SnView.this.getHeight();
                        if(cur_height == 0) {
                            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.FILL_PARENT,
                                    LinearLayout.LayoutParams.FILL_PARENT
                            );
                            SnView.this.setLayoutParams(lp2);
                        }

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                        // Missing preferences fall back to "" for user_id and token and to "100"
                        // for font_size.
                        String user_id = pref.getString("user_id", "");
                        String login_token = pref.getString("token", "");
                        String font_size = pref.getString("font_size", "100");
                        String country = Locale.getDefault().getCountry();
                        String app_lang = context.getString(R.string.app_lang);
                        int api_version = Build.VERSION.SDK_INT;

                        // Records how many base entries the list already holds. For example, with
                        // 2 entries, the 8 added below make 10, and subList(2, 10).clear() leaves
                        // the original 2.
                        int page_values = SnView.this.query.size();
                        SnView.this.query.add(new BasicNameValuePair("user_id", user_id));
                        SnView.this.query.add(new BasicNameValuePair("token", login_token));
                        SnView.this.query.add(new BasicNameValuePair("location", country));
                        SnView.this.query.add(new BasicNameValuePair("lang", app_lang));
                        SnView.this.query.add(new BasicNameValuePair("app_type", "android"));
                        SnView.this.query.add(new BasicNameValuePair("app_ver", CommonFunc.getVersion(context)));
                        SnView.this.query.add(new BasicNameValuePair("font_size", font_size));
                        SnView.this.query.add(new BasicNameValuePair("os_ver", String.valueOf(api_version)));

                        // Joins every pair as name=value separated by '&', URL-encoding names and
                        // values as UTF-8.
                        String str = URLEncodedUtils.format(SnView.this.query, "utf-8");
                        // The session values go with this answer alone, so a later call doesn't send them twice.
                        SnView.this.query.subList(page_values, SnView.this.query.size()).clear();

                        // The encoded string is placed inside a single-quoted JavaScript string
                        // and passed to the page's get_app_val function.
                        view.loadUrl("javascript:get_app_val('" + str + "');");
                    } else if(command.equalsIgnoreCase("profile.copy_id")) {
                        // The id goes to the clipboard, and site fills the format slot of the
                        // confirmation toast.
                        String site = _uri.getQueryParameter("site");
                        String id = _uri.getQueryParameter("id");

                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(id);

                        String msg = String.format(context.getString(R.string.profile_copy_id), site);

                        toast.setText(msg);
                        try { toast.show(); } catch(Exception e) { }
                    } else if(command.equalsIgnoreCase("profile.view_photo")) {
                        // code and code_index are passed unchanged to the photo viewer. SINGLE_TOP
                        // reuses a viewer that is already on top.
                        String code = _uri.getQueryParameter("code");
                        String code_index = _uri.getQueryParameter("code_index");

                        Intent i = new Intent(context, SnPhotoViewer.class);
                        i.putExtra("code", code);
                        i.putExtra("code_index", code_index);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(i);
                    } else if(command.equalsIgnoreCase("profile.manual_finish")) {
                        // Runs manualFinish only when the host's simple class name matches the
                        // photo viewer's.
                        if(context.getClass().getSimpleName().equalsIgnoreCase(SnPhotoViewer.class.getSimpleName())) {
                            ((SnPhotoViewer) context).manualFinish();
                        }
                    } else if(command.equalsIgnoreCase("chatting.copy_msg")) {
                        String msg = _uri.getQueryParameter("msg");

                        // Uses the older text ClipboardManager. setText replaces the clipboard
                        // with plain text.
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(msg);

                        toast.setText(context.getString(R.string.copy_msg));
                        try { toast.show(); } catch(Exception e) { }
                    } else if(command.equalsIgnoreCase("link.install")) {
                        // app_url is treated as a package name. An installed package is launched,
                        // and otherwise the store's details page for that id opens.
                        String app_url = "";

                        try {
                            app_url = _uri.getQueryParameter("app_url");
                        } catch(Exception e) { }

                        if(appInstalledOrNot(app_url)) {
                            Intent intent = context.getPackageManager().getLaunchIntentForPackage(app_url);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        } else {
                            final Intent intent = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id=" + app_url));
                            context.startActivity(intent);
                        }
                    } else if(command.equalsIgnoreCase("profile.update")) {
                        // The id chooses what is edited and the type chooses the editor. Every
                        // editor reports back through javascript: calls to the page's Profile
                        // object. Gender and birth ids never reach an editor.
                        final String type = _uri.getQueryParameter("type"), id = _uri.getQueryParameter("id"), value = _uri.getQueryParameter("value");
                        final String value_title = _uri.getQueryParameter("title"), country_code = _uri.getQueryParameter("country_code");

                        if(!"opt_gender".equalsIgnoreCase(id) && !"opt_birth".equalsIgnoreCase(id)) {
                            if (type.equalsIgnoreCase("text")) {
                                // A single text field, prefilled with the current value. The title
                                // comes from value_title, and only the description field also
                                // shows the intro notice.
                                final AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                                final EditText input = new EditText(context);
                                input.setText(value);
                                input.requestFocus();

                                // An empty value_title leaves the dialog with no title and no
                                // notice, even for description.
                                if(!value_title.equalsIgnoreCase("")) {
                                    dlg.setTitle(String.format(context.getString(R.string.profile_change_title), value_title));

                                    if("description".equalsIgnoreCase(id)) {
                                        String info_txt = context.getString(R.string.profile_input_intro_alert);
                                        if(!"".equalsIgnoreCase(info_txt))
                                            dlg.setMessage(info_txt);
                                    }
                                }

                                dlg.setView(input);

                                dlg.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String input_text = input.getText().toString().trim();

                                        // The trimmed text is URL-encoded and then Base64-encoded,
                                        // and trim removes the trailing newline that DEFAULT adds.
                                        // For example, "a b" becomes "a+b" and then "YSti". Base64
                                        // output holds no double quotes, so it fits in the quoted
                                        // argument.
                                        String value = Base64.encodeToString(URLEncoder.encode(input_text).getBytes(), Base64.DEFAULT).trim();

                                        loadUrl("javascript:Profile.info_callback(\"" + id + "\", \"" + type + "\", \"" + value + "\");");

                                        // The name is saved locally only when non-empty, after the
                                        // page has been told. An empty name is still sent to the
                                        // page.
                                        if(id.equalsIgnoreCase("sn_name") && !"".equalsIgnoreCase(input_text)) {
                                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                                            SharedPreferences.Editor edit = pref.edit();
                                            edit.putString("sn_name", input_text);
                                            edit.commit();
                                        }
                                    }
                                });

                                dlg.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try { dialog.cancel(); } catch(Exception e) { }
                                    }
                                });

                                try { dlg.show(); } catch(Exception e) { }
                            } else if (type.equalsIgnoreCase("msg")) {
                                // Two fields, a name and an id, in a vertical layout. They are
                                // joined as name + ":!" + id.
                                LinearLayout proLayout = new LinearLayout(context);
                                proLayout.setFocusable(true);
                                proLayout.setFocusableInTouchMode(true);
                                proLayout.setOrientation(LinearLayout.VERTICAL);

                                final EditText input_name = new EditText(context);
                                final EditText input_id = new EditText(context);

                                input_name.setHint(R.string.msg_title_etc_1);
                                input_id.setHint(R.string.msg_title_etc_2);

                                input_name.setText(value_title);
                                input_id.setText(value);

                                proLayout.addView(input_name);
                                proLayout.addView(input_id);

                                AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                                dlg.setTitle(context.getString(R.string.msg_title_etc));

                                String info_txt = context.getString(R.string.profile_input_intro_alert);
                                if(!"".equalsIgnoreCase(info_txt))
                                    dlg.setMessage(info_txt);

                                dlg.setView(proLayout);

                                dlg.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String input_text1 = input_name.getText().toString().trim(), input_text2 = input_id.getText().toString().trim();

                                        // Text that exactly equals a field's hint counts as empty.
                                        if (input_text1.equalsIgnoreCase(context.getString(R.string.msg_title_etc_1)))
                                            input_text1 = "";

                                        if (input_text2.equalsIgnoreCase(context.getString(R.string.msg_title_etc_2)))
                                            input_text2 = "";

                                        // For example, "home" and "abc" give "home:!abc". With
                                        // both fields empty the result is ":!", which is sent as
                                        // an empty string.
                                        String input_value = input_text1 + ":!" + input_text2;
                                        if (input_value.equalsIgnoreCase(":!"))
                                            input_value = "";

                                        String value = Base64.encodeToString(URLEncoder.encode(input_value).getBytes(), Base64.DEFAULT).trim();

                                        loadUrl("javascript:Profile.info_callback(\"" + id + "\", \"" + type + "\", \"" + value + "\");");
                                    }
                                });

                                dlg.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try { dialog.cancel(); } catch(Exception e) { }
                                    }
                                });

                                try { dlg.show(); } catch(Exception e) { }
                            } else if (type.equalsIgnoreCase("select")) {
                                // The id maps to an InfoSelect dialog type, and an unknown id
                                // keeps 0. The chosen result comes back as a URL string in the
                                // message's obj, and the handler loads it.
                                InfoSelect iSelect = new InfoSelect(context);

                                int dlg_type = 0;
                                if (id.equalsIgnoreCase("opt_gender"))
                                    dlg_type = 1;
                                else if (id.equalsIgnoreCase("opt_age"))
                                    dlg_type = 6;
                                else if (id.equalsIgnoreCase("opt_location"))
                                    dlg_type = 2;
                                else if (id.equalsIgnoreCase("opt_city")) {
                                    dlg_type = 3;
                                    // Only the city list receives the country code.
                                    iSelect.country_code = country_code;
                                } else if (id.equalsIgnoreCase("msg_open"))
                                    dlg_type = 4;
                                else if (id.equalsIgnoreCase("opt_open"))
                                    dlg_type = 7;

                                iSelect.type = "SnView";
                                iSelect.zero_name = context.getString(R.string.case_none);
                                iSelect.id = id;
                                iSelect.value = value;
                                // Created on the thread that runs this callback, so the handler's
                                // loadUrl runs on that same thread's looper.
                                iSelect.mHandler = new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        loadUrl(msg.obj.toString());
                                    }
                                };
                                iSelect.dialogOpen(dlg_type);
                            } else if (type.equalsIgnoreCase("thumb") || type.equalsIgnoreCase("album") || type.equalsIgnoreCase("talk") || type.equalsIgnoreCase("age_auth")) {
                                // On API 23 and later, missing permissions are requested first.
                                // The chooser below is shown only if all three are already
                                // granted, so on the first try only the permission prompt appears
                                // and the command must be sent again.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    check_permission();
                                }

                                int result_code = 0;
                                String dialog_msg = "";

                                // thumb uses request code 11, and album, talk and age_auth all use
                                // 12. The camera choice later maps these to 13 and 14.
                                if (type.equalsIgnoreCase("thumb")) {
                                    dialog_msg = context.getString(R.string.profile_change_thumb);
                                    result_code = 11;
                                } else if (type.equalsIgnoreCase("album")) {
                                    dialog_msg = context.getString(R.string.profile_add_photo);
                                    result_code = 12;
                                } else if (type.equalsIgnoreCase("talk")) {
                                    dialog_msg = context.getString(R.string.profile_add_photo);
                                    result_code = 12;
                                } else if (type.equalsIgnoreCase("age_auth")) {
                                    dialog_msg = context.getString(R.string.age_auth_title);
                                    result_code = 12;
                                }

                                // The note is added above the list only when its string is
                                // non-empty and the type is not age_auth.
                                String no_qr_msg = context.getString(R.string.no_qr);

                                final List<String> select_txt = new ArrayList<String>();
                                select_txt.add(context.getString(R.string.select_camera));
                                select_txt.add(context.getString(R.string.select_album));
                                // Only thumb gets a third item, which becomes index 2 in the click
                                // handler below and asks the page to delete the thumbnail.
                                if (type.equalsIgnoreCase("thumb"))
                                    select_txt.add(context.getString(R.string.album_delete_photo));

                                final CharSequence[] _select_list = select_txt.toArray(new CharSequence[select_txt.size()]);
                                // A final copy is needed so the click listener can read it.
                                final int _result_code = result_code;

                                AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
                                if (!"".equalsIgnoreCase(no_qr_msg) && !type.equalsIgnoreCase("age_auth")) {
                                    LinearLayout _permission = new LinearLayout(context);
                                    _permission.setOrientation(LinearLayout.VERTICAL);

                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    // setMargins takes raw pixels, so these margins are not scaled
                                    // for screen density.
                                    lp.setMargins(30, 0, 30, 30);

                                    final TextView txtView = new TextView(context);
                                    txtView.setLayoutParams(lp);
                                    txtView.setTextColor(Color.GRAY);
                                    txtView.setText(no_qr_msg);
                                    txtView.setTextSize(12);
                                    _permission.addView(txtView);

                                    alt_bld.setView(_permission);
                                }

                                alt_bld.setItems(_select_list, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        try {
                                            dialog.cancel();
                                        } catch (Exception e) { }

                                        if (item == 0) { // 카메라로 촬영
                                            // The camera uses its own request codes derived from
                                            // the chosen type: 11 becomes 13 and 12 becomes 14.
                                            // For example, an album upload photographed with the
                                            // camera returns with code 14.
                                            int result_code = 0;
                                            if (_result_code == 11) {
                                                result_code = 13;
                                            } else if (_result_code == 12) {
                                                result_code = 14;
                                            }

                                            Uri mImageCaptureUri;
                                            if (Build.VERSION.SDK_INT >= 24) {
                                                mImageCaptureUri = FileProvider.getUriForFile(context, "com.quasarel.messengerpal.fileprovider", new File(context.getExternalFilesDir(null), SnConfig.TEMP_CAMERA));
                                            } else {
                                                mImageCaptureUri = Uri.fromFile(new File(context.getExternalFilesDir(null), SnConfig.TEMP_CAMERA));
                                            }

                                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                                            context.startActivityForResult(intent, result_code);
                                        } else if (item == 1) { // 앨범에서 선택
                                            // The result returns to the host activity with the
                                            // type's own code, 11 or 12, not the camera codes.
                                            Intent intent = new Intent(Intent.ACTION_PICK);
                                            intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                                            if (Build.VERSION.SDK_INT >= 11)
                                                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                            context.startActivityForResult(intent, _result_code);
                                        } else if (item == 2) {
                                            try {
                                                loadUrl("javascript:Profile.delete_thumb();");
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }).setNegativeButton(context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            dialog.cancel();
                                        } catch (Exception e) { }
                                    }
                                });

                                if (Build.VERSION.SDK_INT >= 23) {
                                    // get_permission returns 1 only when all three permissions are
                                    // granted. Otherwise the chooser is silently skipped.
                                    int permission_data = get_permission();
                                    if (permission_data == 1) {
                                        try {
                                            alt_bld.create().show();
                                        } catch (Exception e) { }
                                    }
                                } else {
                                    try {
                                        alt_bld.create().show();
                                    } catch (Exception e) { }
                                }
                            } else if (type.equalsIgnoreCase("photo_delete")) {
                                // value identifies the photo and is passed to Profile.delete_photo
                                // only after the user confirms.
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setTitle(R.string.album_delete_photo);
                                alert.setMessage(R.string.album_delete_photo_desc);
                                alert.setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int which) {
                                        try {
                                            loadUrl("javascript:Profile.delete_photo(\"" + value + "\");");
                                            dlg.cancel();
                                            dlg.dismiss();
                                        } catch (Exception e) { }
                                    }
                                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int which) {
                                        try {
                                            dlg.cancel();
                                            dlg.dismiss();
                                        } catch(Exception e) { }
                                    }
                                });

                                try { alert.create().show(); } catch(Exception e) { }
                            } else if (type.equalsIgnoreCase("photo_view")) {
                                // value is handed to the photo viewer as its code, with no
                                // code_index, unlike profile.view_photo.
                                Intent i = new Intent(context, SnPhotoViewer.class);
                                i.putExtra("code", value);
                                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                context.startActivity(i);
                            } else if (type.equalsIgnoreCase("photo_hide")) {
                                // Offers three ways forward. Buy starts the purchase screen for
                                // result with code 12. The video option loads a rewarded ad only
                                // when the host is the profile screen and the main tab screen
                                // exists. Cancel just closes.
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setTitle("");
                                alert.setMessage(R.string.photo_not_friend);
                                alert.setPositiveButton(R.string.btn_item_buy, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int which) {
                                        Intent i = new Intent(context, MenuSettingPurchase.class);
                                        i.putExtra("referer", "user_purchase");
                                        context.startActivityForResult(i, 12);

                                        try {
                                            dlg.cancel();
                                            dlg.dismiss();
                                        } catch(Exception e) { }
                                    }
                                }).setNeutralButton(R.string.btn_video_ad, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int which) {
                                        if (MainTabActivity.curActivity != null) {
                                            if(context.getClass().getSimpleName().equalsIgnoreCase(MenuProfileUser.class.getSimpleName())) {
                                                MenuProfileUser m = (MenuProfileUser) context;
                                                m.setupVideo();
                                                m.loadRewardedVideoAd();
                                            }
                                        }

                                        try {
                                            dlg.cancel();
                                            dlg.dismiss();
                                        } catch(Exception e) { }
                                    }
                                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int which) {
                                        try {
                                            dlg.cancel();
                                            dlg.dismiss();
                                        } catch(Exception e) { }
                                    }
                                });

                                try { alert.create().show(); } catch(Exception e) { }
                            }
                        } else {
                            // Gender and birth cannot be edited here. The message starts blank and
                            // is replaced with the matching refusal text.
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setMessage("");
                            if("opt_gender".equalsIgnoreCase(id))
                                alert.setMessage(R.string.cannot_gender);
                            else if("opt_birth".equalsIgnoreCase(id))
                                alert.setMessage(R.string.cannot_birth);

                            alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int which) {
                                    try {
                                        dlg.cancel();
                                        dlg.dismiss();
                                    } catch(Exception e) { }
                                }
                            });

                            try { alert.create().show(); } catch(Exception e) { }
                        }
                    }
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                is_loading = true;

                if(do_loading == true) {
                    if(swipeLayout != null) {
                        swipeLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                swipeLayout.setRefreshing(true);
                            }
                        });
                    } else {
                        main_dialog.setTitle("");
                        main_dialog.setMessage(context.getString(R.string.loading));
                        try { main_dialog.show(); } catch(Exception e) { }
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                is_loading = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error page is replaced with empty content before is_fail is set.
                view.loadData("", "", "");
                is_fail = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // Routes page console output to the log and replaces the browser's JavaScript alert and
        // confirm with native dialogs.
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Logged at error level with the line number and source, whatever the message's
                // own level. Returning true marks the message as handled.
                Log.e("ChromeClient", cm.message()
                                + " -- From line "
                                + cm.lineNumber() + " of "
                                + cm.sourceId()
                );

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)  {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext())
                        .setTitle("").setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton) {
                                try {
                                    result.confirm();
                                    dlg.cancel();
                                    dlg.dismiss();
                                } catch(Exception e) { }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton) {
                                try {
                                    result.cancel();
                                    dlg.cancel();
                                    dlg.dismiss();
                                } catch(Exception e) { }
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                result.cancel();
                            }
                        }).setCancelable(true);

                try { alert.create().show(); } catch(Exception e) { }
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)  {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext())
                        .setTitle("").setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton) {
                                try {
                                    result.confirm();
                                    dlg.cancel();
                                    dlg.dismiss();
                                } catch(Exception e) { }
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                result.cancel();
                            }
                        }).setCancelable(true);

                try { alert.create().show(); } catch(Exception e) { }
                return true;
            }
        });
    }

    /**
     * If any of camera, read storage or write storage is denied, all three are requested again
     * through the main tab screen with request code 2, so the answer arrives at that screen and
     * not at this view. NewApi is suppressed because checkSelfPermission needs API 23, and callers
     * check that first.
     */
    @SuppressLint("NewApi")
    public void check_permission() {
        int storage_permission, storage_permission2, camera_permission;
        storage_permission = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        storage_permission2 = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        camera_permission = context.checkSelfPermission(Manifest.permission.CAMERA);

        if(storage_permission == PackageManager.PERMISSION_DENIED || storage_permission2 == PackageManager.PERMISSION_DENIED || camera_permission == PackageManager.PERMISSION_DENIED) {
            MainTabActivity.curActivity.requestPermissions(new String[] {
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 2);
        }
    }

    /**
     * Same three checks as check_permission, but it only reports the state: 1 when all are
     * granted, 0 when any is denied. It never prompts.
     */
    @SuppressLint("NewApi")
    public int get_permission() {
        int storage_permission, storage_permission2, camera_permission;
        storage_permission = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        storage_permission2 = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        camera_permission = context.checkSelfPermission(Manifest.permission.CAMERA);

        if(storage_permission == PackageManager.PERMISSION_DENIED || camera_permission == PackageManager.PERMISSION_DENIED || storage_permission2 == PackageManager.PERMISSION_DENIED)
            return 0;
        else
            return 1;
    }

    /**
     * A package counts as installed when getPackageInfo finds it. Only NameNotFoundException is
     * turned into false, and any other exception reaches the caller.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;

        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        return app_installed;
    }
}
