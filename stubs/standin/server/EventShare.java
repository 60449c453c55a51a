// Part of the stand-in for the app's backend web service, which cannot be had (see StubServer.java).
package standin.server;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.Store.Feed;
import standin.server.Store.Serial;
import standin.server.Store.User;
import standin.server.StubServer.Request;
import standin.server.StubServer.Response;

/**
 * An event seen by a user who has no copy of it (KiwiEventManager.fetchEventSerialFromServerWithUID:
 * a recommended public event, or one shared with them), and sharing an event with friends
 * (KiwiEventManager.shareExternEvent): the recipients who are users get a "shared" news-feed item
 * and may then see the event; those already on the event are not told again.
 */
final class EventShare {
	private EventShare() {
	}

	/** Answers the event detail and share paths; null for any other path. */
	static Response handle(Store store, Request r, User me) throws Exception {
		if (r.path.equals("client/event_detail"))
			return Response.json(detail(store, r, me));
		if (r.path.startsWith("client/share/"))
			return Response.json(share(store, r, me, r.path.substring("client/share/".length())));
		return null;
	}

	/** An event id is the uid, or uid_recurid for one occurrence. */
	private static String uid(String eventId) {
		int i = eventId.indexOf('_');
		return i < 0 ? eventId : eventId.substring(0, i);
	}

	/** The user's own copy, else a copy that is public (type 2) or was shared with the user; null if none. */
	private static Serial visible(Store store, String uid, User me) {
		Serial own = me.serials.get(uid);
		if (own != null)
			return own;
		Set<Long> to = store.shared.get(uid);
		for (User u : store.users.values()) {
			Serial s = u.serials.get(uid);
			if (s != null && (s.master().optInt("type") == 2 || to != null && to.contains(me.id)))
				return s;
		}
		return null;
	}

	/** Q event_id, rtype; info = the serial {uid, etag, stag, last_modified, events}, with is_myself for the asker. */
	private static JSONObject detail(Store store, Request r, User me) throws Exception {
		Serial s = visible(store, uid(r.p("event_id")), me);
		if (s == null)
			return Api.err(-1, "Event not found");
		boolean own = me.serials.get(s.uid) == s;
		JSONArray rows = new JSONArray();
		for (int i = 0; i < s.events.length(); i++) {
			JSONObject row = new JSONObject(s.events.getJSONObject(i).toString());
			if (!own)
				row.remove("reminders");
			JSONArray a = row.optJSONArray("attendees");
			for (int j = 0; a != null && j < a.length(); j++) {
				JSONObject att = a.getJSONObject(j);
				att.put("is_myself", me.email(att.optString("addr", "")) != null || att.optLong("puid", 0) == me.id);
			}
			rows.put(row.put("has_alarm", own && row.optBoolean("has_alarm")));
		}
		JSONObject info = new JSONObject().put("uid", s.uid).put("etag", s.etag).put("stag", s.stag)
				.put("last_modified", s.modified).put("events", rows);
		return Api.ok().put("info", info);
	}

	/** Whether the user is among the event's attendees (the app sends them along with the new recipients). */
	private static boolean onEvent(Serial s, User u) {
		JSONArray a = s.master().optJSONArray("attendees");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject att = a.optJSONObject(i);
			if (att != null && (u.email(att.optString("addr", "")) != null || att.optLong("puid", 0) == u.id))
				return true;
		}
		return false;
	}

	/** Path client/share/EVENT_ID, Q invitees = JSON array of contacts {addr, puid, name, message ...}. */
	private static JSONObject share(Store store, Request r, User me, String eventId) throws Exception {
		Serial s = visible(store, uid(eventId), me);
		JSONArray invitees = Api.parseArray(r.p("invitees"));
		if (s == null)
			return Api.err(-1, "Event not found");
		if (invitees == null || invitees.length() == 0)
			return Api.err(-1, "Nobody to share with");
		Set<Long> to = store.shared.computeIfAbsent(s.uid, k -> new HashSet<>());
		for (int i = 0; i < invitees.length(); i++) {
			JSONObject c = invitees.optJSONObject(i);
			User v = c == null ? null : store.userByEmail(c.optString("addr", ""));
			if (v == null && c != null)
				v = store.users.get(c.optLong("puid", 0));
			if (v == null || v == me || onEvent(s, v))
				continue;
			to.add(v.id);
			Feed f = new Feed();
			f.id = store.feedId();
			f.activity = 2;
			f.value = new JSONObject().put("uid", String.valueOf(me.id)).put("uname", me.name()).put("uids", new JSONArray())
					.put("unames", new JSONArray()).put("eid", eventId).put("etitle", s.master().optString("title", "")).put("total", 1);
			v.feeds.add(0, f);
		}
		return Api.ok();
	}
}
