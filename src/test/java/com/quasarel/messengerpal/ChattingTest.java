package com.quasarel.messengerpal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quasarel.messengerpal.menu.MenuChatting;
import com.quasarel.messengerpal.menu.MenuChattingRoom;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.Api;

@RunWith(AppTestRunner.class)
public class ChattingTest {
	private Api server;
	private Map<String, String> me, other;
	private MainTabActivity main;
	private String room_id;

	@Before
	public void signIn() throws Exception {
		server = Wait.server();
		me = server.signUp("Mina", "2", "1990");
		other = server.signUp("Jun", "1", "1988");
		room_id = new JSONObject(server.call(other, "/www/menu_chatting/room.php", "target_id", me.get("user_id"))).getString("room_id");
		Wait.signIn(me);
		main = Robolectric.setupActivity(MainTabActivity.class);
		Wait.until(() -> server.connected(me.get("user_id")));
	}

	@After
	public void closeConnection() {
		if (MainTabActivity.curActivity != null) MainTabActivity.curActivity.closeConnection();
	}

	@Test
	public void aRoomOfTheListOpensWithItsMessages() throws Exception {
		server.call(other, "/www/menu_chatting/send.php", "room_id", room_id, "msg", "Hi there");
		main.getTabWidget().getChildTabViewAt(3).performClick();
		JSONObject list = new JSONObject(server.call(me, "/www/menu_chatting/list.php"));
		assertEquals("1", list.getJSONArray("rooms").getJSONObject(0).getString("unread"));

		SignupTest.bridge(MenuChatting.curActivity, "quasarel://chatting.room?room_id=" + room_id);
		Intent room = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(MenuChattingRoom.class.getName(), room.getComponent().getClassName());
		MenuChattingRoom screen = Robolectric.buildActivity(MenuChattingRoom.class, room).setup().get();
		SnView page = SignupTest.find(screen, SnView.class);
		assertEquals(Arrays.asList("room_id", room_id), Arrays.asList(TalkTest.pageQuery(page)).subList(0, 2));
	}

	@Test
	public void readingMyMessagePushesMrcToMyOpenRoom() throws Exception {
		server.call(me, "/www/menu_chatting/send.php", "room_id", room_id, "msg", "Are you there?");
		MenuChattingRoom screen = Robolectric.buildActivity(MenuChattingRoom.class, new Intent().putExtra("room_id", room_id)).setup().get();
		SnView page = SignupTest.find(screen, SnView.class);
		server.call(other, "/www/menu_chatting/room.php", "room_id", room_id);
		Wait.until(() -> "javascript:ChattingRoom.read_msg();".equals(shadowOf(page).getLastLoadedUrl()));
	}
}
