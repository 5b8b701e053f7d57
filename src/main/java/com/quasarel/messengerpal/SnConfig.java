/*
 * Holds the app's configuration as public static fields (server host and port, endpoint and asset
 * paths, ad settings, background colours, terms and privacy addresses) and builds the option lists
 * for selection controls. Most option kinds come as a pair of methods: one returns SelectMember
 * value/caption entries, the other returns only the captions in the same order, so index i in one
 * matches index i in the other. For gender, age and age2, a *_value_name method rebuilds the full
 * entry list to map a stored value back to its caption. The fields are not final, so any code can
 * reassign them, but fields derived from API_DOMAIN are computed once when the class initializes
 * and do not follow a later change to it.
 */
package com.quasarel.messengerpal;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

public class SnConfig {

    /*** API_URL   ***/
    public static String API_DOMAIN = "api2.chatservice.example";

    /*** Public   ***/
    public static String API_URL = "https://" + API_DOMAIN;
    public static String SENDER_ID = "YOUR_SENDER_ID";

    /*** Setting   ***/
    public static String TEMP_CAMERA = "temp_camera_messengerpal.jpg";
    /**
     * Like TEMP_CAMERA, a bare file name with no directory part.
     */
    public static String TEMP_CROP = "temp_crop_messengerpal.jpg";

    /**
     * The message port is kept twice, as an int here and as a string in MSG_PORT; the two fields
     * are independent, so changing one means changing the other by hand.
     */
    public static int MSG_PORT_NUM = 9715;
    public static String MSG_PORT = "9715";
    public static String MSG_URL = "msg2.chatservice.example";

    public static String DEV_EMAIL = "developer@mail.example";
    public static String AGENT_TYPE = "11";
    public static String B_AD = "1";
    public static String G_AD = "YOUR_G_AD_ID";
    public static int AD_BOARD = 10;

    /*** PHP Actions ***/
    public static String JOIN_EMAIL = "/www/account/join.php";
    /**
     * Each path in this group starts with a slash and has no host, so it becomes a full address
     * only once it is joined to a base such as API_URL.
     */
    public static String SIGN_EMAIL = "/www/account/login.php";
    public static String SIGN_FACEBOOK = "/auth/facebook_authorize.php";
    public static String SIGN_TWITTER = "/auth/twitter_authorize.php";
    public static String SIGN_ME2DAY = "/auth/me2day_authorize.php";
    public static String URL_JOIN_APP = "/account/join_app.php";
    public static String URL_SIGNIN_MSG = "/account/signin_msg.php";
    public static String URL_UPDATE_OPT = "/account/update_opt.php";
    public static String URL_SET_GENDER = "/account/set_gender.php";
    public static String URL_SET_DEVICE = "/account/set_device.php";
    public static String URL_PHONE_AUTH = "/www/menu_setting/phone_auth.php";
    public static String URL_SETTING_LOAD = "/www/menu_setting/load_setting.php";
    public static String URL_SETTING_SET_PAID = "/www/menu_setting/set_paid.php";

    /**
     * These server-side list and room paths share folder names with the .html pages among the
     * FILE_ paths further down.
     */
    public static String URL_MENU_CHATTING = "/www/menu_chatting/list.php";
    public static String URL_MENU_CHATTING_ROOM = "/www/menu_chatting/room.php";
    public static String URL_INSERT_MSG = "/www/menu_chatting/send.php";
    public static String URL_MENU_FRIENDS = "/www/menu_friends/list.php";
    public static String URL_MENU_FRIENDS_NEW = "/www/menu_friends/list_new.php";
    public static String URL_MENU_SETTING = "/www/menu_setting/setting.php";
    public static String URL_MENU_PEOPLE = "/www/menu_people/list.php";
    public static String URL_MENU_TALK = "/www/menu_talk/list.php";

    public static String URL_GET_COUNTRY = "/location/get_country.php";
    public static String URL_GET_COUNTRY_LOCAL = "/location/get_country_local.php";
    public static String URL_GET_CITY = "/location/get_city.php";
    public static String URL_IMG_UPLOAD = "/exe/sn_upload.php";
    public static String URL_IMG_VIEW = "/exe/sn_view.php";
    /**
     * The path ends with an empty code= parameter, so the image code has to be appended directly,
     * with no extra separator.
     */
    public static String URL_IMG_VIEW_M = "/exe/sn_view.php?size=m&code=";
    public static String URL_CNT_CHECK = "/www/menu_common/cnt_check.php";
    public static String URL_NOTI_CHECK = "/www/menu_common/noti_check.php";

    public static String URL_LOAD_FIRST = "/www/menu_setting/load_first.php";
    public static String URL_UPDATE_NOTI = "/www/menu_setting/update_noti.php";
    public static String URL_SET_CUR_PAGE = "/www/menu_common/set_cur_page.php";
    public static String URL_REMOTE_COUNTRY = "/www/menu_common/remote_country.php";
    public static String URL_DELETE_USER = "/www/menu_profile/delete_user.php";

    public static String URL_MENU_PROFILE = "/www/menu_profile/my.php";
    public static String URL_MENU_PROFILE_USER = "/www/menu_profile/user.php";
    public static String URL_UPDATE_THUMB = "/menu_profile/user_save.php";

    public static String FILE_URL = "file:///android_asset";
    public static String FILE_MENU_CHATTING = "/www/menu_chatting/list.html";
    public static String FILE_MENU_CHATTING_ROOM = "/www/menu_chatting/room.html";

    public static String FILE_MENU_FRIENDS = "/www/menu_friends/list.html";
    public static String FILE_MENU_FRIENDS_NEW = "/www/menu_friends/list_new.html";
    public static String FILE_MENU_SIGNIN_AUTH = "/www/menu_setting/auth_agree.html";
    public static String FILE_MENU_PEOPLE = "/www/menu_people/list.html";
    public static String FILE_MENU_TALK = "/www/menu_talk/list.html";
    public static String FILE_MENU_TALK_DETAIL = "/www/menu_talk/detail.html";
    public static String FILE_MENU_TALK_REPLY_GROUP = "/www/menu_talk/reply_group.html";
    public static String FILE_MENU_TALK_LIKE = "/www/menu_talk/like.html";
    public static String FILE_TALK_WRITE = "/www/menu_talk/write.html";
    public static String FILE_VIEW_PHOTO = "/www/menu_profile/view_photo.html";
    public static String FILE_VIEW_PHOTOS = "/www/menu_profile/view_photos.html";
    public static String FILE_PROFILE_MY = "/www/menu_profile/my.html";
    public static String FILE_PROFILE_USER = "/www/menu_profile/user.html";
    public static String FILE_PROFILE_AGE_AUTH = "/www/menu_profile/age_auth.html";

    public static String FILE_MENU_SIGNIN_FIRST_AGREE_KO = "/www/menu_setting/first_agree_ko.html";
    public static String FILE_MENU_SIGNIN_FIRST_AGREE_EN = "/www/menu_setting/first_agree_en.html";
    public static String FILE_MENU_SIGNIN_FIRST_AGREE_JA = "/www/menu_setting/first_agree_ja.html";
    public static String FILE_MENU_SIGNIN_FIRST_AGREE_DETAIL = "/www/menu_setting/first_agree_detail.html";

    /*** Public   ***/
    public static String THUMB_URL = "https://" + API_DOMAIN.replace("api", "img");
    public static String IMG_URL = "https://" + API_DOMAIN.replace("api", "img");

    public static String INTERSTITIAL_AD = "1";
    public static String S_AD = ",9,";

    public static String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    public static String ADMOB_ID_1 = "YOUR_ADMOB_UNIT_ID_1";
    public static String ADMOB_ID_2 = "YOUR_ADMOB_UNIT_ID_2";
    public static String ADMOB_ID_3 = "YOUR_ADMOB_UNIT_ID_3";
    public static String ADMOB_ID_4= "YOUR_ADMOB_UNIT_ID_4";


    public static String AD_FB_ROOM = "YOUR_FB_PLACEMENT_ID";
    public static String AD_UNIT_ID_VIDEO = "YOUR_ADMOB_VIDEO_UNIT_ID";

    /**
     * Android colour ints in ARGB order; the leading FF makes both fully opaque, and with DD
     * against F0 on each channel the first is the darker grey.
     */
    public static int DARK_BACKGRUOUND_COLOR = 0xFFDDDDDD;
    public static int DEFAULT_BACKGRUOUND_COLOR = 0xFFF0F0F0;


    public static String TERMS_KO_URL = "https://www.chatservice.example/index.php/ko/terms-ko";
    public static String TERMS_EN_URL = "https://www.chatservice.example/index.php/terms-en";
    public static String TERMS_JA_URL = "https://www.chatservice.example/index.php/ko/terms-ja";
    public static String PRIVACY_KO_URL = "https://www.chatservice.example/index.php/ko/privacy-ko";
    public static String PRIVACY_EN_URL = "https://www.chatservice.example/index.php/privacy-en";
    public static String PRIVACY_JA_URL = "https://www.chatservice.example/index.php/ko/privacy-ja";
    public static String PRIVACY_NOTICE_URL = "https://www.chatservice.example/index.php/ko/privacy-notice";





    public static int LAST_CHECK_TIME = 700;
    public static int REWARD_TIME = 3600000;

    public static String URL_THIS_APP = "market://details?id=com.quasarel.messengerpal";

    /* opt ******************************************************************************************/
    public static ArrayList<SelectMember> opt_gender_list(Context context, String all_caption) {
        // Values "0", "1" and "2" map to all_caption, then the male string, then the female
        // string; the caption for "0" is supplied by the caller instead of being read from
        // resources.
        ArrayList<SelectMember> result = new ArrayList<SelectMember>();
        result.add(new SelectMember("0", all_caption));
        result.add(new SelectMember("1", context.getString(R.string.case_gender_male)));
        result.add(new SelectMember("2", context.getString(R.string.case_gender_female)));
        return result;
    }

    /**
     * Captions in the same order as opt_gender_list, so position i here is the entry at position i
     * there; the two methods have to be edited together.
     */
    public static ArrayList<String> opt_gender_list_name(Context context, String all_caption) {
        ArrayList<String> result = new ArrayList<String>();
        result.add(all_caption);
        result.add(context.getString(R.string.case_gender_male));
        result.add(context.getString(R.string.case_gender_female));
        return result;
    }

    /**
     * Maps a stored gender value back to its caption. "0" returns all_caption at once; any other
     * value rebuilds the full list and compares case-insensitively, so an unknown value such as
     * "3" yields the empty string. value must not be null, since equalsIgnoreCase is called on it.
     */
    public static String opt_gender_value_name(Context context, String value, String all_caption) {
        String value_name = "";
        if (value.equalsIgnoreCase("0")) {
            return all_caption;
        }
        // The rebuilt list still holds the "0" entry, but it can never match here because "0" has
        // already returned.
        ArrayList<SelectMember> data = opt_gender_list(context, all_caption);
        for (SelectMember member : data) {
            if (member.value.equalsIgnoreCase(value))
                value_name = member.valueName;
        }
        return value_name;
    }

    /**
     * Only two choices: here "0" is friends-only and "1" is open, while opt_open_list uses "2" for
     * friends-only and "0" for private, so codes from the two lists cannot be swapped.
     */
    public static ArrayList<SelectMember> msg_open_list(Context context) {
        ArrayList<SelectMember> result = new ArrayList<SelectMember>();
        result.add(new SelectMember("0", context.getString(R.string.profile_friends_open)));
        result.add(new SelectMember("1", context.getString(R.string.profile_open)));
        return result;
    }

    public static ArrayList<String> msg_open_list_name(Context context) {
        ArrayList<String> result = new ArrayList<String>();
        result.add(context.getString(R.string.profile_friends_open));
        result.add(context.getString(R.string.profile_open));
        return result;
    }

    /**
     * Entries are ordered 1, 2, 0 rather than by value, so a list position is not the stored
     * value; for example index 2 holds value "0".
     */
    public static ArrayList<SelectMember> opt_open_list(Context context) {
        ArrayList<SelectMember> result = new ArrayList<SelectMember>();
        result.add(new SelectMember("1", context.getString(R.string.profile_open)));
        result.add(new SelectMember("2", context.getString(R.string.profile_friends_open)));
        result.add(new SelectMember("0", context.getString(R.string.profile_private)));
        return result;
    }

    /**
     * Same order as opt_open_list (open, friends-only, private), so captions line up with its 1,
     * 2, 0 values by index.
     */
    public static ArrayList<String> opt_open_list_name(Context context) {
        ArrayList<String> result = new ArrayList<String>();
        result.add(context.getString(R.string.profile_open));
        result.add(context.getString(R.string.profile_friends_open));
        result.add(context.getString(R.string.profile_private));
        return result;
    }

    /**
     * Values start at "1", so index 0 maps to "1" and index 1 maps to "2"; there is no "0" entry
     * and no caller caption.
     */
    public static ArrayList<SelectMember> people_view_mode_list(Context context) {
        ArrayList<SelectMember> result = new ArrayList<SelectMember>();
        result.add(new SelectMember("1", context.getString(R.string.people_view_mode_total)));
        result.add(new SelectMember("2", context.getString(R.string.people_view_mode_people)));
        return result;
    }

    public static ArrayList<String> people_view_mode_list_name(Context context) {
        ArrayList<String> result = new ArrayList<String>();
        result.add(context.getString(R.string.people_view_mode_total));
        result.add(context.getString(R.string.people_view_mode_people));
        return result;
    }

    /**
     * Twelve entries: all_caption under "0", then eleven band values ending with single "40" and
     * "50" entries, where opt_age2_list has 41, 45, 49 and 51, 55, 59 and continues into the
     * sixties and "70".
     */
    public static ArrayList<SelectMember> opt_age_list(Context context, String all_caption) {
        ArrayList<SelectMember> result = new ArrayList<SelectMember>();
        result.add(new SelectMember("0", all_caption));
        result.add(new SelectMember("11", context.getString(R.string.case_age_10e)));
        result.add(new SelectMember("15", context.getString(R.string.case_age_10m)));
        result.add(new SelectMember("19", context.getString(R.string.case_age_10l)));
        result.add(new SelectMember("21", context.getString(R.string.case_age_20e)));
        result.add(new SelectMember("25", context.getString(R.string.case_age_20m)));
        result.add(new SelectMember("29", context.getString(R.string.case_age_20l)));
        result.add(new SelectMember("31", context.getString(R.string.case_age_30e)));
        result.add(new SelectMember("35", context.getString(R.string.case_age_30m)));
        result.add(new SelectMember("39", context.getString(R.string.case_age_30l)));
        result.add(new SelectMember("40", context.getString(R.string.case_age_40)));
        result.add(new SelectMember("50", context.getString(R.string.case_age_50)));
        return result;
    }

    /**
     * Twelve captions in the same order as opt_age_list, starting with all_caption, so both lists
     * share indexes.
     */
    public static ArrayList<String> opt_age_list_name(Context context, String all_caption) {
        ArrayList<String> result = new ArrayList<String>();
        result.add(all_caption);
        result.add(context.getString(R.string.case_age_10e));
        result.add(context.getString(R.string.case_age_10m));
        result.add(context.getString(R.string.case_age_10l));
        result.add(context.getString(R.string.case_age_20e));
        result.add(context.getString(R.string.case_age_20m));
        result.add(context.getString(R.string.case_age_20l));
        result.add(context.getString(R.string.case_age_30e));
        result.add(context.getString(R.string.case_age_30m));
        result.add(context.getString(R.string.case_age_30l));
        result.add(context.getString(R.string.case_age_40));
        result.add(context.getString(R.string.case_age_50));
        return result;
    }

    /**
     * Same lookup as opt_gender_value_name, but over opt_age_list; a value like "41" is not in
     * this list and gives "", though opt_age2_value_name would find it.
     */
    public static String opt_age_value_name(Context context, String value, String all_caption) {
        String value_name = "";
        if (value.equalsIgnoreCase("0")) {
            return all_caption;
        }
        ArrayList<SelectMember> data = opt_age_list(context, all_caption);
        for (SelectMember member : data) {
            if (member.value.equalsIgnoreCase(value))
                value_name = member.valueName;
        }
        return value_name;
    }

    /**
     * Each band value v is added only when age_start <= v <= age_finish, with both ends inclusive,
     * while "0" is always added. Example: age_start 20 and age_finish 35 give "0", "21", "25",
     * "29", "31", "35". If age_start is above age_finish, only "0" remains.
     */
    public static ArrayList<SelectMember> opt_age2_list(Context context, String all_caption, int age_start, int age_finish) {
        ArrayList<SelectMember> result = new ArrayList<SelectMember>();
        result.add(new SelectMember("0", all_caption));
        if (age_start <= 11 && age_finish >= 11) result.add(new SelectMember("11", context.getString(R.string.case_age_10e)));
        if (age_start <= 15 && age_finish >= 15) result.add(new SelectMember("15", context.getString(R.string.case_age_10m)));
        if (age_start <= 19 && age_finish >= 19) result.add(new SelectMember("19", context.getString(R.string.case_age_10l)));
        if (age_start <= 21 && age_finish >= 21) result.add(new SelectMember("21", context.getString(R.string.case_age_20e)));
        if (age_start <= 25 && age_finish >= 25) result.add(new SelectMember("25", context.getString(R.string.case_age_20m)));
        if (age_start <= 29 && age_finish >= 29) result.add(new SelectMember("29", context.getString(R.string.case_age_20l)));
        if (age_start <= 31 && age_finish >= 31) result.add(new SelectMember("31", context.getString(R.string.case_age_30e)));
        if (age_start <= 35 && age_finish >= 35) result.add(new SelectMember("35", context.getString(R.string.case_age_30m)));
        if (age_start <= 39 && age_finish >= 39) result.add(new SelectMember("39", context.getString(R.string.case_age_30l)));
        if (age_start <= 41 && age_finish >= 41) result.add(new SelectMember("41", context.getString(R.string.case_age_40e)));
        if (age_start <= 45 && age_finish >= 45) result.add(new SelectMember("45", context.getString(R.string.case_age_40m)));
        if (age_start <= 49 && age_finish >= 49) result.add(new SelectMember("49", context.getString(R.string.case_age_40l)));
        if (age_start <= 51 && age_finish >= 51) result.add(new SelectMember("51", context.getString(R.string.case_age_50e)));
        if (age_start <= 55 && age_finish >= 55) result.add(new SelectMember("55", context.getString(R.string.case_age_50m)));
        if (age_start <= 59 && age_finish >= 59) result.add(new SelectMember("59", context.getString(R.string.case_age_50l)));
        if (age_start <= 61 && age_finish >= 61) result.add(new SelectMember("61", context.getString(R.string.case_age_60e)));
        if (age_start <= 65 && age_finish >= 65) result.add(new SelectMember("65", context.getString(R.string.case_age_60m)));
        if (age_start <= 69 && age_finish >= 69) result.add(new SelectMember("69", context.getString(R.string.case_age_60l)));
        if (age_start <= 70 && age_finish >= 70) result.add(new SelectMember("70", context.getString(R.string.case_age_70)));
        return result;
    }

    /**
     * Uses the same inclusive checks in the same order as opt_age2_list, so for equal arguments
     * the captions line up with that list index by index; a band added to one method must be added
     * to the other.
     */
    public static ArrayList<String> opt_age2_list_name(Context context, String all_caption, int age_start, int age_finish) {
        ArrayList<String> result = new ArrayList<String>();
        result.add(all_caption);
        if (age_start <= 11 && age_finish >= 11) result.add(context.getString(R.string.case_age_10e));
        if (age_start <= 15 && age_finish >= 15) result.add(context.getString(R.string.case_age_10m));
        if (age_start <= 19 && age_finish >= 19) result.add(context.getString(R.string.case_age_10l));
        if (age_start <= 21 && age_finish >= 21) result.add(context.getString(R.string.case_age_20e));
        if (age_start <= 25 && age_finish >= 25) result.add(context.getString(R.string.case_age_20m));
        if (age_start <= 29 && age_finish >= 29) result.add(context.getString(R.string.case_age_20l));
        if (age_start <= 31 && age_finish >= 31) result.add(context.getString(R.string.case_age_30e));
        if (age_start <= 35 && age_finish >= 35) result.add(context.getString(R.string.case_age_30m));
        if (age_start <= 39 && age_finish >= 39) result.add(context.getString(R.string.case_age_30l));
        if (age_start <= 41 && age_finish >= 41) result.add(context.getString(R.string.case_age_40e));
        if (age_start <= 45 && age_finish >= 45) result.add(context.getString(R.string.case_age_40m));
        if (age_start <= 49 && age_finish >= 49) result.add(context.getString(R.string.case_age_40l));
        if (age_start <= 51 && age_finish >= 51) result.add(context.getString(R.string.case_age_50e));
        if (age_start <= 55 && age_finish >= 55) result.add(context.getString(R.string.case_age_50m));
        if (age_start <= 59 && age_finish >= 59) result.add(context.getString(R.string.case_age_50l));
        if (age_start <= 61 && age_finish >= 61) result.add(context.getString(R.string.case_age_60e));
        if (age_start <= 65 && age_finish >= 65) result.add(context.getString(R.string.case_age_60m));
        if (age_start <= 69 && age_finish >= 69) result.add(context.getString(R.string.case_age_60l));
        if (age_start <= 70 && age_finish >= 70) result.add(context.getString(R.string.case_age_70));
        return result;
    }

    /**
     * Value "0" returns all_caption without building any list. Any other value is looked up in
     * the full opt_age2_list, and a value not found there gives an empty string.
     */
    public static String opt_age2_value_name(Context context, String value, String all_caption) {
        String value_name = "";
        if (value.equalsIgnoreCase("0")) {
            return all_caption;
        }
        // Bounds 0 and Integer.MAX_VALUE pass every band check, so the lookup runs over the full
        // list of 20 entries ("0" plus 19 bands).
        ArrayList<SelectMember> data = opt_age2_list(context, all_caption, 0, Integer.MAX_VALUE);
        for (SelectMember member : data) {
            if (member.value.equalsIgnoreCase(value))
                value_name = member.valueName;
        }
        return value_name;
    }

    /**
     * age_start and age_finish are compared with calendar years here, so callers pass years, and 0
     * means no bound on that side.
     */
    public static ArrayList<SelectMember> opt_birth_list(Context context, String all_caption, int age_start, int age_finish) {
        // The year comes from Calendar.getInstance(), so it follows the device clock and default
        // time zone at call time, and the list shifts when the year rolls over.
        int year_cur = Calendar.getInstance().get(Calendar.YEAR);
        int year_above18 = year_cur - 18;
        int year_below120 = year_cur - 120;

        // Latest selectable birth year is capped at 18 years ago
        if (age_finish == 0) age_finish = year_above18;
        else if (year_above18 <= age_finish) age_finish = year_above18;

        // A nonzero age_start raises the earliest year only when it is later than current year
        // minus 120; an earlier age_start is ignored. With both arguments 0 and current year Y,
        // the list runs from Y-18 down to Y-120, which is 103 years after the "0" entry.
        if (age_start != 0) {
            if (year_below120 < age_start) year_below120 = age_start;
        }
        // If the range is inverted, for example when age_start is later than the capped
        // age_finish, the lower bound is pulled down to age_finish, so exactly one year is listed
        // instead of none.
        if (age_finish < year_below120) year_below120 = age_finish;

        ArrayList<SelectMember> result = new ArrayList<SelectMember>();
        result.add(new SelectMember("0", all_caption));
        // Years count down from the latest allowed, so the newest year comes first, and each year
        // string serves as both value and caption.
        int year = age_finish;
        for (; year >= year_below120; year--) {
            result.add(new SelectMember("" + year, "" + year));
        }
        return result;
    }

    /**
     * Repeats the bound logic of opt_birth_list line for line, so for the same arguments and year
     * the captions match its entries by index; the two methods must change together.
     */
    public static ArrayList<String> opt_birth_list_name(Context context, String all_caption, int age_start, int age_finish) {
        int year_cur = Calendar.getInstance().get(Calendar.YEAR);
        int year_above18 = year_cur - 18;
        int year_below120 = year_cur - 120;

        // Latest selectable birth year is capped at 18 years ago
        if (age_finish == 0) age_finish = year_above18;
        else if (year_above18 <= age_finish) age_finish = year_above18;

        if (age_start != 0) {
            if (year_below120 < age_start) year_below120 = age_start;
        }
        if (age_finish < year_below120) year_below120 = age_finish;

        ArrayList<String> result = new ArrayList<String>();
        result.add(all_caption);
        int year = age_finish;
        for (; year >= year_below120; year--) {
            result.add("" + year);
        }
        return result;
    }

    /**
     * Twelve captions in the same order as font_size_list, which follows; an index chosen here
     * maps to the value at the same index there.
     */
    public static ArrayList<String> font_size_list_name(Context context) {
        ArrayList<String> result = new ArrayList<String>();
        result.add(context.getString(R.string.font_size_60));
        result.add(context.getString(R.string.font_size_70));
        result.add(context.getString(R.string.font_size_80));
        result.add(context.getString(R.string.font_size_90));
        result.add(context.getString(R.string.font_size_100));
        result.add(context.getString(R.string.font_size_110));
        result.add(context.getString(R.string.font_size_120));
        result.add(context.getString(R.string.font_size_130));
        result.add(context.getString(R.string.font_size_140));
        result.add(context.getString(R.string.font_size_150));
        result.add(context.getString(R.string.font_size_170));
        result.add(context.getString(R.string.font_size_200));
        return result;
    }

    /**
     * Values are "60" through "200" as strings, stepping by 10 up to "150" and then jumping to
     * "170" and "200", twelve in all; unlike the gender and age lists there is no "0" entry for a
     * caller caption.
     */
    public static ArrayList<SelectMember> font_size_list(Context context) {
        ArrayList<SelectMember> result = new ArrayList<SelectMember>();
        result.add(new SelectMember("60", context.getString(R.string.font_size_60)));
        result.add(new SelectMember("70", context.getString(R.string.font_size_70)));
        result.add(new SelectMember("80", context.getString(R.string.font_size_80)));
        result.add(new SelectMember("90", context.getString(R.string.font_size_90)));
        result.add(new SelectMember("100", context.getString(R.string.font_size_100)));
        result.add(new SelectMember("110", context.getString(R.string.font_size_110)));
        result.add(new SelectMember("120", context.getString(R.string.font_size_120)));
        result.add(new SelectMember("130", context.getString(R.string.font_size_130)));
        result.add(new SelectMember("140", context.getString(R.string.font_size_140)));
        result.add(new SelectMember("150", context.getString(R.string.font_size_150)));
        result.add(new SelectMember("170", context.getString(R.string.font_size_170)));
        result.add(new SelectMember("200", context.getString(R.string.font_size_200)));
        return result;
    }
}
