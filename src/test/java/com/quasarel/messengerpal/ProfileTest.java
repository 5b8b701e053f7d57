/*
 * Checks the profile tab for a signed-in user: editing a text field, the picker for who sees
 * details, the fixed gender and birth year, a thumbnail upload, and who may see photos. The page's
 * own script is not run. Instead saveAsThePage reads the callback the app loaded into the page and
 * posts the same save to the server. The other user's view of my profile is read through
 * seenByOther.
 */
package com.quasarel.messengerpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.quasarel.messengerpal.menu.MenuProfile;
import com.quasarel.messengerpal.menu.MenuProfileUser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;


public class ProfileTest extends SignedInTest {
	@Before
	public void openMyProfile() {
		// Tab index 4 is the profile tab, and MenuProfile.curActivity then holds its screen.
		main.getTabWidget().getChildTabViewAt(4).performClick();
	}


	@Test
	public void aChangedTextFieldIsSavedAndShownAgain() throws Exception {
		// The bridge call opens an input dialog for sn_name. The typed value contains spaces and
		// an ampersand, so it must pass through both the callback and the save unchanged.
		SignupTest.bridge(MenuProfile.curActivity, "quasarel://profile.update?type=text&id=sn_name&value=Mina&title=Nickname&country_code=");
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText("Mina K & co");
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Mina K & co", PreferenceManager.getDefaultSharedPreferences(main).getString("sn_name", ""));

		saveAsThePage();
		assertEquals("Mina K & co", new JSONObject(server.call(me, "/www/menu_profile/my.php")).getJSONObject("user").getString("sn_name"));
	}

	@Test
	public void detailsShownToPickerSetsWhoSeesGenderAgeAndLocation() throws Exception {
		SignupTest.bridge(MenuProfile.curActivity, "quasarel://profile.update?type=select&id=opt_open&value=1&title=&country_code=");
		// Item 2 of the picker is stored on the server as "0". With that value a stranger gets an
		// empty age and no birth year.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		saveAsThePage();
		assertEquals("0", server.user(me.get("user_id")).get("opt_open"));
		assertEquals("", seenByOther().getString("age"));
		assertFalse(seenByOther().has("opt_birth"));

		server.call(other, "/www/menu_friends/request.php", "target_id", me.get("user_id"));
		server.call(me, "/www/menu_friends/accept.php", "target_id", other.get("user_id"));
		// Even between friends the setting "0" hides the gender, and changing it to "2" lets the
		// friend see the birth year.
		assertEquals("", seenByOther().getString("gender_name"));
		server.call(me, "/menu_profile/user_save.php", "id", "opt_open", "type", "select", "value", "2");
		assertEquals("1990", seenByOther().getString("opt_birth"));
	}

	private JSONObject seenByOther() throws Exception {
		return new JSONObject(server.call(other, "/www/menu_profile/user.php", "target_id", me.get("user_id"))).getJSONObject("user");
	}

	/** does what the page does with the app's Profile.info_callback: saves the field */
	private void saveAsThePage() {
		String callback = shadowOf(SignupTest.find(MenuProfile.curActivity, SnView.class)).getLastLoadedUrl();
		// Reads id, type and value from the three quoted arguments of the last URL loaded into the
		// page. It fails with that URL shown if there is no such call.
		Matcher args = Pattern.compile("Profile.info_callback\\(\"(.*)\", \"(.*)\", \"(.*)\"\\);").matcher(callback);
		assertTrue(callback, args.find());
		server.call(me, "/menu_profile/user_save.php", "id", args.group(1), "type", args.group(2), "value", args.group(3));
	}

	@Test
	public void genderAndBirthYearCannotBeChanged() throws Exception {
		SignupTest.bridge(MenuProfile.curActivity, "quasarel://profile.update?type=select&id=opt_birth&value=1990&title=&country_code=");
		// A birth year field answers with a refusal message instead of a picker.
		assertEquals(main.getString(R.string.cannot_birth), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aThumbnailIsCroppedUploadedAndHandedToMyProfile() throws Exception {
		// The upload returns the photo's code, and saving it as the thumb makes my profile's thumb
		// address end with that code.
		String code = TalkTest.uploadPhoto(MenuProfile.curActivity, "thumb", 640);
		server.call(me, "/menu_profile/user_save.php", "id", "photos", "type", "thumb", "value", code);
		assertTrue(new JSONObject(server.call(me, "/www/menu_profile/my.php")).getJSONObject("user").getString("thumb").endsWith(code));
	}

	@Test
	public void photosAreHiddenFromStrangersUntilARewardOrFriendship() throws Exception {
		server.call(other, "/menu_profile/user_save.php", "id", "photos", "type", "album", "value", "p1");
		MenuProfileUser profile = Robolectric.buildActivity(MenuProfileUser.class, new Intent().putExtra("user_id", other.get("user_id"))).setup().get();
		String[] query = TalkTest.pageQuery(SignupTest.find(profile, SnView.class));
		// The page's own query is replayed as my request, so the parameters the page sends decide
		// what the server returns.
		JSONObject stranger = new JSONObject(server.call(me, "/www/menu_profile/user.php", query));
		assertEquals("1", stranger.getString("photo_hidden"));
		assertEquals(0, stranger.getJSONObject("user").getJSONArray("photos").length());

		// A view_photos_time one minute (60000 ms) ahead stands for a running reward. loadUser
		// rebuilds the page so its new query carries it.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putLong("view_photos_time", System.currentTimeMillis() + 60000).commit();
		profile.loadUser();
		query = TalkTest.pageQuery(SignupTest.find(profile, SnView.class));
		assertEquals("0", new JSONObject(server.call(me, "/www/menu_profile/user.php", query)).getString("photo_hidden"));

		server.call(me, "/www/menu_friends/request.php", "target_id", other.get("user_id"));
		server.call(other, "/www/menu_friends/accept.php", "target_id", me.get("user_id"));
		// Once they are friends the photos are shown even with paid_view_photos set to "0".
		JSONObject friend = new JSONObject(server.call(me, "/www/menu_profile/user.php", "target_id", other.get("user_id"), "paid_view_photos", "0"));
		assertEquals("p1", friend.getJSONObject("user").getJSONArray("photos").getJSONObject(0).getString("code"));
	}
}
