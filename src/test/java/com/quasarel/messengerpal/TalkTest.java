package com.quasarel.messengerpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.quasarel.messengerpal.cropimage.CropImage;
import com.quasarel.messengerpal.menu.MenuTalk;
import com.quasarel.messengerpal.menu.MenuTalkDetail;
import com.quasarel.messengerpal.menu.MenuTalkWrite;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


public class TalkTest extends SignedInTest {


	@Test
	public void theListShowsATalkThatOpensItsDetail() throws Exception {
		String talk_id = new JSONObject(server.call(other, "/www/menu_talk/write.php", "text", "Anyone for tennis?", "allow_view", "1")).getString("talk_id");
		SnView page = SignupTest.find(MenuTalk.curActivity, SnView.class);
		JSONArray talks = new JSONObject(server.call(me, "/www/menu_talk/list.php", pageQuery(page))).getJSONArray("talks");
		assertEquals(talk_id, talks.getJSONObject(0).getString("talk_id"));

		SignupTest.bridge(MenuTalk.curActivity, "quasarel://talk.detail?talk_id=" + talk_id + "&load_type=new");
		Intent detail = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(MenuTalkDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(talk_id, detail.getStringExtra("talk_id"));
	}

	@Test
	public void aReplyFromAnotherUserReachesTheOpenDetail() throws Exception {
		String talk_id = new JSONObject(server.call(me, "/www/menu_talk/write.php", "text", "Tennis tomorrow", "allow_view", "1")).getString("talk_id");
		MenuTalkDetail detail = Robolectric.buildActivity(MenuTalkDetail.class, new Intent().putExtra("talk_id", talk_id)).setup().get();
		SnView page = SignupTest.find(detail, SnView.class);
		server.call(other, "/www/menu_talk/reply.php", "talk_id", talk_id, "text", "Count me in", "reply_group", "0");
		Wait.until(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:TalkDetail.new_msg("));
		assertTrue(main.checkNoti);
	}

	@Test
	public void aPhotoIsCroppedUploadedAndHandedToTheWritePage() throws Exception {
		MenuTalkWrite write = Robolectric.buildActivity(MenuTalkWrite.class, new Intent().putExtra("talk_id", "0").putExtra("load_mode", "new")).setup().get();
		String code = uploadPhoto(write, "talk", 1080);
		assertTrue(!server.call(me, "/exe/sn_view.php", "code", code).equals("no image"));
	}

	/**
	 * Takes a page's photo button (profile.update of the type) through the album pick, CropImage and
	 * the upload, checks the crop's size, and returns the code the page is handed.
	 */
	static String uploadPhoto(Activity screen, String type, int size) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		SignupTest.bridge(screen, "quasarel://profile.update?type=" + type + "&id=photo&value=&title=&country_code=");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity shadow = shadowOf(screen);
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		File picture = new File(screen.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		for (android.view.View view : MessagesTest.views(cropper.getWindow().getDecorView())) {
			if (view instanceof Button && screen.getString(R.string.btn_ok).contentEquals(((Button) view).getText())) view.performClick();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		Bitmap cropped = android.graphics.BitmapFactory.decodeFile(crop.intent.getStringExtra("output"));
		assertEquals(size, cropped.getWidth());
		assertEquals(size, cropped.getHeight());

		shadow.receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		SnView page = SignupTest.find(screen, SnView.class);
		Wait.until(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:Profile.uploaded_photo("));
		String code = shadowOf(page).getLastLoadedUrl().replaceAll(".*code(\\\\u0022\\\\u003a\\\\u0022|\":\")([a-z0-9]+).*", "$2");
		assertTrue(code, code.matches("p[0-9a-f]+"));
		return code;
	}

	@Test
	public void savingStoresTheDefaultsAndRefreshesMyTalks() throws Exception {
		SnView list = SignupTest.find(MenuTalk.curActivity, SnView.class);
		shadowOf(list).getWebViewClient().onPageFinished(list, shadowOf(list).getLastLoadedUrl());
		MenuTalkWrite write = Robolectric.buildActivity(MenuTalkWrite.class, new Intent().putExtra("talk_id", "0").putExtra("load_mode", "new")).setup().get();
		SignupTest.bridge(write, "quasarel://talk.write_cookie?default_allow_view=2&default_allow_reply=0");
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(write).getString("default_allow_view", ""));
		SignupTest.bridge(write, "quasarel://talk.manual_finish");
		assertTrue(write.isFinishing());

		mainController.pause().resume();
		assertEquals("my", Arrays.asList(pageQuery(list)).get(1));
	}

	/** the page's query as get_app_val hands it over */
	static String[] pageQuery(SnView page) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		for (org.apache.http.NameValuePair pair : page.query) {
			out.add(pair.getName());
			out.add(pair.getValue());
		}
		return out.toArray(new String[0]);
	}
}
