/*
 * Checks chatting between the two signed-in users that SignedInTest provides. A room opened by the
 * other user is listed with its unread count and opens on the room screen, and a read by the other
 * user is pushed to my open room. Each test acts for one user through direct server calls and
 * watches the app as the other user.
 */
package com.quasarel.messengerpal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quasarel.messengerpal.menu.MenuChatting;
import com.quasarel.messengerpal.menu.MenuChattingRoom;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;


public class ChattingTest extends SignedInTest {
	private String room_id;

	@Before
	public void makeARoom() throws Exception {
		// The other user opens a room aimed at me, and its id is kept for both tests.
		room_id = new JSONObject(server.call(other, "/www/menu_chatting/room.php", "target_id", me.get("user_id"))).getString("room_id");
	}


	@Test
	public void aRoomOfTheListOpensWithItsMessages() throws Exception {
		server.call(other, "/www/menu_chatting/send.php", "room_id", room_id, "msg", "Hi there");
		main.getTabWidget().getChildTabViewAt(3).performClick();
		JSONObject list = new JSONObject(server.call(me, "/www/menu_chatting/list.php"));
		assertEquals("1", list.getJSONArray("rooms").getJSONObject(0).getString("unread"));

		// A tab's child activity starts through its parent, so the room intent is read from main's
		// shadow rather than the child's.
		SignupTest.bridge(MenuChatting.curActivity, "quasarel://chatting.room?room_id=" + room_id);
		Intent room = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(MenuChattingRoom.class.getName(), room.getComponent().getClassName());
		MenuChattingRoom screen = Robolectric.buildActivity(MenuChattingRoom.class, room).setup().get();
		SnView page = SignupTest.find(screen, SnView.class);
		// Only the first name-value pair of the page's query is compared, so other parameters may
		// follow freely.
		assertEquals(Arrays.asList("room_id", room_id), Arrays.asList(TalkTest.pageQuery(page)).subList(0, 2));
	}

	@Test
	public void readingMyMessagePushesMrcToMyOpenRoom() throws Exception {
		server.call(me, "/www/menu_chatting/send.php", "room_id", room_id, "msg", "Are you there?");
		MenuChattingRoom screen = Robolectric.buildActivity(MenuChattingRoom.class, new Intent().putExtra("room_id", room_id)).setup().get();
		SnView page = SignupTest.find(screen, SnView.class);
		// The other user entering the room marks my message read. The server then pushes that to
		// my connection, and the open room answers by loading read_msg into its page.
		server.call(other, "/www/menu_chatting/room.php", "room_id", room_id);
		Wait.until(() -> "javascript:ChattingRoom.read_msg();".equals(shadowOf(page).getLastLoadedUrl()));
	}
}
