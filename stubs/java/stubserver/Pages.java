/*
 * Replacement for the app's servers (see StubServer): the endpoints the local pages call for
 * talks, friends, people, chat rooms and profiles.
 */
package stubserver;

import static stubserver.Api.json;
import static stubserver.Api.map;
import static stubserver.Api.num;
import static stubserver.Api.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.Api.Msg;
import stubserver.Api.Reply;
import stubserver.Api.Room;
import stubserver.Api.Talk;
import stubserver.Api.User;

class Pages {
	private static final int PAGE = 20;
	private final Api api;

	Pages(Api api) {
		this.api = api;
	}

	/** path is below /www/menu_, e.g. "talk/list.php"; called with the Api lock held */
	Reply handle(User me, String path, Map<String, String> p) {
		switch (path) {
		case "talk/list.php":
			return talkList(me, p);
		case "talk/detail.php":
		case "talk/reply_group.php": {
			Talk talk = api.talks.get(num(p.get("talk_id")));
			if (talk == null || !canView(me, talk)) return json(map("result_msg", "This talk has been deleted."));
			int group = num(p.get("reply_group"));
			List<Object> replies = new ArrayList<Object>();
			for (Msg reply : talk.replies) {
				if (path.endsWith("detail.php") || talk.groups.get(reply.id) == group) {
					replies.add(with(summary(api.users.get(reply.from)), "reply_id", "" + reply.id, "text", reply.text, "reply_group",
							"" + talk.groups.get(reply.id), "time", "" + reply.time));
				}
				reply.readBy.add(me.id);
			}
			return json(map("talk", talk(me, talk), "replies", replies));
		}
		case "talk/reply.php": {
			Talk talk = api.talks.get(num(p.get("talk_id")));
			if (talk == null || !canView(me, talk)) return json(map("result_msg", "This talk has been deleted."));
			if ("0".equals(talk.allow_reply) && talk.user != me.id) return json(map("result_msg", "Replies are closed."));
			if (p.getOrDefault("text", "").trim().isEmpty()) return json(map("result_msg", "Please write a reply."));
			Msg reply = new Msg(api.nextId++, me.id, p.get("text").trim());
			int group = talk.groups.containsValue(num(p.get("reply_group"))) ? num(p.get("reply_group")) : reply.id;
			talk.replies.add(reply);
			talk.groups.put(reply.id, group);
			List<Integer> told = new ArrayList<Integer>();
			told.add(me.id);
			for (Msg other : talk.replies) {
				int to = talk.groups.get(other.id) == group ? other.from : talk.user;
				if (!told.contains(to)) api.messages.push(to, "REP", "user_id=" + me.id + "&talk_id=" + talk.id + "&reply_group=" + group);
				told.add(to);
			}
			if (!told.contains(talk.user)) api.messages.push(talk.user, "REP", "user_id=" + me.id + "&talk_id=" + talk.id + "&reply_group=" + group);
			return json(map("result", "1", "reply_id", "" + reply.id, "reply_group", "" + group));
		}
		case "talk/like.php": {
			Talk talk = api.talks.get(num(p.get("talk_id")));
			if (talk == null) return json(map("result_msg", "This talk has been deleted."));
			if (!talk.likes.remove(me.id)) talk.likes.add(me.id);
			return json(map("liked", talk.likes.contains(me.id) ? "1" : "0", "like_count", "" + talk.likes.size()));
		}
		case "talk/likes.php": {
			Talk talk = api.talks.get(num(p.get("talk_id")));
			List<Object> users = new ArrayList<Object>();
			for (int id : talk == null ? List.<Integer>of() : talk.likes) if (api.users.containsKey(id)) users.add(summary(api.users.get(id)));
			return json(map("users", users));
		}
		case "talk/write.php": {
			Talk talk = api.talks.get(num(p.get("talk_id")));
			if (talk != null && talk.user != me.id) return json(map("result_msg", "Only the writer can edit this talk."));
			if (p.getOrDefault("text", "").trim().isEmpty()) return json(map("result_msg", "Please write something."));
			if (talk == null) {
				talk = new Talk(api.nextId++, me.id);
				api.talks.put(talk.id, talk);
			}
			talk.text = p.get("text").trim();
			talk.photo = p.getOrDefault("photo", "");
			talk.allow_view = p.getOrDefault("allow_view", "1");
			talk.allow_reply = p.getOrDefault("allow_reply", "1");
			return json(map("result", "1", "talk_id", "" + talk.id));
		}
		case "talk/delete.php": {
			Talk talk = api.talks.get(num(p.get("talk_id")));
			if (talk == null || talk.user != me.id) return text("0");
			api.talks.remove(talk.id);
			return text("1");
		}
		case "friends/list.php":
		case "friends/list_new.php": {
			List<Object> users = new ArrayList<Object>();
			for (int id : "requests".equals(p.get("menu_type")) ? me.requestsFrom : me.friends) {
				if (api.users.containsKey(id)) users.add(summary(api.users.get(id)));
			}
			return json(map("users", users, "noti_friends", "" + me.requestsFrom.size()));
		}
		case "friends/request.php": {
			User target = api.users.get(num(p.get("target_id")));
			if (target == null || target == me) return json(map("result_msg", "This user has left."));
			if ("0".equals(target.get("allow_friends", "1"))) return json(map("result_msg", "This user does not take friend requests."));
			if (me.requestsFrom.remove(target.id)) return befriend(me, target);
			if (!me.friends.contains(target.id) && target.requestsFrom.add(me.id)) api.messages.push(target.id, "FRQ", "user_id=" + me.id);
			return json(map("result", "1"));
		}
		case "friends/accept.php": {
			User from = api.users.get(num(p.get("target_id")));
			if (from == null || !me.requestsFrom.remove(from.id)) return json(map("result_msg", "This request has been withdrawn."));
			return befriend(me, from);
		}
		case "friends/refuse.php":
			me.requestsFrom.remove(num(p.get("target_id")));
			return json(map("result", "1"));
		case "friends/delete.php": {
			User friend = api.users.get(num(p.get("target_id")));
			me.friends.remove(num(p.get("target_id")));
			if (friend != null) friend.friends.remove(me.id);
			return json(map("result", "1"));
		}
		case "people/list.php": {
			List<User> found = new ArrayList<User>();
			for (User user : api.users.values()) if (user != me && matches(user, p)) found.add(user);
			Collections.reverse(found);
			Map<String, Object> page = paged(found, num(p.get("max_id")));
			List<Object> users = new ArrayList<Object>();
			for (Object user : (List<?>) page.get("items")) users.add(summary((User) user));
			return json(map("users", users, "max_id", page.get("max_id")));
		}
		case "chatting/list.php": {
			List<Room> mine = new ArrayList<Room>();
			for (Room room : api.rooms.values()) if (room.members.contains(me.id) && !room.msgs.isEmpty()) mine.add(room);
			mine.sort((a, b) -> Long.compare(b.msgs.get(b.msgs.size() - 1).time, a.msgs.get(a.msgs.size() - 1).time));
			List<Object> rooms = new ArrayList<Object>();
			for (Room room : mine) {
				int unread = 0;
				for (Msg msg : room.msgs) if (msg.from != me.id && !msg.readBy.contains(me.id)) unread++;
				Msg last = room.msgs.get(room.msgs.size() - 1);
				rooms.add(map("room_id", "" + room.id, "user", summary(other(me, room)), "last_msg", last.text, "time", "" + last.time, "unread", "" + unread));
			}
			return json(map("rooms", rooms));
		}
		case "chatting/room.php": {
			Room room = api.rooms.get(num(p.get("room_id")));
			User target = api.users.get(num(p.get("target_id")));
			if (room == null && target != null && target != me) {
				for (Room r : api.rooms.values()) if (r.members.size() == 2 && r.members.contains(me.id) && r.members.contains(target.id)) room = r;
				if (room == null) {
					room = new Room(api.nextId++);
					room.members.add(me.id);
					room.members.add(target.id);
					api.rooms.put(room.id, room);
				}
			}
			if (room == null || !room.members.contains(me.id)) return json(map("result_msg", "This chat has ended."));
			boolean read = false;
			List<Object> msgs = new ArrayList<Object>();
			for (Msg msg : room.msgs) {
				if (msg.from != me.id) read |= msg.readBy.add(me.id);
				msgs.add(map("msg_id", "" + msg.id, "user_id", "" + msg.from, "text", msg.text, "time", "" + msg.time, "read", msg.readBy.isEmpty() ? "0" : "1"));
			}
			if (read) for (int member : room.members) if (member != me.id) api.messages.push(member, "MRC", "room_id=" + room.id);
			return json(map("room_id", "" + room.id, "user", summary(other(me, room)), "msgs", msgs));
		}
		case "chatting/leave.php": {
			Room room = api.rooms.get(num(p.get("room_id")));
			if (room != null && room.members.remove(me.id) && room.members.isEmpty()) api.rooms.remove(room.id);
			return json(map("result", "1"));
		}
		case "profile/age_auth.php":
			me.put("age_auth", p.getOrDefault("code", ""));
			return json(map("result", "1"));
		case "profile/my.php":
			return json(map("user", profile(me, me, true)));
		case "profile/user.php": {
			User user = api.users.get(num(p.get("target_id")));
			if (user == null) return json(map("result_msg", "This user has left."));
			boolean photos = user == me || me.friends.contains(user.id) || "1".equals(p.get("paid_view_photos"))
					|| "1".equals(me.get("paid_view_photos", "0"));
			return json(map("user", profile(me, user, photos), "photo_hidden", photos || user.photos.isEmpty() ? "0" : "1", "is_friend",
					me.friends.contains(user.id) ? "1" : "0", "requested", user.requestsFrom.contains(me.id) ? "1" : "0"));
		}
		}
		return new Reply(404, "text/plain", "not found: " + path);
	}

	private Reply talkList(User me, Map<String, String> p) {
		String menu_type = p.getOrDefault("menu_type", "all");
		List<Object> found = new ArrayList<Object>();
		List<Talk> all = new ArrayList<Talk>(api.talks.values());
		Collections.reverse(all);
		for (Talk talk : all) {
			if (!canView(me, talk)) continue;
			if ("my".equals(menu_type) ? talk.user != me.id
					: "reply".equals(menu_type) ? !replied(me, talk) : talk.user != me.id && !matches(api.users.get(talk.user), p)) continue;
			found.add(talk);
		}
		Map<String, Object> page = paged(found, num(p.get("max_id")));
		List<Object> talks = new ArrayList<Object>();
		for (Object talk : (List<?>) page.get("items")) talks.add(talk(me, (Talk) talk));
		Map<String, Object> counts = api.counts(me);
		return json(map("talks", talks, "max_id", page.get("max_id"), "noti_my", counts.get("noti_my"), "noti_reply", counts.get("noti_reply")));
	}

	/** one page of items after max_id, newest first, with the next page's max_id or "0" */
	private Map<String, Object> paged(List<?> items, int max_id) {
		List<Object> page = new ArrayList<Object>();
		int i = 0;
		while (i < items.size() && max_id != 0 && id(items.get(i)) >= max_id) i++;
		for (; i < items.size() && page.size() < PAGE; i++) page.add(items.get(i));
		String next = i < items.size() ? "" + id(page.get(page.size() - 1)) : "0";
		return map("items", page, "max_id", next);
	}

	private static int id(Object item) {
		return item instanceof Talk ? ((Talk) item).id : ((User) item).id;
	}

	private Reply befriend(User me, User other) {
		me.friends.add(other.id);
		other.friends.add(me.id);
		other.requestsFrom.remove(me.id);
		return json(map("result", "1", "is_friend", "1"));
	}

	private boolean canView(User me, Talk talk) {
		return talk.user == me.id || "1".equals(talk.allow_view) || "2".equals(talk.allow_view) && me.friends.contains(talk.user);
	}

	private static boolean replied(User me, Talk talk) {
		for (Msg reply : talk.replies) if (reply.from == me.id) return true;
		return false;
	}

	/**
	 * The search filters, "0" being any: gender, country, region, and ages from the start of the
	 * min bucket to the end of the max bucket. Buckets: x1 early (x0-x3), x5 mid (x4-x6), x9 late
	 * (x7-x9), 40 the 40s, 50 and 70 that age and over.
	 */
	private static boolean matches(User user, Map<String, String> p) {
		if (user == null) return false;
		String gender = p.getOrDefault("opt_gender", "0"), location = p.getOrDefault("opt_location", "0"), city = p.getOrDefault("opt_city", "0");
		int age = num(Api.birthAge(user)), min = num(p.get("opt_age_min")), max = num(p.get("opt_age_max"));
		int[] from = { 0, 0, 0, 0, 0, 4, 0, 0, 0, 7 }, to = { 9, 3, 0, 0, 0, 6, 0, 0, 0, 9 };
		return ("0".equals(gender) || gender.equals(user.get("opt_gender"))) && ("0".equals(location) || location.equals(user.get("opt_location")))
				&& ("0".equals(city) || city.equals(user.get("opt_city"))) && (min == 0 || age >= min - min % 10 + from[min % 10])
				&& (max == 0 || max >= 50 && max % 10 == 0 || age <= max - max % 10 + to[max % 10]);
	}

	private Map<String, Object> talk(User me, Talk talk) {
		return with(summary(api.users.get(talk.user)), "talk_id", "" + talk.id, "text", talk.text, "photo", talk.photo, "time", "" + talk.time,
				"like_count", "" + talk.likes.size(), "liked", talk.likes.contains(me.id) ? "1" : "0", "reply_count", "" + talk.replies.size(),
				"is_mine", talk.user == me.id ? "1" : "0", "allow_view", talk.allow_view, "allow_reply", talk.allow_reply);
	}

	private User other(User me, Room room) {
		for (int id : room.members) if (id != me.id) return api.users.get(id);
		return null;
	}

	/** what lists show of a user */
	Map<String, Object> summary(User user) {
		if (user == null) return map("user_id", "0", "sn_name", "(left)", "thumb", "");
		String[] country = Api.country(user.get("opt_location", "0"));
		String city = "";
		for (int i = 3; country != null && i < country.length; i += 2) if (country[i].equals(user.get("opt_city"))) city = country[i + 1];
		return map("user_id", "" + user.id, "sn_name", user.get("sn_name", ""), "thumb", user.containsKey("thumb") ? image(user.get("thumb")) : "",
				"gender", user.get("opt_gender", "0"), "gender_name", Api.genderName(user.get("opt_gender")), "age", Api.birthAge(user), "country",
				country == null ? "" : country[2], "city", city);
	}

	/**
	 * a profile: the summary, its fields, gender, age, country and region where opt_open ("1" everyone, "2" friends, "0" the owner)
	 * lets the viewer see them, messenger ids where msg_open does, and photos when shown
	 */
	private Map<String, Object> profile(User viewer, User user, boolean photos) {
		Map<String, Object> out = summary(user);
		String open = user.get("opt_open", "1");
		boolean details = viewer == user || "1".equals(open) || "2".equals(open) && viewer.friends.contains(user.id);
		if (!details) for (String key : new String[] { "gender", "gender_name", "age", "country", "city" }) out.put(key, "");
		boolean ids = viewer == user || "1".equals(user.get("msg_open", "1")) || viewer.friends.contains(user.id);
		for (String key : new String[] { "description", "opt_birth", "opt_location", "opt_city", "msg_open", "opt_open", "msg_kakao", "msg_line", "msg_fb",
				"msg_twit", "msg_msn", "msg_skype", "msg_tictoc", "msg_etc" }) {
			if ((ids || !key.startsWith("msg_") || "msg_open".equals(key)) && (details || !key.matches("opt_(birth|location|city)"))) out.put(key, user.get(key, ""));
		}
		List<Object> list = new ArrayList<Object>();
		for (String code : photos ? user.photos : List.<String>of()) list.add(map("code", code, "url", image(code)));
		out.put("photos", list);
		out.put("thumb_code", user.get("thumb", ""));
		return out;
	}

	static String image(String code) {
		return "https://img2.chatservice.example/exe/sn_view.php?code=" + code;
	}

	private static Map<String, Object> with(Map<String, Object> base, Object... keysAndValues) {
		base.putAll(map(keysAndValues));
		return base;
	}
}
