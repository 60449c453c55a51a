// Part of the stand-in for the app's backend web service, which cannot be had (see StubServer.java).
package standin.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.Store.Feed;
import standin.server.Store.Label;
import standin.server.Store.Serial;
import standin.server.Store.User;
import standin.server.StubServer.Request;
import standin.server.StubServer.Response;

/**
 * Calendars and event serials of KiwiSyncManager. Each write gives the serial new etag/stag and
 * bumps the ctag of the calendars it touches, so the client pulls exactly what changed. An
 * organizer's writes are copied to the invited registered users (with a news-feed item), an
 * attendee's changed answer is copied back to the organizer and the other guests.
 */
final class Sync {
	private final Store store;

	Sync(Store store) {
		this.store = store;
	}

	/** Answers the calendar and event paths; null for any other path. */
	Response handle(Request r, User me) throws Exception {
		String p = r.path, m = r.method;
		if (p.equals("client/calendars"))
			return Response.json(m.equals("PUT") ? createCalendar(r, me) : m.equals("POST") ? updateCalendar(r, me) : calendars(me));
		if (p.startsWith("client/calendars/") && m.equals("DELETE"))
			return Response.json(deleteCalendar(me, p.substring("client/calendars/".length())));
		if (p.equals("client/events_multiget"))
			return Response.json(multiget(r, me));
		if (p.equals("client/events") && (m.equals("PUT") || m.equals("POST")))
			return Response.json(write(r, me, m.equals("PUT")));
		if (p.startsWith("client/events/")) {
			String[] k = p.substring("client/events/".length()).split("/");
			if (k.length == 1 && m.equals("GET"))
				return Response.json(events(me, k[0]));
			if (k.length == 2 && m.equals("DELETE"))
				return Response.json(deleteEvent(me, k[1]));
		}
		return null;
	}

	// ---- calendars

	private JSONObject calendars(User me) throws Exception {
		JSONArray labels = new JSONArray();
		for (Label l : me.labels.values())
			labels.put(l.json());
		return Api.ok().put("labels", labels);
	}

	private JSONObject createCalendar(Request r, User me) throws Exception {
		if (r.p("name").isEmpty())
			return Api.err(-1, "A calendar needs a name").put("key", "");
		Label l = new Label(store.newKey(), r.p("name"), parseInt(r.p("color"), 1), false);
		l.etag = store.tag();
		l.ctag = store.tag();
		me.labels.put(l.key, l);
		return Api.ok().put("key", l.key);
	}

	private JSONObject updateCalendar(Request r, User me) throws Exception {
		Label l = me.labels.get(r.p("cal_id"));
		if (l == null)
			return Api.err(-1, "Calendar not found");
		if (!r.p("name").isEmpty())
			l.name = r.p("name");
		l.color = parseInt(r.p("color"), l.color);
		l.etag = store.tag();
		l.modified = Store.now();
		return Api.ok();
	}

	/** Deletes the calendar and its events; an unknown key counts as deleted already. */
	private JSONObject deleteCalendar(User me, String key) throws Exception {
		Label l = me.labels.get(key);
		if (l == null)
			return Api.ok();
		if (l.isDefault)
			return Api.err(-1, "The default calendar cannot be deleted");
		for (Serial s : new ArrayList<>(me.serials.values()))
			if (s.calKey.equals(key))
				remove(me, s);
		me.labels.remove(key);
		return Api.ok();
	}

	private static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	// ---- events

	/** The master row of each event in the calendar. */
	private JSONObject events(User me, String key) throws Exception {
		if (!me.labels.containsKey(key))
			return Api.err(-1, "Calendar not found");
		JSONArray list = new JSONArray();
		for (Serial s : me.serials.values())
			if (s.calKey.equals(key))
				list.put(view(s.master(), me));
		return Api.ok().put("events", list);
	}

	/** The whole serials of the asked uids that are in the calendar cal_id. */
	private JSONObject multiget(Request r, User me) throws Exception {
		JSONArray uids = Api.parseArray(r.p("uids"));
		if (uids == null || !me.labels.containsKey(r.p("cal_id")))
			return Api.err(-1, "Calendar not found");
		JSONArray list = new JSONArray();
		for (int i = 0; i < uids.length(); i++) {
			Serial s = me.serials.get(uids.optString(i));
			if (s != null && s.calKey.equals(r.p("cal_id"))) {
				JSONArray rows = new JSONArray();
				for (int j = 0; j < s.events.length(); j++)
					rows.put(view(s.events.getJSONObject(j), me));
				list.put(new JSONObject().put("uid", s.uid).put("etag", s.etag).put("stag", s.stag)
						.put("last_modified", s.modified).put("events", rows));
			}
		}
		return Api.ok().put("events", list);
	}

	/**
	 * PUT creates (res -2 when the uid exists), POST creates or replaces. The target calendar is
	 * the rows' label_key when it is one of the user's calendars (a move posts the old key as
	 * cal_id), else cal_id.
	 */
	private JSONObject write(Request r, User me, boolean create) throws Exception {
		String uid = r.p("uid");
		JSONObject posted = Api.parseObject(r.p("event"));
		JSONArray rows = posted == null ? null : posted.optJSONArray("events");
		if (uid.isEmpty() || rows == null || rows.length() == 0 || rows.optJSONObject(0) == null)
			return Api.err(-1, "The event is not valid");
		Serial old = me.serials.get(uid);
		if (create && old != null)
			return Api.err(-2, "The event exists already");
		String key = rows.getJSONObject(0).optString("label_key", "");
		if (!me.labels.containsKey(key))
			key = r.p("cal_id");
		if (!me.labels.containsKey(key))
			return Api.err(-1, "Calendar not found");

		Serial s = new Serial();
		s.events = rows;
		User organizer = organizer(s.master(), me);
		if (organizer == me)
			fillAttendees(rows);
		put(me, s, uid, key, posted.optLong("last_modified", 0), old);
		if (organizer == me)
			share(me, s, old);
		else if (organizer != null)
			answer(me, organizer, s);
		return Api.ok().put("event", new JSONObject().put("uid", uid).put("etag", s.etag).put("stag", s.stag)
				.put("last_modified", s.modified));
	}

	/** Deletes the user's event; an organizer's delete also removes the guests' copies. */
	private JSONObject deleteEvent(User me, String uid) throws Exception {
		Serial s = me.serials.get(uid);
		if (s != null)
			remove(me, s);
		return Api.ok();
	}

	private void remove(User u, Serial s) {
		u.serials.remove(s.uid);
		touch(u, s.calKey);
		if (organizer(s.master(), u) == u)
			for (User w : store.users.values()) {
				Serial c = w.serials.get(s.uid);
				if (w != u && c != null) {
					w.serials.remove(s.uid);
					touch(w, c.calKey);
				}
			}
	}

	/** Stores s as u's serial in calendar key, stamped for the client. */
	private void put(User u, Serial s, String uid, String key, long postedModified, Serial old) throws Exception {
		s.uid = uid;
		s.calKey = key;
		s.modified = Math.max(postedModified, Store.now());
		for (int i = 0; i < s.events.length(); i++)
			s.events.getJSONObject(i).put("uid", uid).put("label_key", key).put("sync_id", "").put("dirty", false)
					.put("deleted", false);
		stamp(u, s);
		u.serials.put(uid, s);
		if (old != null && !old.calKey.equals(key))
			touch(u, old.calKey);
	}

	/** New etag/stag on the serial and its rows, and a new ctag on its calendar. */
	private void stamp(User u, Serial s) throws Exception {
		s.etag = store.tag();
		s.stag = store.tag();
		for (int i = 0; i < s.events.length(); i++)
			s.events.getJSONObject(i).put("etag", s.etag).put("stag", s.stag);
		touch(u, s.calKey);
	}

	private void touch(User u, String key) {
		Label l = u.labels.get(key);
		if (l != null)
			l.ctag = store.tag();
	}

	// ---- guests

	/** The registered user an attendee entry names (by address, else by puid), or null. */
	private User userFor(JSONObject attendee) {
		User u = store.userByEmail(attendee.optString("addr", ""));
		return u != null ? u : store.users.get(attendee.optLong("puid", 0));
	}

	/** The attendee marked is_creator, as a user; the writer when nobody is; null for an outside organizer. */
	private User organizer(JSONObject master, User writer) {
		JSONArray a = master == null ? null : master.optJSONArray("attendees");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject att = a.optJSONObject(i);
			if (att != null && att.optBoolean("is_creator"))
				return userFor(att);
		}
		return writer;
	}

	/** The attendee's status (0 unknown, 1 no, 2 maybe, 3 yes) in the row, or -1 when not invited. */
	private static int status(JSONObject row, User u) {
		JSONArray a = row == null ? null : row.optJSONArray("attendees");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject att = a.optJSONObject(i);
			if (att != null && is(att, u))
				return att.optInt("status", 0);
		}
		return -1;
	}

	private static void setStatus(JSONArray rows, User u, int status) throws Exception {
		for (int i = 0; i < rows.length(); i++) {
			JSONArray a = rows.getJSONObject(i).optJSONArray("attendees");
			for (int j = 0; a != null && j < a.length(); j++)
				if (is(a.getJSONObject(j), u))
					a.getJSONObject(j).put("status", status);
		}
	}

	private static boolean is(JSONObject attendee, User u) {
		return u.email(attendee.optString("addr", "")) != null || attendee.optLong("puid", 0) == u.id;
	}

	/** A copy of the row with is_myself set for the viewer. */
	private static JSONObject view(JSONObject row, User viewer) throws Exception {
		JSONObject copy = new JSONObject(row.toString());
		JSONArray a = copy.optJSONArray("attendees");
		for (int i = 0; a != null && i < a.length(); i++)
			a.getJSONObject(i).put("is_myself", is(a.getJSONObject(i), viewer));
		return copy;
	}

	/** Fills puid, and avatar and name when missing, of attendees who are registered users. */
	private void fillAttendees(JSONArray rows) throws Exception {
		for (int i = 0; i < rows.length(); i++) {
			JSONArray a = rows.getJSONObject(i).optJSONArray("attendees");
			for (int j = 0; a != null && j < a.length(); j++) {
				JSONObject att = a.getJSONObject(j);
				User v = userFor(att);
				if (v == null)
					continue;
				att.put("puid", v.id);
				if (att.optString("avatar", "").isEmpty())
					att.put("avatar", v.headpic);
				if (att.optString("name", "").isEmpty())
					att.put("name", v.name());
			}
		}
	}

	/**
	 * Copies the organizer's serial to each invited registered user (their own reminders and
	 * answer kept), feeds them "invited" or "updated", and removes the copies of guests no longer
	 * invited.
	 */
	private void share(User organizer, Serial s, Serial old) throws Exception {
		Set<Long> invited = new HashSet<>();
		JSONArray a = s.master().optJSONArray("attendees");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject att = a.getJSONObject(i);
			User v = userFor(att);
			if (v == null || v == organizer || att.optBoolean("is_creator") || !invited.add(v.id))
				continue;
			Serial mine = v.serials.get(s.uid);
			Serial c = new Serial();
			c.events = new JSONArray(s.events.toString());
			for (int j = 0; j < c.events.length(); j++) {
				JSONObject row = c.events.getJSONObject(j);
				JSONObject own = mine == null ? null : row(mine, row.optLong("recurid", 0));
				if (own != null && own.has("reminders")) {
					row.put("reminders", own.get("reminders")).put("has_alarm", own.optBoolean("has_alarm"));
				} else {
					row.remove("reminders");
					row.put("has_alarm", false);
				}
			}
			int answer = mine == null ? -1 : status(mine.master(), v);
			if (answer >= 0)
				setStatus(c.events, v, answer);
			put(v, c, s.uid, mine != null ? mine.calKey : v.defaultLabel().key, s.modified, mine);
			feed(v, mine == null ? 1 : 4, organizer, s);
		}
		JSONArray before = old == null ? null : old.master().optJSONArray("attendees");
		for (int i = 0; before != null && i < before.length(); i++) {
			User v = userFor(before.getJSONObject(i));
			Serial c = v == null ? null : v.serials.get(s.uid);
			if (c != null && v != organizer && !invited.contains(v.id)) {
				v.serials.remove(s.uid);
				touch(v, c.calKey);
			}
		}
	}

	/** A guest's changed answer goes into every other copy; the organizer is fed yes/maybe/no. */
	private void answer(User guest, User organizer, Serial s) throws Exception {
		int answer = status(s.master(), guest);
		Serial os = organizer.serials.get(s.uid);
		int before = os == null ? -1 : status(os.master(), guest);
		if (answer < 0 || before < 0 || answer == before)
			return;
		for (User w : store.users.values()) {
			Serial c = w.serials.get(s.uid);
			if (w == guest || c == null)
				continue;
			setStatus(c.events, guest, answer);
			c.modified = Store.now();
			stamp(w, c);
		}
		int activity = answer == 3 ? 3 : answer == 2 ? 14 : answer == 1 ? 15 : 0;
		if (activity != 0)
			feed(organizer, activity, guest, s);
	}

	private static JSONObject row(Serial s, long recurid) {
		for (int i = 0; i < s.events.length(); i++) {
			JSONObject e = s.events.optJSONObject(i);
			if (e != null && e.optLong("recurid", 0) == recurid)
				return e;
		}
		return null;
	}

	private void feed(User to, int activity, User from, Serial s) throws Exception {
		Feed f = new Feed();
		f.id = store.feedId();
		f.activity = activity;
		f.value = new JSONObject().put("uid", String.valueOf(from.id)).put("uname", from.name()).put("uids", new JSONArray())
				.put("unames", new JSONArray()).put("eid", s.uid).put("etitle", s.master().optString("title", "")).put("total", 1);
		to.feeds.add(0, f);
	}
}
