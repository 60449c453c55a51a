// Part of the stand-in for the app's backend web service, which cannot be had (see StubServer.java).
package standin.server;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.Store.Conn;
import standin.server.Store.User;
import standin.server.StubServer.Request;
import standin.server.StubServer.Response;

/**
 * Google calendar binding: the OAuth consent (oauth/connect, a consent page of its own,
 * oauth/result), the user's connections, and the Google Calendar proxy under /api. Google itself
 * (sign-in and calendar host) cannot be had, so this keeps each Google account's calendars and
 * events in memory, with the list paging, sync tokens and change log of Calendar API v3. A user
 * has at most one Google connection; calendar keys are "google:<conn id>:<calendar id>", the
 * primary calendar's id being the account email.
 */
final class Google {
	/** Deleted events kept per calendar for sync tokens; dropping older ones makes older tokens invalid (410). */
	static final int MAX_TOMBSTONES = 50;
	/**
	 * Pages default to 100 here, and maxResults has no upper cap; Calendar API v3 defaults to 250
	 * and allows at most 2500.
	 */
	private static final int PAGE_SIZE = 100;

	private final Store store;
	private long clock;
	/** Google accounts by lower-case email. */
	private final Map<String, Account> accounts = new HashMap<>();
	/** Consent page state to {user id, account email asked for}. */
	private final Map<String, String[]> states = new HashMap<>();
	/** One-time result key to {user id, granted email, or "" when denied}. */
	private final Map<String, String[]> results = new HashMap<>();

	Google(Store store) {
		this.store = store;
	}

	private static final class Account {
		String email;
		final Map<String, Cal> cals = new LinkedHashMap<>();
	}

	private static final class Cal {
		String id, summary, uid, etag;
		String timeZone = "UTC";
		String color = "#9fc6e7";
		/** Sync tokens below this change number are too old. */
		long floor;
		/** Event id to the stored event and its last change number. */
		final Map<String, JSONObject> events = new LinkedHashMap<>();
		final Map<String, Long> seq = new HashMap<>();
	}

	/** Answers the paths of this group that need a session; null for any other path. */
	Response handle(Request r, User me) throws Exception {
		String p = r.path;
		switch (p) {
		case "oauth/connect": return connect(r, me);
		case "oauth/result": return Response.json(result(r.p("t"), me));
		case "oauth/handle_fb_conflict": return Response.json(conflict(r, me));
		case "oauth/sync_data":
			return Response.json(conn(me, r.p("conn_id"), r.p("target")) != null ? Api.ok() : Api.err(-1, "No such connection"));
		case "user/json_get_connections": return Response.json(connections(me));
		case "user/json_disconnection": return Response.json(disconnect(r, me));
		case "api/me": return Response.json(me(me));
		default:
		}
		if (p.startsWith("api/calendars/"))
			return calendarApi(r, me, p.substring("api/calendars/".length()).split("/"));
		return null;
	}

	// ---- sign-in and connections

	/** target=google&account=email: a 302 to the consent page, bound to the caller. */
	private Response connect(Request r, User me) throws Exception {
		if (!r.p("target").equals("google"))
			return Response.json(Api.err(-1, "Unknown target " + r.p("target")));
		String state = store.token();
		states.put(state, new String[] { String.valueOf(me.id), r.p("account") });
		return Response.status(302, "Found").header("Location", "http://" + r.host + "/oauth/consent?state=" + state);
	}

	/**
	 * The consent page, public as the web view has no session. Without "allow" it shows the form;
	 * with it, it makes a one-time key and sends the browser to /oauth/result?t=key.
	 */
	Response consent(Request r) throws Exception {
		String[] s = states.get(r.p("state"));
		if (s == null)
			return Response.html("Google sign-in", "<p>This sign-in request is not valid any more.</p>");
		if (r.p("allow").isEmpty())
			return Response.html("Google sign-in", "<form action=\"/oauth/consent\" method=\"get\">"
					+ "<input type=\"hidden\" name=\"state\" value=\"" + r.p("state") + "\">"
					+ "<p>Google account: <input type=\"email\" name=\"email\" value=\"" + s[1].replace("\"", "&quot;") + "\"></p>"
					+ "<p>The calendar app asks to see and edit the calendars of this account.</p>"
					+ "<button type=\"submit\" name=\"allow\" value=\"1\">Allow</button> "
					+ "<button type=\"submit\" name=\"allow\" value=\"0\">Deny</button></form>");
		states.remove(r.p("state"));
		String email = r.p("email").toLowerCase(Locale.ROOT);
		String t = store.token();
		// Any typed address containing "@" is granted without a password, where Google's consent
		// requires signing in to that account.
		results.put(t, new String[] { s[0], r.p("allow").equals("1") && email.contains("@") ? email : "" });
		return Response.status(302, "Found").header("Location", "http://" + r.host + "/oauth/result?t=" + t);
	}

	/** res 1 with conn_id, 2 when another user holds the account, 0 when denied or unknown. */
	private JSONObject result(String t, User me) throws Exception {
		String[] g = results.remove(t);
		if (g == null || !g[0].equals(String.valueOf(me.id)))
			return new JSONObject().put("res", 0).put("target", g == null ? "" : "google").put("msg", "This sign-in is not valid");
		if (g[1].isEmpty())
			return new JSONObject().put("res", 0).put("target", "google").put("msg", "Access was denied");
		for (User u : store.users.values())
			if (u != me)
				for (Conn c : u.conns)
					if (c.type.equals("google") && c.email.equalsIgnoreCase(g[1]))
						return new JSONObject().put("res", 2).put("target", "google")
								.put("msg", "This Google account is connected to another user");
		Conn conn = bind(me, g[1]);
		return new JSONObject().put("res", 1).put("target", "google").put("conn_id", conn.id);
	}

	/** Makes the user's one Google connection (replacing another account's) and the account if new. */
	private Conn bind(User me, String email) {
		Conn conn = null;
		for (Iterator<Conn> i = me.conns.iterator(); i.hasNext();) {
			Conn c = i.next();
			if (c.type.equals("google") && c.email.equalsIgnoreCase(email))
				conn = c;
			else if (c.type.equals("google"))
				i.remove();
		}
		if (conn == null) {
			conn = new Conn();
			conn.id = store.newConnId();
			conn.type = "google";
			conn.name = email;
			conn.email = email;
			conn.token = "";
			me.conns.add(conn);
		}
		Account a = accounts.get(email);
		if (a == null) {
			a = new Account();
			a.email = email;
			Cal primary = new Cal();
			primary.id = email;
			primary.summary = email;
			primary.uid = store.token().substring(0, 10);
			primary.etag = etag();
			a.cals.put(primary.id, primary);
			accounts.put(email, a);
		}
		return conn;
	}

	/**
	 * Option 1 of a Facebook conflict (token and option) moves that Facebook connection to the
	 * caller. A POST whose field "" holds a key from the consent page binds that Google account.
	 */
	private JSONObject conflict(Request r, User me) throws Exception {
		if (r.params.containsKey(""))
			return result(r.p(""), me);
		if (!r.p("option").equals("1"))
			return Api.ok();
		for (User u : store.users.values())
			for (Iterator<Conn> i = u.conns.iterator(); i.hasNext();) {
				Conn c = i.next();
				if (c.type.equals("facebook") && c.token.equals(r.p("token")) && u != me) {
					i.remove();
					me.conns.add(c);
					return Api.ok();
				}
			}
		return Api.err(-1, "No such Facebook connection");
	}

	private static Conn conn(User me, String id, String type) {
		for (Conn c : me.conns)
			if (String.valueOf(c.id).equals(id) && (type.isEmpty() || c.type.equals(type)))
				return c;
		return null;
	}

	/** The element 4 (conid) of a connection row: the id for Google, as /api/me names it "google:<id>". */
	static String conid(Conn c) {
		return c.type.equals("google") ? String.valueOf(c.id) : "";
	}

	/** A bare array of [type, name, email, conn_id, conid]. */
	private static JSONArray connections(User me) {
		JSONArray list = new JSONArray();
		for (Conn c : me.conns)
			list.put(new JSONArray().put(c.type).put(c.name).put(c.email).put(c.id).put(conid(c)));
		return list;
	}

	private static JSONObject disconnect(Request r, User me) throws Exception {
		Conn c = conn(me, r.p("conn_id"), r.p("ctype"));
		if (c == null)
			return Api.err(-1, "No such connection");
		me.conns.remove(c);
		return Api.ok();
	}

	// ---- calendar proxy

	private JSONObject me(User me) throws Exception {
		JSONArray conns = new JSONArray();
		for (Conn c : me.conns) {
			Account a = c.type.equals("google") ? accounts.get(c.email.toLowerCase(Locale.ROOT)) : null;
			if (a == null)
				continue;
			JSONArray cals = new JSONArray();
			for (Cal cal : a.cals.values())
				cals.put(new JSONObject().put("kind", "calendar#calendarListEntry").put("id", "google:" + c.id + ":" + cal.id)
						.put("summary", cal.summary).put("timeZone", cal.timeZone).put("color", cal.color)
						.put("accessRole", "owner").put("writable", true).put("etag", cal.etag)
						.put("defaultReminders", defaultReminders()));
			conns.put(new JSONObject().put("id", "google:" + c.id).put("info", c.email).put("type", "google").put("calendars", cals));
		}
		return Api.ok().put("data", new JSONObject().put("connections", conns));
	}

	private static JSONArray defaultReminders() throws Exception {
		return new JSONArray().put(new JSONObject().put("method", "popup").put("minutes", 10));
	}

	/** The calendar of a key "google:<conn id>:<calendar id>" of the user's connections, or null. */
	private Cal calendar(User me, String key) {
		String[] k = key.split(":", 3);
		Conn c = k.length == 3 && k[0].equals("google") ? conn(me, k[1], "google") : null;
		Account a = c == null ? null : accounts.get(c.email.toLowerCase(Locale.ROOT));
		return a == null ? null : a.cals.get(k[2]);
	}

	private Response calendarApi(Request r, User me, String[] k) throws Exception {
		Cal cal = calendar(me, k[0]);
		if (cal == null || k.length < 2 || !k[1].equals("events"))
			return error(404, "Not Found");
		String m = r.method;
		if (k.length == 2 && m.equals("GET"))
			return list(r, cal);
		if (k.length == 2 && m.equals("POST"))
			return insert(cal, Api.parseObject(r.body));
		// Move is taken with any HTTP method here; Calendar API v3 accepts it only as POST.
		if (k.length == 4 && k[3].equals("move"))
			return move(me, cal, k[2], r.p("destination"));
		if (k.length != 3)
			return error(404, "Not Found");
		// If-Match is not checked, so a stale etag still overwrites; Calendar API v3 answers such
		// a conditional write with 412.
		if (m.equals("PUT"))
			return update(cal, k[2], Api.parseObject(r.body));
		if (m.equals("DELETE"))
			return delete(cal, k[2]);
		return error(405, "Method not allowed");
	}

	/**
	 * Only code and message are given; Calendar API v3 errors also carry an errors list with a
	 * reason, such as fullSyncRequired on 410.
	 */
	private static Response error(int code, String msg) throws Exception {
		Response resp = Response.json(new JSONObject().put("error", new JSONObject().put("code", code).put("message", msg)));
		resp.status = code;
		return resp;
	}

	private String etag() {
		return "\"" + store.tag() + "\"";
	}

	/**
	 * Without a sync token: the live events (and cancelled instances of series). With one: every
	 * change after it, deleted events as cancelled. Pages of maxResults (default 100) go on with
	 * nextPageToken; the last page carries nextSyncToken. An unknown or too old token is a 410.
	 */
	private Response list(Request r, Cal cal) throws Exception {
		long since, head, after;
		boolean incremental;
		String page = r.p("pageToken");
		if (!page.isEmpty()) {
			String[] pt = page.split("\\.");
			if (pt.length != 5 || !pt[0].equals(cal.uid))
				return error(400, "Invalid page token");
			incremental = pt[1].equals("i");
			since = Long.parseLong(pt[2]);
			head = Long.parseLong(pt[3]);
			after = Long.parseLong(pt[4]);
		} else {
			incremental = !r.p("syncToken").isEmpty();
			since = incremental ? syncPoint(cal, r.p("syncToken")) : 0;
			if (since < 0)
				return error(410, "Sync token is no longer valid, a full sync is required.");
			head = clock;
			after = since;
		}
		int max = r.p("maxResults").matches("\\d{1,4}") && Integer.parseInt(r.p("maxResults")) > 0
				? Integer.parseInt(r.p("maxResults")) : PAGE_SIZE;
		// Query filters such as timeMin, timeMax, q and showDeleted are ignored; Calendar API v3
		// applies them to the list.
		List<String> ids = new ArrayList<>();
		for (Map.Entry<String, Long> e : cal.seq.entrySet())
			if (e.getValue() > after && e.getValue() <= head)
				ids.add(e.getKey());
		ids.sort((a, b) -> Long.compare(cal.seq.get(a), cal.seq.get(b)));
		JSONArray items = new JSONArray();
		long last = after;
		int n = 0;
		for (String id : ids) {
			if (n == max)
				break;
			n++;
			last = cal.seq.get(id);
			JSONObject ev = cal.events.get(id);
			boolean cancelled = "cancelled".equals(ev.optString("status"));
			if (!cancelled)
				items.put(ev);
			else if (ev.has("recurringEventId"))
				items.put(ev);
			else if (incremental)
				items.put(new JSONObject().put("kind", "calendar#event").put("etag", ev.optString("etag")).put("id", id)
						.put("status", "cancelled"));
		}
		JSONObject res = new JSONObject().put("kind", "calendar#events").put("etag", cal.etag).put("summary", cal.summary)
				.put("updated", time(System.currentTimeMillis())).put("timeZone", cal.timeZone).put("accessRole", "owner")
				.put("defaultReminders", defaultReminders()).put("items", items);
		if (n < ids.size())
			res.put("nextPageToken", cal.uid + "." + (incremental ? "i" : "f") + "." + since + "." + head + "." + last);
		else
			res.put("nextSyncToken", cal.uid + "." + head);
		return Response.json(res);
	}

	/** The change number of a sync token of this calendar, or -1 when it is unknown or too old. */
	private long syncPoint(Cal cal, String token) {
		String[] t = token.split("\\.");
		if (t.length != 2 || !t[0].equals(cal.uid) || !t[1].matches("\\d{1,18}"))
			return -1;
		long s = Long.parseLong(t[1]);
		return s < cal.floor || s > clock ? -1 : s;
	}

	private Response insert(Cal cal, JSONObject body) throws Exception {
		if (body == null)
			return error(400, "Invalid event");
		String id = body.optString("id", "");
		if (id.isEmpty())
			id = store.token();
		JSONObject old = cal.events.get(id);
		if (old != null && !"cancelled".equals(old.optString("status")))
			return error(409, "The requested identifier already exists.");
		JSONObject ev = event(cal, body, null);
		if (ev == null)
			return error(400, "Invalid start or end time");
		ev.put("id", id);
		String ical = body.optString("iCalUID", "");
		ev.put("iCalUID", ical.isEmpty() || ical.equals("null") ? id + "@google.com" : ical);
		ev.put("created", time(System.currentTimeMillis()));
		ev.put("sequence", 0);
		save(cal, ev);
		return Response.json(ev);
	}

	/** A full replace. An unknown id is created when it is an instance of a series of this calendar. */
	private Response update(Cal cal, String id, JSONObject body) throws Exception {
		if (body == null)
			return error(400, "Invalid event");
		JSONObject old = cal.events.get(id);
		if (old == null && !cal.events.containsKey(body.optString("recurringEventId", "")))
			return error(404, "Not Found");
		if (old != null && "cancelled".equals(old.optString("status")) && !old.has("recurringEventId"))
			return error(410, "Resource has been deleted");
		JSONObject ev = event(cal, body, old);
		if (ev == null)
			return error(400, "Invalid start or end time");
		ev.put("id", id);
		ev.put("iCalUID", old != null ? old.optString("iCalUID") : cal.events.get(body.optString("recurringEventId")).optString("iCalUID"));
		ev.put("created", old != null ? old.optString("created") : time(System.currentTimeMillis()));
		ev.put("sequence", old != null ? Math.max(old.optInt("sequence"), body.optInt("sequence")) + 1 : 0);
		save(cal, ev);
		return Response.json(ev);
	}

	/** 204 with no body; the event stays as cancelled for sync tokens. */
	private Response delete(Cal cal, String id) throws Exception {
		JSONObject ev = cal.events.get(id);
		if (ev == null)
			return error(404, "Not Found");
		if ("cancelled".equals(ev.optString("status")))
			return error(410, "Resource has been deleted");
		ev.put("status", "cancelled");
		save(cal, ev);
		Response resp = new Response();
		resp.status = 204;
		return resp;
	}

	/** Moves the event to the destination calendar (a key of the same user) and returns it. */
	private Response move(User me, Cal from, String id, String destination) throws Exception {
		Cal to = calendar(me, destination);
		JSONObject ev = from.events.get(id);
		if (ev == null || "cancelled".equals(ev.optString("status")))
			return error(404, "Not Found");
		if (to == null)
			return error(400, "Invalid destination calendar");
		if (to == from)
			return Response.json(ev);
		JSONObject moved = new JSONObject(ev.toString());
		ev.put("status", "cancelled");
		save(from, ev);
		moved.put("organizer", organizer(to));
		save(to, moved);
		return Response.json(moved);
	}

	/**
	 * The stored form of a written event: the body's fields with start/end/originalStartTime in
	 * UTC (the client sends "+08:00" offsets but reads only "Z" or "+0800"), organizer and creator
	 * set by the calendar, and the server's kind and updated time. Null for bad times.
	 */
	private JSONObject event(Cal cal, JSONObject body, JSONObject old) throws Exception {
		JSONObject ev = new JSONObject(body.toString());
		for (String k : new String[] { "start", "end", "originalStartTime" }) {
			JSONObject t = body.optJSONObject(k);
			if (t == null && !k.equals("originalStartTime"))
				return null;
			if (t != null && t.has("dateTime")) {
				Long ms = parseTime(t.optString("dateTime"));
				if (ms == null)
					return null;
				JSONObject u = new JSONObject().put("dateTime", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
						.format(OffsetDateTime.ofInstant(java.time.Instant.ofEpochMilli(ms), ZoneOffset.UTC)));
				if (!t.optString("timeZone", "").isEmpty())
					u.put("timeZone", t.optString("timeZone"));
				ev.put(k, u);
			} else if (t != null && !t.optString("date", "").matches("\\d{4}-\\d{2}-\\d{2}")) {
				return null;
			}
		}
		if (ev.optString("status", "").isEmpty() || ev.optString("status").equals("null"))
			ev.put("status", "confirmed");
		JSONObject owner = old != null && old.optJSONObject("organizer") != null ? old.getJSONObject("organizer") : organizer(cal);
		ev.put("organizer", owner);
		ev.put("creator", old != null && old.optJSONObject("creator") != null ? old.getJSONObject("creator") : owner);
		ev.put("kind", "calendar#event");
		ev.put("updated", time(System.currentTimeMillis()));
		return ev;
	}

	private static JSONObject organizer(Cal cal) throws Exception {
		return new JSONObject().put("email", cal.id).put("displayName", cal.summary).put("self", true);
	}

	/** Records a change: new etag and change number; drops the oldest deletions beyond the limit. */
	private void save(Cal cal, JSONObject ev) throws Exception {
		String id = ev.getString("id");
		ev.put("etag", etag());
		cal.events.remove(id);
		cal.events.put(id, ev);
		cal.seq.put(id, ++clock);
		cal.etag = etag();
		List<String> dead = new ArrayList<>();
		for (Map.Entry<String, JSONObject> e : cal.events.entrySet())
			if ("cancelled".equals(e.getValue().optString("status")) && !e.getValue().has("recurringEventId"))
				dead.add(e.getKey());
		dead.sort((a, b) -> Long.compare(cal.seq.get(a), cal.seq.get(b)));
		for (int i = 0; i < dead.size() - MAX_TOMBSTONES; i++) {
			cal.floor = Math.max(cal.floor, cal.seq.get(dead.get(i)));
			cal.events.remove(dead.get(i));
			cal.seq.remove(dead.get(i));
		}
	}

	/** RFC 3339 with "Z", "+08:00" or "+0800", with or without fractions; null when unreadable. */
	static Long parseTime(String s) {
		String iso = s.replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2");
		try {
			return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
		} catch (Exception e) {
			return null;
		}
	}

	private static String time(long ms) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
				.format(OffsetDateTime.ofInstant(java.time.Instant.ofEpochMilli(ms), ZoneOffset.UTC));
	}
}
