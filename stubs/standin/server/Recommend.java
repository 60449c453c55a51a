// Part of the stand-in for the app's backend web service, which cannot be had (see StubServer.java).
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.Store.Serial;
import standin.server.Store.User;
import standin.server.StubServer.Request;
import standin.server.StubServer.Response;

/**
 * The recommendation drawer's calls (KiwiRecommendDayUnit, KiwiRecommendManager): other users'
 * public events in the asked time range, and likes of them. An event that a user the asker knows
 * (a guest of one of the asker's events) goes to or organizes is recommended as "friends
 * attended" with those friends; any other as a plain suggestion.
 */
final class Recommend {
	private Recommend() {
	}

	/** Answers the recommendation paths; null for any other path. */
	static Response handle(Store store, Request r, User me) throws Exception {
		switch (r.path) {
		case "client/get_recommends": return Response.json(recommends(store, r, me));
		case "client/json_like_event": return Response.json(like(store, r, me, true));
		case "client/json_cancel_like_event": return Response.json(like(store, r, me, false));
		default: return null;
		}
	}

	/** Q begin, end (s), page (from 1), count; the items of that page, and args {page, num = all items}. */
	private static JSONObject recommends(Store store, Request r, User me) throws Exception {
		long begin = parseLong(r.p("begin"), 0), end = parseLong(r.p("end"), Long.MAX_VALUE);
		int page = Math.max(1, (int) parseLong(r.p("page"), 1)), count = Math.max(1, (int) parseLong(r.p("count"), 10));
		Set<Long> known = new HashSet<>();
		for (Serial s : me.serials.values())
			for (User u : guests(store, s.master()))
				known.add(u.id);
		known.remove(me.id);

		List<JSONObject> items = new ArrayList<>();
		for (JSONObject row : publicEvents(store).values()) {
			long first = row.optLong("first_date", row.optLong("start", 0));
			long last = row.optLong("last_date", 0);
			if (last <= 0)
				last = row.has("rrule") && !row.optString("rrule", "").isEmpty() ? Long.MAX_VALUE : row.optLong("end", first);
			String uid = row.optString("uid");
			if (me.serials.containsKey(uid) || first > end || last < begin)
				continue;
			JSONArray friends = new JSONArray();
			for (User u : guests(store, row))
				if (known.contains(u.id))
					friends.put(new JSONArray().put(u.id).put(u.name()).put(u.headpic));
			Set<Long> fans = store.likes.getOrDefault(uid, new HashSet<>());
			items.add(new JSONObject(row.toString()).put("event_id", uid).put("islike", fans.contains(me.id) ? 1 : 0)
					.put("like_count", fans.size()).put("rtype", friends.length() > 0 ? 6 : 0)
					.put("acount", friends.length()).put("w", friends.length())
					.put("rreason", new JSONObject().put("friends", friends)));
		}
		items.sort(Comparator.comparingLong(o -> o.optLong("start", 0)));
		JSONArray events = new JSONArray();
		for (int i = (page - 1) * count; i < items.size() && i < page * count; i++)
			events.put(items.get(i));
		return Api.ok().put("events", events).put("args", new JSONObject().put("page", page).put("num", items.size()));
	}

	/** The master rows of all public events, one per uid (a guest's copy has the same content). */
	private static Map<String, JSONObject> publicEvents(Store store) {
		Map<String, JSONObject> rows = new LinkedHashMap<>();
		for (User u : store.users.values())
			for (Serial s : u.serials.values()) {
				JSONObject m = s.master();
				if (m != null && m.optInt("type") == 2 && !m.optBoolean("deleted"))
					rows.putIfAbsent(s.uid, m);
			}
		return rows;
	}

	/** The registered users who organize the event or answered yes to it. */
	private static List<User> guests(Store store, JSONObject row) {
		List<User> list = new ArrayList<>();
		JSONArray a = row == null ? null : row.optJSONArray("attendees");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject att = a.optJSONObject(i);
			if (att == null || !(att.optBoolean("is_creator") || att.optInt("status") == 3))
				continue;
			User u = store.userByEmail(att.optString("addr", ""));
			if (u == null)
				u = store.users.get(att.optLong("puid", 0));
			if (u != null && !list.contains(u))
				list.add(u);
		}
		return list;
	}

	/** Q event_id (uid, or uid_recurid), is_fb_event; only public events can be liked. */
	private static JSONObject like(Store store, Request r, User me, boolean like) throws Exception {
		if (r.p("is_fb_event").equals("1"))
			return Api.err(-1, "Facebook events are not available");
		String uid = r.p("event_id");
		if (uid.contains("_"))
			uid = uid.substring(0, uid.indexOf('_'));
		if (!publicEvents(store).containsKey(uid))
			return Api.err(-1, "Event not found");
		Set<Long> fans = store.likes.computeIfAbsent(uid, k -> new HashSet<>());
		if (like)
			fans.add(me.id);
		else
			fans.remove(me.id);
		return Api.ok().put("like_count", fans.size());
	}

	private static long parseLong(String s, long fallback) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
