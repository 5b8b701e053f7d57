/*
 * Static helpers used across the app. They parse URL query strings and JSON values, read device
 * identifiers and properties through Android system services, and read and write default
 * SharedPreferences. They also choose image and message server addresses from stored overrides
 * with SnConfig fallbacks, generate random data, and scale font sizes to the user's setting. Most
 * identifier getters catch exceptions and return an empty string, so callers check for "" rather
 * than catching. The methods share no state beyond the default preferences and
 * MainApplication.font_size.
 */
package com.quasarel.messengerpal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaDrm;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Display;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonFunc {

	/**
	 * Takes the text after the first '?' (or the whole string if there is none), splits it on '&'
	 * and then '=', URL-decodes each part as UTF-8, and keeps only pairs with a non-empty key. For
	 * example, "x?a=1&b&c=%20" gives {a=1, c=" "}. Text after a second '=' is dropped, and a
	 * repeated key keeps its last value.
	 */
	public static Map<String, String> getUrlParameters(String url) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();

		String[] urlParts = url.split("\\?");
		if( urlParts.length >= 2) {
			url = urlParts[1];
		}

		String[] splits = url.split("&");

		for (String result : splits) {
			String[] splitResult = result.split("=");
			String key = "";
			String val = "";

			if( splitResult.length >= 2 ){
				key = URLDecoder.decode(splitResult[0], "UTF-8");
				val = URLDecoder.decode(splitResult[1], "UTF-8");
			}

			if( key.length() >= 1) {
				params.put(key, val);
			}
		}
		return params;
	}

	/**
	 * Returns def when the key is absent or getString throws.
	 */
	public static String getJsonObjectValue( JSONObject json, String key, String def ) {
		String val = def;
		try {
			if (json.has(key)) val = json.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * Reads the telephony device ID. A failure, a null, an empty value, a value made only of
	 * zeros, or one fixed rejected value all yield "". For example, "000000000000000" becomes ""
	 * after removing zeros and is rejected.
	 */
	public static String getDeviceId(Context instance)
	{
		String devID = "";
		try {
			TelephonyManager telManager= (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
			devID = telManager.getDeviceId();
			if (devID == null) devID = "";
		} catch (Exception e) {}

		if (devID.equalsIgnoreCase("")) return "";
		if (devID.replace("0", "").equalsIgnoreCase("")) return "";
		if (devID.equalsIgnoreCase("9774d56d682e549c")) return "";

		return devID;
	}

	public static String getOId(Context instance)
	{
		 String oid = "";
		 try {
			 // An exception here leaves oid as "".
			 oid = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
		 } catch (Exception e) {}

		 return oid;
	}

	/**
	 * Opens a MediaDrm for the scheme UUID built from the two constants, reads its "securityLevel"
	 * property and releases it; any failure returns "".
	 */
	public static String getVLevel(Context instance)
	{
		String vlv = "";
		try {
			UUID WIDEVINE_UUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);
			MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
			vlv = mediaDrm.getPropertyString("securityLevel");
			mediaDrm.release();
		}catch(Exception e){}

		return vlv;
	}

	/**
	 * Uses the same scheme, but reads the device unique ID bytes and Base64-encodes them; trim
	 * removes the line break that Base64.DEFAULT appends.
	 */
	public static String getVId(Context instance)
	{
		String vid = "";
		try {
			UUID WIDEVINE_UUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);
			MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
			vid = Base64.encodeToString(mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID), Base64.DEFAULT).trim();
			mediaDrm.release();
		}catch(Exception e){}

		return vid;
	}

	/**
	 * MAC address from the current Wi-Fi connection info; "" on exception.
	 */
	public static String getWId(Context instance)
	{
		String widValue = "";
		try {
			WifiManager wifiManager = (WifiManager)instance.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			widValue = wifiInfo.getMacAddress();
		}catch(Exception e){}

		return widValue;
	}

	public static String getDeviceToken(Context instance )
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		return prefs.getString("device_token", "");
	}

	/**
	 * Build fingerprint, or "" when it is null.
	 */
	public static String getDeviceBuild(Context instance )
	{
		String deviceBuild = "";
		if( Build.FINGERPRINT != null ) {
			deviceBuild = Build.FINGERPRINT;
		}
		return deviceBuild;
	}

	/**
	 * Writes only a non-null, non-empty token that differs (ignoring case) from the stored one, so
	 * repeated calls with the same token skip the write; commit writes synchronously.
	 */
	public static void setDeviceToken( Context instance , String devToken )
	{
		if (devToken == null ) return;
		if ("".equalsIgnoreCase(devToken)) return;

		if( devToken.equalsIgnoreCase( CommonFunc.getDeviceToken( instance  ) ) ) return;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("device_token", devToken);
		editor.commit();
	}

	/**
	 * The key selects the source: "s_sn" gives the SIM serial, "s_sub" the subscriber ID and
	 * "d_sn" the build serial. Any other key, a null, an empty value or an all-zero result gives
	 * "".
	 */
	public static String getDeviceInfo(Context context, String key)
	{
		String info = "";

		try {
			if ("s_sn".equalsIgnoreCase(key) || "s_sub".equalsIgnoreCase(key)) {
				TelephonyManager mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				if ("s_sn".equalsIgnoreCase(key)) {
					info = mgr.getSimSerialNumber();
				} else if ("s_sub".equalsIgnoreCase(key)) {
					info = mgr.getSubscriberId();
				}
			} else if ("d_sn".equalsIgnoreCase(key)) {
				info = Build.SERIAL;
			}
		}
		catch (Exception e) {}
		if (info == null) info = "";

		if ("".equalsIgnoreCase(info)) return "";
		if ("".equalsIgnoreCase(info.replace("0", ""))) return "";

		return info;
	}

	/**
	 * versionName from the package manager; "" if the package lookup fails.
	 */
	public static String getVersion(Context context)
	{
		String version = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * Returns "1" only when RootUtil reports a rooted device, and "0" otherwise, including when
	 * the check throws.
	 */
	public static String getIS(Context instance)
	{
		String root = "0";

		try {
		    if (RootUtil.isDeviceRooted(instance)) root = "1";
		} catch (Exception e) {}

		return root;
	}

	/**
	 * Type "server_album" or "server_thumb" selects the stored server number. "0" or unset falls
	 * back to SnConfig.IMG_URL or THUMB_URL; any other value is spliced into an "img<number>" host
	 * name, so "3" gives the img3 host. Any other type returns "".
	 */
	public static String getImageServer(Context instance, String type)
	{
		String imgServer = "";

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		String album_server = prefs.getString("server_album", "");
		String thumb_server = prefs.getString("server_thumb", "");

		if (type.equalsIgnoreCase("server_album")) {
			if (album_server.equalsIgnoreCase("0") || album_server.equalsIgnoreCase("")) {
				imgServer = SnConfig.IMG_URL;
			} else {
				imgServer = "http://img" + album_server + ".imagehost.example";
			}
		} else if (type.equalsIgnoreCase("server_thumb")) {
			if (thumb_server.equalsIgnoreCase("0") || thumb_server.equalsIgnoreCase("")) {
				imgServer = SnConfig.THUMB_URL;
			} else {
				imgServer = "http://img" + thumb_server + ".imagehost.example";
			}
		}

		return imgServer;
	}

	/**
	 * A stored override wins when it is non-empty; unlike getImageServer, "0" is used as given.
	 * Any other type returns "".
	 */
	public static String getMsgServer(Context instance, String type)
	{
		String api_value = "";

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		String sv_server = prefs.getString("msg_server", "");
		String sv_port = prefs.getString("msg_port", "");

		if( "msg_server".equalsIgnoreCase( type ) ) {
			if ("".equalsIgnoreCase(sv_server)) {
				api_value = SnConfig.MSG_URL;
			} else {
				api_value = sv_server;
			}
		} else if( "msg_port".equalsIgnoreCase( type )) {
			if( "".equalsIgnoreCase( sv_port ) ) {
				api_value = SnConfig.MSG_PORT;
			} else {
				api_value = sv_port;
			}
		}

		return api_value;
	}

	public static String getAccountId(Context instance)
	{
		return "";
	}

	public static String getPnum(Context instance)
	{
		return "";
	}

	public static String getSession(Context instance, String key, String def)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( instance );
		return prefs.getString( key, def);
	}

	/**
	 * The length is random from 0 to size - 1, so size must be positive or Random.nextInt throws;
	 * each character code is in 32 to 127.
	 */
	public static String randomString(int size)  {
		Random rdm = new Random();
		StringBuilder sb = new StringBuilder();
		int len = rdm.nextInt(size);
		for (int i = 0; i < len; i++) {
			sb.append((char) (rdm.nextInt(96) + 32));
		}
		return sb.toString();
	}

	/**
	 * Each value is 1 to 255 before the cast, so no byte is zero; values above 127 wrap to
	 * negatives, for example 200 becomes -56.
	 */
	public static byte[] randomByte(int size) {
		byte[] aBytes = new byte[size];
		Random rdm = new Random();
		for (int i = 0; i < size; i++) {
			aBytes[i] = (byte)(rdm.nextInt(255) + 1);
		}
		return aBytes;
	}

	public static String getMapValue(Map<String, String> jsonData, String key, String def) {
		// A key mapped to null returns null, not def.
		return jsonData.containsKey(key) ? jsonData.get(key) : def;
	}

	public static Activity getRootActivity(Activity activity)
	{
		// Climbs getParent() until it reaches an activity whose parent is the task root, and
		// returns that child rather than the root itself.
		Activity parent = activity;
		while (parent.getParent().isTaskRoot() == false) {
			parent = parent.getParent();
		}

		return parent;
	}

	/**
	 * Display size in pixels, read through the deprecated getters, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	public static Point snGetSize(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();

		int width = display.getWidth();
		int height = display.getHeight();

		return new Point(width, height);
	}

	// 설정된 폰트 크기에 따라 글자 크기 보정
	static public int font_size(int informed_font_size) {
		// Shifts the size by a fixed offset per stored setting: 14 becomes 17 with "120" and 10
		// with "60". "100", or any value not listed, leaves it unchanged.
		String cur_font_size = MainApplication.font_size;
		if ("60".equalsIgnoreCase(cur_font_size)) {
			informed_font_size = informed_font_size - 4;
		} else if ("70".equalsIgnoreCase(cur_font_size)) {
			informed_font_size = informed_font_size - 3;
		} else if ("80".equalsIgnoreCase(cur_font_size)) {
			informed_font_size = informed_font_size - 2;
		} else if ("90".equalsIgnoreCase(cur_font_size)) {
			informed_font_size = informed_font_size - 1;
		} else if ("110".equalsIgnoreCase(cur_font_size)) {
			informed_font_size = informed_font_size + 2;
		} else if ("120".equalsIgnoreCase(cur_font_size)) {
			informed_font_size = informed_font_size + 3;
		} else if ("130".equalsIgnoreCase(cur_font_size)) {
			informed_font_size = informed_font_size + 5;
		} else if ("140".equalsIgnoreCase(cur_font_size)) {
			informed_font_size = informed_font_size + 6;
		} else if ("150".equalsIgnoreCase(cur_font_size)) {
			informed_font_size = informed_font_size + 8;
		} else if ("170".equalsIgnoreCase(cur_font_size)) {
			informed_font_size = informed_font_size + 11;
		} else if ("200".equalsIgnoreCase(cur_font_size)) {
			informed_font_size = informed_font_size + 16;
		}
		return informed_font_size;
	}

}
