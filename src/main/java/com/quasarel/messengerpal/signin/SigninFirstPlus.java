/*
 * Runs the profile step of sign-up: it asks the server for the device's country, builds an
 * editable list of nickname, gender, birth, country and region, and then submits the join request.
 * onCreate sends an encrypted query to the country endpoint, and resHandler answers by filling
 * optType, attaching the adapter and only then wiring the Next button. OptionListClick edits items
 * in place through InfoSelect pickers or a text dialog and refreshes the shared adapter. The Next
 * button checks the values and, when gender and birth are still open, asks for confirmation before
 * goLogin. goLogin sends the join request, seeds default preferences and shows the progress
 * dialog, and resComplete closes that dialog, stores the returned credentials and moves to
 * MainTabActivity.
 */
package com.quasarel.messengerpal.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.quasarel.messengerpal.CommonFunc;
import com.quasarel.messengerpal.InfoSelect;
import com.quasarel.messengerpal.MCrypt;
import com.quasarel.messengerpal.MainTabActivity;
import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SelectMember;
import com.quasarel.messengerpal.SnAdView;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnHttpRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SigninFirstPlus extends Activity {

    /**
     * Handles the country lookup started by get_country_local; it is the only place optType is
     * filled, so the list and the Next button stay empty and inert until it runs.
     */
    private Handler resHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each local below starts with its default, and optString keeps that default for any
            // missing key, so a partial response still builds a full list.
            String jsonStr = msg.obj.toString();

            JSONObject jsonResult = new JSONObject();
            String country_code = "";
            String country_name = "";
            String has_birth = "-1";

            String opt_gender = "0";
            String opt_gender_name = getString(R.string.case_none);
            String opt_birth = "0";
            String result_msg = "";

            // When parsing fails, jsonResult stays an empty object, every default is kept and the
            // country override further down is skipped because has() is false.
            try {
                jsonResult = new JSONObject(jsonStr);
                country_code = jsonResult.optString("country_code", country_code);
                country_name = jsonResult.optString("country_name", country_name);

                // has_birth decides the branch below; only the string "1" (case-insensitive)
                // selects the fixed gender and birth values from the server.
                has_birth = jsonResult.optString("has_birth", has_birth);

                opt_gender = jsonResult.optString("opt_gender", opt_gender);
                opt_gender_name = jsonResult.optString("opt_gender_name", opt_gender_name);
                opt_birth = jsonResult.optString("opt_birth", opt_birth);

                result_msg = jsonResult.optString("result_msg", result_msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A non-empty result_msg is shown but does not stop the list from being built
            // underneath the dialog.
            if (!result_msg.equalsIgnoreCase("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        SigninFirstPlus.this);
                builder.setMessage(result_msg);
                builder.setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    dialog.cancel();
                                    dialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        });
                try {
                    builder.create().show();
                } catch (Exception e) {
                }
            }

            // gender and birth already registered: they are shown fixed
            if ("1".equalsIgnoreCase(has_birth)) {
                // print_birth "0" marks gender and birth as fixed, so the Next button skips their
                // checks and confirmation and OptionListClick refuses to open their pickers. Birth
                // uses opt_birth for both value and label, so the list shows the raw server value.
                print_birth = "0";
                optType.add(new OptionPlusType("text", "sn_name",
                        getString(R.string.profile_nickname), "", ""));
                optType.add(new OptionPlusType("select", "opt_gender",
                        getString(R.string.case_title_gender), opt_gender,
                        opt_gender_name));
                optType.add(new OptionPlusType("select", "opt_birth",
                        getString(R.string.case_title_birth), opt_birth,
                        opt_birth));
                optType.add(new OptionPlusType("select", "opt_location",
                        getString(R.string.case_title_country), "0", ""));
                optType.add(new OptionPlusType("select", "opt_city",
                        getString(R.string.case_title_region), "0",
                        getString(R.string.case_none)));
            } else { // gender and birth still to be chosen
                // print_birth "1" means gender and birth must still be chosen; "0" with the
                // case_none label is the unset value that the Next button rejects.
                print_birth = "1";
                optType.add(new OptionPlusType("text", "sn_name",
                        getString(R.string.profile_nickname), "", ""));
                optType.add(new OptionPlusType("select", "opt_gender",
                        getString(R.string.case_title_gender), "0",
                        getString(R.string.case_none)));
                optType.add(new OptionPlusType("select", "opt_birth",
                        getString(R.string.case_title_birth), "0",
                        getString(R.string.case_none)));
                optType.add(new OptionPlusType("select", "opt_location",
                        getString(R.string.case_title_country), "0", ""));
                optType.add(new OptionPlusType("select", "opt_city",
                        getString(R.string.case_title_region), "0",
                        getString(R.string.case_none)));
            }

            // The country item is replaced only when both keys are present; otherwise it keeps
            // value "0" and an empty label even if one key arrived.
            if (jsonResult.has("country_code") && jsonResult.has("country_name")) {
                for (int k = 0; k < optType.size(); k++) {
                    if ("opt_location".equalsIgnoreCase(optType.get(k).fid)) {
                        optType.set(k, new OptionPlusType("select",
                                "opt_location",
                                getString(R.string.case_title_country),
                                country_code, country_name));
                        break;
                    }
                }
            }

            // The adapter gets optType itself, so later in-place edits of its items only need
            // notifyDataSetChanged to appear.
            listViewAd = new OptionPlusTypeAdapter(
                    SigninFirstPlus.this,
                    android.R.layout.simple_list_item_1,
                    optType);
            printListView();

            // Registering the click listener here ties it to a built option list; getOptionType
            // lookups in it assume the five items above exist.
            initEvent();
        }
    };

    /**
     * Handles the join response requested by goLogin; the progress dialog that goLogin showed is
     * closed first whatever the outcome.
     */
    private Handler resComplete = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                dialog.cancel();
                dialog.dismiss();
            } catch (Exception e) {
            }

            // A parse failure leaves jsonResult empty, so result_code and result_msg both come
            // back as "" and neither branch below acts; the user stays on this screen.
            String jsonStr = msg.obj.toString();

            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String result_code = CommonFunc.getJsonObjectValue(jsonResult,
                    "result_code", "");
            String result_msg = CommonFunc.getJsonObjectValue(jsonResult,
                    "result_msg", "");
            // A server message takes precedence over result_code: even with code "200" no
            // credentials are saved and no navigation happens when result_msg is non-empty.
            if (!result_msg.equalsIgnoreCase("")) {
                new AlertDialog.Builder(SigninFirstPlus.this)
                        .setTitle("")
                        .setMessage(result_msg)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        try {
                                            // The interstitial loaded in onCreate is shown here,
                                            // except when SnConfig.AGENT_TYPE equals "12".
                                            if (!SnConfig.AGENT_TYPE
                                                    .equalsIgnoreCase("12"))
                                                adView.showInterstitial();
                                            dialog.cancel();
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                        }
                                    }
                                }).setCancelable(false).create().show();
            } else {
                // Only the exact code "200" completes sign-in; any other code with no message just
                // leaves the screen as it is.
                if (result_code.equalsIgnoreCase("200")) {
                    String user_id = CommonFunc.getJsonObjectValue(jsonResult,
                            "user_id", "");
                    String token = CommonFunc.getJsonObjectValue(jsonResult,
                            "token", "");
                    String paid_no_ad = CommonFunc.getJsonObjectValue(
                            jsonResult, "paid_no_ad", "");
                    String paid_view_photos = CommonFunc.getJsonObjectValue(
                            jsonResult, "paid_view_photos", "");
                    String sn_name = CommonFunc.getJsonObjectValue(jsonResult,
                            "sn_name", "");
                    String birth_age = CommonFunc.getJsonObjectValue(
                            jsonResult, "birth_age", "");
                    String force_search_age_min = CommonFunc
                            .getJsonObjectValue(jsonResult,
                                    "force_search_age_min", "");
                    String force_search_age_max = CommonFunc
                            .getJsonObjectValue(jsonResult,
                                    "force_search_age_max", "");

                    // Credentials are stored only when both user_id and token came back, but the
                    // switch to MainTabActivity below happens either way.
                    if (!user_id.equalsIgnoreCase("")
                            && !token.equalsIgnoreCase("")) {
                        SharedPreferences settings = PreferenceManager
                                .getDefaultSharedPreferences(SigninFirstPlus.this);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("user_id", user_id);
                        editor.putString("token", token);
                        editor.putString("paid_no_ad", paid_no_ad);
                        editor.putString("paid_view_photos", paid_view_photos);
                        editor.putString("sn_name", sn_name);
                        editor.putString("birth_age", birth_age);
                        editor.putString("force_search_age_min",
                                force_search_age_min);
                        editor.putString("force_search_age_max",
                                force_search_age_max);
                        // commit() writes synchronously, so these values are on disk before
                        // MainTabActivity starts.
                        editor.commit();
                    }

                    // Hiding the button stops another tap from sending a second join request while
                    // this activity is finishing.
                    btn_next.setVisibility(View.INVISIBLE);

                    Intent intent = new Intent(SigninFirstPlus.this,
                            MainTabActivity.class);
                    // CLEAR_TOP together with SINGLE_TOP reuses an existing MainTabActivity in the
                    // task and removes the activities above it, and NO_ANIMATION suppresses the
                    // transition.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    if (!SnConfig.AGENT_TYPE.equalsIgnoreCase("12"))
                        adView.showInterstitial();
                    // finish() takes this screen off the back stack so Back from the main screen
                    // does not return to sign-up.
                    finish();
                }
            }
        }
    };

    /**
     * The four phone confirmation values come from the launching intent and are sent unchanged as
     * ph_lck, ph_lct, ph_pc and ph_pn in every query.
     */
    private String confirm_kind;
    private String confirm_token;
    private String phone_code;
    private String phone_number;

    private ListView mainList;
    private Button btn_next;
    /**
     * Option items, filled once by resHandler and then changed in place by the list click handlers
     * and onActivityResult.
     */
    ArrayList<OptionPlusType> optType;

    /**
     * One progress dialog is reused: goLogin shows it and resComplete closes it.
     */
    ProgressDialog dialog;

    OptionPlusTypeAdapter listViewAd;

    private SnAdView adView;

    /**
     * Non-null while the under-14 dialog is open, which keeps check_age from stacking a second one
     * on every onResume.
     */
    AlertDialog.Builder builder;

    /**
     * "1" while gender and birth still have to be chosen and confirmed, "0" once the server
     * reports them as already set.
     */
    private String print_birth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_option);

        // Defaults to "1" so the full checks apply until resHandler decides otherwise.
        print_birth = "1";

        Intent intent = getIntent();
        confirm_kind = intent.getStringExtra("confirm_kind");
        confirm_token = intent.getStringExtra("confirm_token");
        phone_code = intent.getStringExtra("phone_code");
        phone_number = intent.getStringExtra("phone_number");

        mainList = (ListView) findViewById(R.id.signin_option_listview);
        btn_next = (Button) findViewById(R.id.signin_option_btn_next);

        // Created empty; get_country_local below starts the request whose response fills it.
        optType = new ArrayList<OptionPlusType>();

        // The title and message are set again in goLogin right before show(), so the values set
        // here only hold until then.
        dialog = new ProgressDialog(this);
        dialog.setTitle("");
        dialog.setMessage(getString(R.string.loading));

        // 국가
        get_country_local();

        // The interstitial is loaded early so resComplete can show it as soon as sign-in succeeds.
        adView = new SnAdView(this);
        adView.loadInterstitial();
    }

    @Override
    protected void onResume() {
        // Checked on every resume, not just on creation, so a flag set while the app was in the
        // background still blocks this screen.
        check_age();
        super.onResume();
    }

    private void check_age() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The default "0" lets users through when the preference was never written.
        if ("1".equalsIgnoreCase(pref.getString("is_under_14", "0"))) {
            if (builder == null) {
                builder = new AlertDialog.Builder(this)
                        .setMessage(R.string.deny_under_14)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        builder = null;
                                        // Clearing builder before finish() lets check_age build
                                        // the dialog again if this instance is resumed later; the
                                        // dialog is non-cancelable, so OK is the only way out.
                                        finish();
                                    }
                                }).setCancelable(false);
                try {
                    builder.create().show();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Attaches the Next button logic, which validates the current option values and either shows
     * an error, asks for confirmation or submits directly.
     */
    private void initEvent() {
        btn_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                OptionPlusType sn_name = getOptionType("sn_name");
                OptionPlusType opt_gender = getOptionType("opt_gender");
                OptionPlusType opt_birth = getOptionType("opt_birth");
                String msg = "";
                // Checks run in order and the first failure wins; for example nickname "abc" with
                // gender "0" yields no_gender and birth is never checked. Gender and birth count
                // as unset when "" or "0", and they are only checked while print_birth is "1".
                if (sn_name.value.equalsIgnoreCase("")) {
                    msg = getString(R.string.no_nickname);
                } else if ("1".equalsIgnoreCase(print_birth)
                        && (opt_gender.value.equalsIgnoreCase("") || opt_gender.value
                                .equalsIgnoreCase("0"))) {
                    msg = getString(R.string.no_gender);
                } else if ("1".equalsIgnoreCase(print_birth)
                        && (opt_birth.value.equalsIgnoreCase("") || opt_birth.value
                                .equalsIgnoreCase("0"))) {
                    msg = getString(R.string.no_birth);
                }

                // Any validation message only shows a dismissable alert and stops here without
                // sending anything.
                if (!msg.equalsIgnoreCase("")) {
                    new AlertDialog.Builder(SigninFirstPlus.this)
                            .setTitle("")
                            .setMessage(msg)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            try {
                                                dialog.cancel();
                                                dialog.dismiss();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }).setCancelable(true).create().show();
                }
                // 최초 접속이면 확인 [생성 후 성별, 생년 수정 불가]
                else if ("1".equalsIgnoreCase(print_birth)) {

                    // The format string takes four arguments in order: gender title, gender label,
                    // birth title, birth value. The gender label comes from
                    // SnConfig.opt_gender_value_name with "" as fallback, while birth is shown as
                    // its raw value.
                    String subject_title1 = getString(R.string.case_title_gender);
                    String subject_title2 = getString(R.string.case_title_birth);
                    String subject_value1 = SnConfig.opt_gender_value_name(
                            SigninFirstPlus.this, opt_gender.value, "");
                    String subject_value2 = opt_birth.value;
                    msg = String.format(
                            getString(R.string.signin_subject_gender_confirm),
                            subject_title1, subject_value1, subject_title2,
                            subject_value2);

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            SigninFirstPlus.this)
                            .setMessage(msg)
                            .setPositiveButton(R.string.btn_confirm_yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // Submission starts before the dialog is closed; the
                                            // negative button below closes it without sending,
                                            // leaving the values open for editing.
                                            exeLogin();
                                            try {
                                                dialog.cancel();
                                                dialog.dismiss();
                                            } catch (Exception e) {
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.btn_confirm_no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            try {
                                                dialog.cancel();
                                                dialog.dismiss();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }).setCancelable(true);
                    try {
                        builder.create().show();
                    } catch (Exception e) {
                    }
                } else {
                    // With gender and birth fixed there is nothing to confirm, so the join request
                    // goes out at once.
                    exeLogin();
                }
            }
        });
    }

    /**
     * Only delegates to goLogin; both the confirmation dialog and the direct path go through here.
     */
    private void exeLogin() {
        goLogin();
    }

    /**
     * Builds the encrypted t parameter shared by the country lookup and the join request, and
     * returns "" on encryption failure, which both callers treat as a reason not to send.
     */
    private String getLoginQuery() {
        OptionPlusType sn_name = getOptionType("sn_name");
        OptionPlusType opt_gender = getOptionType("opt_gender");
        OptionPlusType opt_birth = getOptionType("opt_birth");
        OptionPlusType opt_location = getOptionType("opt_location");
        OptionPlusType opt_city = getOptionType("opt_city");

        // These fids are not among the items resHandler adds, so getOptionType returns its blank
        // placeholder and the matching parameters are sent as empty strings.
        OptionPlusType msg_kakao = getOptionType("msg_kakao");
        OptionPlusType msg_line = getOptionType("msg_line");
        OptionPlusType msg_fb = getOptionType("msg_fb");
        OptionPlusType msg_twit = getOptionType("msg_twit");
        OptionPlusType msg_msn = getOptionType("msg_msn");
        OptionPlusType msg_skype = getOptionType("msg_skype");
        OptionPlusType msg_tictoc = getOptionType("msg_tictoc");

        // Seconds since boot by integer division, for example 3,725,400 ms elapsed gives "3725".
        String restart_time = "" + ((SystemClock.elapsedRealtime()) / 1000);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Device and account identifiers come from CommonFunc and are sent with every query,
        // before the user's option values.
        params.add(new BasicNameValuePair("device_id", CommonFunc
                .getDeviceId(this)));
        params.add(new BasicNameValuePair("w_id", CommonFunc.getWId(this)));
        params.add(new BasicNameValuePair("oi", CommonFunc.getOId(this)));
        params.add(new BasicNameValuePair("vle", CommonFunc.getVLevel(this)));
        params.add(new BasicNameValuePair("vi", CommonFunc.getVId(this)));
        params.add(new BasicNameValuePair("b_id", CommonFunc
                .getDeviceBuild(this)));
        params.add(new BasicNameValuePair("device_token", CommonFunc
                .getDeviceToken(this)));
        params.add(new BasicNameValuePair("account_id", CommonFunc
                .getAccountId(this)));
        params.add(new BasicNameValuePair("p_num", CommonFunc.getPnum(this)));
        params.add(new BasicNameValuePair("s_sn", CommonFunc.getDeviceInfo(
                this, "s_sn")));
        params.add(new BasicNameValuePair("s_sub", CommonFunc.getDeviceInfo(
                this, "s_sub")));
        params.add(new BasicNameValuePair("d_sn", CommonFunc.getDeviceInfo(
                this, "d_sn")));
        params.add(new BasicNameValuePair("i_s", CommonFunc.getIS(this)));
        params.add(new BasicNameValuePair("app_ver", CommonFunc
                .getVersion(this)));
        params.add(new BasicNameValuePair("agent_type",
                SnConfig.AGENT_TYPE));

        // Values are read at call time; during get_country_local the list is still empty, so all
        // of these go out as empty strings.
        params.add(new BasicNameValuePair("sn_name", sn_name.value));
        params.add(new BasicNameValuePair("opt_gender", opt_gender.value));
        params.add(new BasicNameValuePair("opt_birth", opt_birth.value));
        params.add(new BasicNameValuePair("opt_location",
                opt_location.value));
        params.add(new BasicNameValuePair("opt_city", opt_city.value));
        params.add(new BasicNameValuePair("restart_time", restart_time));
        params.add(new BasicNameValuePair("msg_kakao", msg_kakao.value));
        params.add(new BasicNameValuePair("msg_line", msg_line.value));
        params.add(new BasicNameValuePair("msg_fb", msg_fb.value));
        params.add(new BasicNameValuePair("msg_twit", msg_twit.value));
        params.add(new BasicNameValuePair("msg_msn", msg_msn.value));
        params.add(new BasicNameValuePair("msg_skype", msg_skype.value));
        params.add(new BasicNameValuePair("msg_tictoc", msg_tictoc.value));
        // msg_open is always sent as "1" regardless of the list contents.
        params.add(new BasicNameValuePair("msg_open", "1"));

        params.add(new BasicNameValuePair("ph_lck", confirm_kind));
        params.add(new BasicNameValuePair("ph_lct", confirm_token));
        params.add(new BasicNameValuePair("ph_pc", phone_code));
        params.add(new BasicNameValuePair("ph_pn", phone_number));

        // Joins the pairs as name=value separated by &, percent-encoded as UTF-8, which is the
        // plaintext that gets encrypted.
        String query = URLEncodedUtils.format(params, "utf-8");

        // random hex key followed by the encrypted query
        String query_str = "";
        // A new key from CommonFunc.randomByte(16) is set on every call, so two queries never
        // share a key and the key travels with the payload as its prefix.
        MCrypt mcrypt = new MCrypt();
        mcrypt.setKey(MCrypt.bytesToHex(CommonFunc.randomByte(16)));
        try {
            query_str = mcrypt.key
                    + MCrypt.bytesToHex(mcrypt.encrypt(query));
        } catch (Exception ex) {
            ex.printStackTrace();
            // An empty string is the failure signal that goLogin and get_country_local check
            // before sending.
            return "";
        }
        return query_str;
    }

    /**
     * Sends the join request to SnConfig.URL_JOIN_APP with resComplete as the handler, seeds the
     * local preferences for a new account and shows the progress dialog.
     */
    public void goLogin() {
        OptionPlusType opt_gender = getOptionType("opt_gender");
        OptionPlusType opt_birth = getOptionType("opt_birth");
        OptionPlusType opt_location = getOptionType("opt_location");

        // Gender, birth and country are captured up front because they seed the search and user
        // preferences written below.
        String value = opt_gender.value;
        String value2 = opt_birth.value;
        String value3 = opt_location.value;
        String value_name3 = opt_location.valueName;

        // If encryption fails the method returns before touching preferences or the dialog, so
        // nothing changes on screen.
        String query_str = getLoginQuery();
        if (query_str.equalsIgnoreCase("")) {
            return;
        }

        SnHttpRequest http = new SnHttpRequest();
        // The handler must be set before snRequest so the response reaches resComplete.
        http.mHandler = resComplete;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("t", query_str));

        http.snRequest(this, "get", SnConfig.API_URL
                + SnConfig.URL_JOIN_APP, params);
        // These preferences are written right after snRequest returns, without waiting for the
        // server's answer, so they hold even if the join is later refused.
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(SigninFirstPlus.this);
        SharedPreferences.Editor editor = settings.edit();
        // Search limits start open at "0" with the case_total label, except country, which copies
        // the user's chosen country and its label.
        editor.putString("search_age_min", "0");
        editor.putString("search_age_min_name", getString(R.string.case_total));
        editor.putString("search_age_max", "0");
        editor.putString("search_age_max_name", getString(R.string.case_total));
        editor.putString("search_location", value3);
        editor.putString("search_location_name", value_name3);
        editor.putString("search_city", "0");
        editor.putString("search_city_name", getString(R.string.case_total));
        editor.putString("user_gender", value);
        editor.putString("user_birth", value2);

        editor.putString("allow_friends", "1");

        editor.putString("allow_noti_friends", "1");
        editor.putString("allow_noti_chatting", "1");
        editor.putString("quasarel_apps", "[]");
        editor.putString("ad_list", "[]");
        editor.putString("data_must_event", "0");
        editor.putString("server_album", "2");
        editor.putString("server_thumb", "11");
        editor.putString("is_alert", "1");
        editor.putString("msg_server", SnConfig.MSG_URL);
        editor.putString("msg_port", SnConfig.MSG_PORT);
        editor.putString("g_ad", SnConfig.G_AD);
        editor.putString("b_ad", SnConfig.B_AD);
        editor.putString("s_ad", SnConfig.S_AD);
        // use_count and last_ad_time are reset to zero alongside the string defaults for the new
        // account.
        editor.putInt("use_count", 0);
        editor.putLong("last_ad_time", 0);

        // A user gender of "1" presets search_gender to "2" with the label from
        // SnConfig.opt_gender_value_name, falling back to case_total; any other value means "0"
        // and case_total.
        if (value.equalsIgnoreCase("1")) {
            editor.putString("search_gender", "2");
            editor.putString("search_gender_name", SnConfig.opt_gender_value_name(SigninFirstPlus.this, "2",
                    getString(R.string.case_total)));
        } else {
            editor.putString("search_gender", "0");
            editor.putString("search_gender_name",
                    getString(R.string.case_total));
        }

        // All defaults are committed in one write before the progress dialog appears.
        editor.commit();

        dialog.setTitle("");
        dialog.setMessage(getString(R.string.loading));
        // The dialog stays up until resComplete closes it when the response arrives.
        dialog.show();
    }

    /**
     * Click handler for the option list: each item's fid picks an InfoSelect dialog type, -1
     * meaning no picker, and text items get an inline edit dialog instead.
     */
    class OptionListClick implements AdapterView.OnItemClickListener {

        AlertDialog.Builder builder;
        CharSequence[] items = new CharSequence[0];
        int dialogType;

        OptionListClick() {
            builder = new AlertDialog.Builder(SigninFirstPlus.this);
        }

        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            String msg = "";

            // The position indexes optType directly, which matches the rows because the adapter
            // was built from that same list.
            final OptionPlusType cur_item = optType.get(position);

            // A new InfoSelect is built on every click, so its settings and handler never carry
            // over between taps.
            InfoSelect infoSelect = new InfoSelect(SigninFirstPlus.this);

            // Gender and birth pickers open only while print_birth is not "0"; otherwise the
            // cannot_first_info message explains why nothing can be edited.
            if (cur_item.fid.equalsIgnoreCase("opt_gender")) {
                if (print_birth != "0") {
                    dialogType = 0;
                } else {
                    msg = getString(R.string.cannot_first_info);
                    dialogType = -1;
                }
            }
            // 생년
            else if (cur_item.fid.equalsIgnoreCase("opt_birth")) {
                if (print_birth != "0") {
                    dialogType = 5;
                    // The birth picker receives the current gender value through value2.
                    OptionPlusType cur_item_opt_gender = getOptionType("opt_gender");
                    infoSelect.value2 = cur_item_opt_gender.value;
                } else {
                    msg = getString(R.string.cannot_first_info);
                    dialogType = -1;
                }
            }
            // 국가
            else if (cur_item.fid.equalsIgnoreCase("opt_location")) {
                dialogType = 2;
            }
            // 지역
            else if (cur_item.fid.equalsIgnoreCase("opt_city")) {
                dialogType = 3;
                // The region picker gets the selected country code, so the regions offered depend
                // on the country chosen before.
                OptionPlusType cur_item_country_code = getOptionType("opt_location");
                infoSelect.country_code = cur_item_country_code.value;
            } else if (cur_item.fid.equalsIgnoreCase("msg_open")) {
                dialogType = 4;
            } else {
                // sn_name and any unknown fid land here, so for text items only the edit dialog
                // further down opens.
                dialogType = -1;
            }

            // An empty msg means no refusal; a refusal also sets dialogType to -1, so the alert
            // and a picker never appear together.
            if (!"".equalsIgnoreCase(msg)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        SigninFirstPlus.this);
                builder.setMessage("");
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    dialog.cancel();
                                    dialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        });
                try {
                    builder.create().show();
                } catch (Exception e) {
                }
            }

            // InfoSelect gets the item's fid and current value, and case_none is used as the label
            // for the zero value.
            if (dialogType != -1) {
                infoSelect.type = "SigninOption";
                infoSelect.zero_name = getString(R.string.case_none);
                infoSelect.id = cur_item.fid;
                infoSelect.value = cur_item.value;

                // Receives the SelectMember picked by the user and writes its value and label back
                // into the matching list item.
                infoSelect.mHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        SelectMember selectString = (SelectMember) msg.obj;
                        // Changing country resets region to "0" with the case_none label so a
                        // region from the previous country is not kept.
                        if (selectString.id.equalsIgnoreCase("opt_location")) {
                            OptionPlusType cur_city = getOptionType("opt_city");
                            cur_city.value = "0";
                            cur_city.valueName = getString(R.string.case_none);
                        }

                        // The lookup uses the id returned by the picker; an unknown id resolves to
                        // the detached placeholder, so the write has no visible effect.
                        OptionPlusType cur_item = getOptionType(selectString.id);
                        cur_item.value = selectString.value;
                        cur_item.valueName = selectString.valueName;

                        listViewAd.notifyDataSetChanged();
                    }
                };

                infoSelect.dialogOpen(dialogType);
            }

            // Runs for text items such as sn_name, independent of the picker logic above.
            if (cur_item.type.equalsIgnoreCase("text")) {
                final AlertDialog.Builder alert = new AlertDialog.Builder(
                        SigninFirstPlus.this);
                final EditText input = new EditText(SigninFirstPlus.this);
                // The field is prefilled with valueName, which for text items always equals value
                // because both are set together below.
                input.setText(cur_item.valueName);
                input.requestFocus();

                if (!cur_item.title.equalsIgnoreCase("")) {
                    alert.setTitle(cur_item.title);
                }
                alert.setView(input);
                alert.setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // Input is trimmed, so blanks alone leave an empty nickname that
                                // the Next button then rejects with no_nickname.
                                String value = input.getText().toString()
                                        .trim();
                                cur_item.value = value;
                                cur_item.valueName = value;
                                listViewAd.notifyDataSetChanged();
                            }
                        });
                alert.setNegativeButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                try {
                                    dialog.cancel();
                                } catch (Exception e) {
                                }
                            }
                        });
                alert.show();
            }
        }
    }

    /**
     * Each call installs the adapter and a new OptionListClick; it relies on listViewAd having
     * been assigned first.
     */
    private void printListView() {
        mainList.setAdapter(listViewAd);
        mainList.setOnItemClickListener(new OptionListClick());
    }

    /**
     * Linear, case-insensitive search that returns the first item whose fid matches.
     */
    private OptionPlusType getOptionType(String find_id) {
        Iterator<OptionPlusType> i = optType.iterator();
        while (i.hasNext()) {
            OptionPlusType cur_item = i.next();
            if (cur_item.fid.equalsIgnoreCase(find_id)) {
                return cur_item;
            }
        }
        // Never returns null, so callers read .value without checks; the placeholder is not added
        // to optType, so writes to it are discarded.
        return new OptionPlusType("", "", "", "", "");
    }

    /**
     * Sends the same encrypted query as the join request to SnConfig.URL_GET_COUNTRY_LOCAL;
     * resHandler builds the list from the answer.
     */
    private void get_country_local() {
        // Called from onCreate before optType is filled, so every option value in this query is
        // empty; an encryption failure leaves the screen without a list.
        String query_str = getLoginQuery();
        if (query_str.equalsIgnoreCase("")) {
            return;
        }

        SnHttpRequest http = new SnHttpRequest();
        http.mHandler = resHandler;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("t", query_str));

        http.snRequest(this, "get", SnConfig.API_URL
                + SnConfig.URL_GET_COUNTRY_LOCAL, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 결과값이 OK가 아니면 무시
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Only results returned with RESULT_OK reach this switch.
        switch (requestCode) {
        // Both extras must be present or the result is ignored; the code and word are then stored
        // on the item with fid interest.
        case 30:
            if (data.getStringExtra("like_code") == null
                    || data.getStringExtra("like_word") == null)
                break;
            String like_code = data.getStringExtra("like_code");
            String like_word = data.getStringExtra("like_word");

            // When no item named interest is in the list the lookup gives the placeholder, so only
            // the adapter refresh runs.
            OptionPlusType cur_item = getOptionType("interest");
            cur_item.value = like_code;
            cur_item.valueName = like_word;
            listViewAd.notifyDataSetChanged();
            break;
        // A result for request code 50 sends the join request again through goLogin, with its
        // preference writes and the progress dialog.
        case 50:
            goLogin();
            break;
        }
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
