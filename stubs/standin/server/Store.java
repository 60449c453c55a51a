// Part of the stand-in for the app's backend web service, which cannot be had (see StubServer.java).
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in backend's data, all in memory. Not thread-safe by itself: the API works on it
 * while holding its lock.
 */
final class Store {
	/** Part of every tag, so tags from an earlier run of the server never match new ones. */
	private final String nonce = Long.toString(System.currentTimeMillis(), 36);
	private long counter;
	private long nextUserId = 1;
	private int nextConnId = 1;
	private long nextFeedId = System.currentTimeMillis();
	private final SecureRandom random = new SecureRandom();

	final Map<Long, User> users = new LinkedHashMap<>();
	/** Session id (PSESSID) to user id. */
	final Map<String, Long> sessions = new HashMap<>();
	/** Picture key to bytes. */
	final Map<String, byte[]> images = new HashMap<>();
	/** One-time mail token to {kind ("verify" or "reset"), user id, email}. */
	final Map<String, String[]> mailTokens = new HashMap<>();
	/** The stand-in's outgoing mail, by recipient: HTML snippets, newest first. */
	final Map<String, List<String>> mailbox = new HashMap<>();
	/** Public event uid to the ids of the users who like it. */
	final Map<String, java.util.Set<Long>> likes = new HashMap<>();
	/** Event uid to the ids of the users it was shared with (they may see it). */
	final Map<String, java.util.Set<Long>> shared = new HashMap<>();

	/** A new etag/ctag/stag value. */
	String tag() {
		return nonce + "-" + Long.toString(++counter, 36);
	}

	/** A new news-feed id: a number, as the client puts it into its SQL unquoted; from the clock, so no earlier run's id recurs. */
	String feedId() {
		return String.valueOf(nextFeedId++);
	}

	/** A random URL-safe token. */
	String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return hex(b);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String sha256(String s) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	User newUser(String email, String first, String last) {
		User u = new User(nextUserId++);
		u.emails.add(new Email(email, true));
		u.first = first;
		u.last = last;
		Label l = new Label(newKey(), "My Calendar", 1, true);
		l.etag = tag();
		l.ctag = tag();
		u.labels.put(l.key, l);
		users.put(u.id, u);
		return u;
	}

	String newKey() {
		return "c" + Long.toString(++counter, 36) + token().substring(0, 8);
	}

	int newConnId() {
		return nextConnId++;
	}

	String newSession(User u) {
		String sid = token();
		sessions.put(sid, u.id);
		return sid;
	}

	User userBySession(String sid) {
		Long id = sid == null ? null : sessions.get(sid);
		return id == null ? null : users.get(id);
	}

	/** The user owning this address (any of their emails), or null. */
	User userByEmail(String email) {
		for (User u : users.values())
			if (u.email(email) != null)
				return u;
		return null;
	}

	/** Records a mail and prints it, as the stand-in has no mail server. */
	void mail(String to, String subject, String link) {
		mailbox.computeIfAbsent(to.toLowerCase(Locale.ROOT), k -> new ArrayList<>())
				.add(0, "<p><b>" + subject + "</b><br><a href=\"" + link + "\">" + link + "</a></p>");
		System.out.println("[standin] mail to " + to + ": " + subject + ": " + link);
	}

	static final class User {
		final long id;
		String first = "", last = "";
		/** sha256 hex of the password, as register sends it; "" = no password (Facebook sign-in). */
		String pwdHash = "";
		String headpic = "headpic_default";
		String woeid = "";
		boolean tutorialSeen;
		final List<Email> emails = new ArrayList<>();
		final List<Conn> conns = new ArrayList<>();
		final Map<String, Integer> notify = new LinkedHashMap<>();
		final List<JSONObject> reminders = new ArrayList<>();
		final Map<String, Label> labels = new LinkedHashMap<>();
		/** Event serials by uid. */
		final Map<String, Serial> serials = new LinkedHashMap<>();
		final List<Feed> feeds = new ArrayList<>();

		User(long id) {
			this.id = id;
			for (String k : new String[] { "invitation", "event_update", "update_of_cancel", "comment", "reply", "mention" }) {
				notify.put(k, 1);
				notify.put("android_" + k, 1);
			}
			try {
				reminders.add(new JSONObject("{\"k\":\"r1\",\"t\":3,\"tu\":1,\"ta\":10,\"event_uid\":\"\",\"event_rid\":\"\"}"));
				reminders.add(new JSONObject("{\"k\":\"r2\",\"t\":1,\"tu\":1,\"ta\":10,\"event_uid\":\"\",\"event_rid\":\"\"}"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		String name() {
			return (first + " " + last).trim();
		}

		String loginEmail() {
			for (Email e : emails)
				if (e.primary)
					return e.address;
			return emails.isEmpty() ? "" : emails.get(0).address;
		}

		Email email(String address) {
			for (Email e : emails)
				if (e.address.equalsIgnoreCase(address == null ? "" : address.trim()))
					return e;
			return null;
		}

		Label defaultLabel() {
			for (Label l : labels.values())
				if (l.isDefault)
					return l;
			return labels.values().iterator().next();
		}

		/** The user object the client reads ("user" in login, register and client/me). */
		JSONObject json() throws Exception {
			JSONArray mails = new JSONArray();
			for (Email e : emails)
				mails.put(new JSONObject().put("email", e.address).put("verified", e.verified).put("primary", e.primary));
			return new JSONObject().put("uid", id).put("email", loginEmail()).put("first_name", first)
					.put("last_name", last).put("name", name()).put("headpic", headpic).put("emails", mails);
		}
	}

	static final class Email {
		final String address;
		boolean verified;
		boolean primary;

		Email(String address, boolean primary) {
			this.address = address;
			this.primary = primary;
		}
	}

	/** A connection to an outside account: Facebook sign-in or a Google calendar account. */
	static final class Conn {
		int id;
		String type, name, email, token;
	}

	/** A calendar ("label" on the client). */
	static final class Label {
		final String key;
		String name;
		int color;
		final boolean isDefault;
		String etag, ctag;
		long modified = now();

		Label(String key, String name, int color, boolean isDefault) {
			this.key = key;
			this.name = name;
			this.color = color;
			this.isDefault = isDefault;
		}

		JSONObject json() throws Exception {
			return new JSONObject().put("key", key).put("name", name).put("color", color).put("flag", 0)
					.put("is_default", isDefault).put("is_shared", false).put("show", true).put("etag", etag)
					.put("ctag", ctag).put("last_modified", modified).put("dirty", false).put("deleted", false);
		}
	}

	/** All rows of one event uid (the master and its changed instances), as the client posts them. */
	static final class Serial {
		String uid, calKey, etag, stag;
		long modified;
		JSONArray events;

		/** The master row (recurid 0), or the first row. */
		JSONObject master() {
			for (int i = 0; i < events.length(); i++) {
				JSONObject e = events.optJSONObject(i);
				if (e != null && e.optLong("recurid", 0) == 0)
					return e;
			}
			return events.optJSONObject(0);
		}
	}

	static final class Feed {
		String id;
		long time = now();
		int activity;
		boolean viewed;
		JSONObject value;
	}
}
