package com.quasarel.messengerpal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.quasarel.messengerpal.menu.MenuChattingRoom;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.Api;

@RunWith(AppTestRunner.class)
public class MessagesTest {
	@After
	public void closeConnection() {
		if (MainTabActivity.curActivity != null) MainTabActivity.curActivity.closeConnection();
	}

	@Test
	public void aMessageSentInTheRoomReachesTheOtherUserAndTheirReplyReachesTheOpenRoom() throws Exception {
		Api server = Wait.server();
		Map<String, String> me = server.signUp("Mina", "2", "1990");
		Map<String, String> other = server.signUp("Jun", "1", "1988");
		String room_id = new JSONObject(server.call(me, "/www/menu_chatting/room.php", "target_id", other.get("user_id"))).getString("room_id");

		try (Socket otherDevice = new Socket("127.0.0.1", 9715)) {
			otherDevice.setSoTimeout(10000);
			OutputStream out = otherDevice.getOutputStream();
			out.write(frame("RQS", "user_id=" + other.get("user_id") + "&agent_type=11&token=" + other.get("token")));
			Wait.until(() -> server.connected(other.get("user_id")));

			Wait.signIn(me);
			Robolectric.setupActivity(MainTabActivity.class);
			Wait.until(() -> server.connected(me.get("user_id")));
			MenuChattingRoom room = Robolectric.buildActivity(MenuChattingRoom.class, new Intent().putExtra("room_id", room_id)).setup().get();
			List<View> views = views(room.getWindow().getDecorView());
			for (View view : views) if (view instanceof EditText) ((EditText) view).setText("hello Jun");
			for (View view : views) if (view instanceof Button) view.performClick();

			assertEquals("\u0001MSC\u0001room_id=" + room_id, readFrame(otherDevice.getInputStream()));

			server.call(other, "/www/menu_chatting/send.php", "room_id", room_id, "msg", "hi Mina");
			SnView page = null;
			for (View view : views) if (view instanceof SnView) page = (SnView) view;
			SnView roomPage = page;
			Wait.until(() -> "javascript:ChattingRoom.new_msg();".equals(shadowOf(roomPage).getLastLoadedUrl()));
		}
	}

	@Test
	public void messagesThatArriveTogetherOrInPiecesAreEachHandled() throws Exception {
		Api server = Wait.server();
		Wait.signIn(server.signUp("Mina", "2", "1990"));
		Robolectric.setupActivity(MainTabActivity.class);
		MenuChattingRoom room = Robolectric.buildActivity(MenuChattingRoom.class, new Intent().putExtra("room_id", "7")).setup().get();
		SnView page = SignupTest.find(room, SnView.class);
		try (ServerSocket messageServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			PreferenceManager.getDefaultSharedPreferences(room).edit().putString("msg_server", messageServer.getInetAddress().getHostAddress())
					.putString("msg_port", String.valueOf(messageServer.getLocalPort())).commit();
			new SnConnection(room).execute();
			try (Socket app = messageServer.accept()) {
				byte[] read = frame("MRC", "room_id=7"), sent = frame("MSC", "room_id=7");
				ByteArrayOutputStream together = new ByteArrayOutputStream();
				together.write(read);
				together.write(sent);
				together.write(read, 0, 4);
				app.getOutputStream().write(together.toByteArray());
				Wait.until(() -> "javascript:ChattingRoom.new_msg();".equals(shadowOf(page).getLastLoadedUrl()));
				app.getOutputStream().write(read, 4, read.length - 4);
				Wait.until(() -> "javascript:ChattingRoom.read_msg();".equals(shadowOf(page).getLastLoadedUrl()));
			}
		}
	}

	static byte[] frame(String command, String body) {
		byte[] data = ("\u0001" + command + "\u0001" + body).getBytes(StandardCharsets.UTF_8);
		byte[] frame = new byte[data.length + 2];
		System.arraycopy(data, 0, frame, 1, data.length);
		frame[frame.length - 1] = (byte) 0xFF;
		return frame;
	}

	static String readFrame(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int b = in.read(); b != 0xFF && b != -1; b = in.read()) if (b != 0) sb.append((char) b);
		return sb.toString();
	}

	static List<View> views(View root) {
		List<View> out = new ArrayList<View>();
		out.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
		}
		return out;
	}
}
