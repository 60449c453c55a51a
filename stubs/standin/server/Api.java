// Part of the stand-in for the app's backend web service, which cannot be had (see StubServer.java).
package standin.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.Store.Conn;
import standin.server.Store.Email;
import standin.server.Store.Feed;
import standin.server.Store.User;
import standin.server.StubServer.Request;
import standin.server.StubServer.Response;

/**
 * Routes requests and answers the account, settings, news feed, picture and Facebook sign-in
 * calls; calendars and events go to {@link Sync}. Every call runs under the store's lock.
 * App-level errors are HTTP 200 with res != 0 and a msg; a protected path without a session is
 * HTTP 401, which makes the client log in again.
 */
final class Api {
	private final Store store;
	private final Sync sync;
	private final Google google;
	private byte[] placeholder;

	Api(Store store) {
		this.store = store;
		this.sync = new Sync(store);
		this.google = new Google(store);
	}

	Response handle(Request r) throws Exception {
		synchronized (store) {
			User me = store.userBySession(r.sid);
			String p = r.path;
			switch (p) {
			case "user/json_register": return register(r);
			case "user/json_login": return login(r);
			case "user/json_forget_pwd": return forgetPassword(r);
			case "user/verify_email": return verifyLink(r);
			case "user/reset_pwd": return resetLink(r);
			case "misc/goto_email_server": return mailbox(r);
			case "oauth/callback_facebook": return facebook(r, me);
			case "oauth/consent": return google.consent(r);
			case "client/get_referer": return Devices.referer(r);
			case "maps/api/geocode/json": return Geocode.handle(r);
			default:
			}
			if (p.startsWith("img/") && !p.equals("img/upload"))
				return image(p.substring(4));
			if (me == null)
				return Response.status(401, "Not logged in");
			switch (p) {
			case "client/me": return Response.json(ok().put("user", me.json()));
			case "user/json_logout":
				store.sessions.remove(r.sid);
				return Response.json(ok());
			case "user/json_update_general_setting": return Response.json(updateGeneral(r, me));
			case "user/json_add_email": return Response.json(addEmail(r, me));
			case "user/json_remove_email": return Response.json(removeEmail(r, me));
			case "user/json_verify_email": return Response.json(verifyEmail(r, me));
			case "client/settings": return Response.json(settings(me));
			case "user/json_set_notifysettings": return Response.json(setNotify(r, me));
			case "user/json_edit_reminder_settings": return Response.json(editReminders(r, me));
			case "ue/json_feeds": return Response.json(feeds(me));
			case "ue/json_remove_feeds": return Response.json(removeFeeds(r, me));
			case "img/upload": return Response.json(upload(r));
			default:
			}
			Response dev = Devices.handle(r, me); if (dev != null) return dev;
			Response weather = Weather.handle(r, me); if (weather != null) return weather;
			Response rec = Recommend.handle(store, r, me); if (rec != null) return rec;
			Response g = google.handle(r, me); if (g != null) return g;
			Response shared = EventShare.handle(store, r, me); if (shared != null) return shared;
			Response resp = sync.handle(r, me);
			return resp != null ? resp : Response.status(404, "Unknown path " + p);
		}
	}

	static JSONObject ok() throws Exception {
		return new JSONObject().put("res", 0);
	}

	static JSONObject err(int res, String msg) throws Exception {
		return new JSONObject().put("res", res).put("msg", msg);
	}

	static JSONObject parseObject(String s) {
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			return null;
		}
	}

	static JSONArray parseArray(String s) {
		try {
			return new JSONArray(s);
		} catch (Exception e) {
			return null;
		}
	}

	// ---- session and account

	/** The success answer of register and login: a new session in the cookie. */
	private Response signedIn(User u) throws Exception {
		JSONObject res = ok().put("user", u.json()).put("accessed_tutorial", u.tutorialSeen ? 1 : 0);
		u.tutorialSeen = true;
		return Response.json(res).header("set-cookie", "PSESSID=" + store.newSession(u) + "; Path=/");
	}

	private Response register(Request r) throws Exception {
		String email = r.p("email");
		if (!email.contains("@") || r.p("pwd").isEmpty())
			return Response.json(err(-1, "Please enter a valid email address and password"));
		if (store.userByEmail(email) != null)
			return Response.json(err(-1, "Email already registered"));
		User u = store.newUser(email, r.p("first_name"), r.p("last_name"));
		u.pwdHash = r.p("pwd").toLowerCase(Locale.ROOT);
		sendVerification(r, u, email);
		return signedIn(u);
	}

	/** pwd = sha256(sha256(password) + token), as WebUtils.formatPassword makes it. */
	private Response login(Request r) throws Exception {
		User u = store.userByEmail(r.p("email"));
		if (u == null)
			return Response.json(err(-1, "No account uses this email address"));
		if (u.pwdHash.isEmpty() || !r.p("pwd").equalsIgnoreCase(Store.sha256(u.pwdHash + r.p("token"))))
			return Response.json(err(-3, "Wrong email or password"));
		return signedIn(u);
	}

	private static String link(Request r, String path) {
		return "http://" + r.host + "/" + path;
	}

	private void sendVerification(Request r, User u, String email) {
		String t = store.token();
		store.mailTokens.put(t, new String[] { "verify", String.valueOf(u.id), email });
		store.mail(email, "Verify your email address", link(r, "user/verify_email?token=" + t));
	}

	private Response verifyLink(Request r) {
		String[] t = store.mailTokens.get(r.p("token"));
		User u = t == null || !t[0].equals("verify") ? null : store.users.get(Long.parseLong(t[1]));
		Email e = u == null ? null : u.email(t[2]);
		if (e == null)
			return Response.html("Verify email", "<p>This link is not valid.</p>");
		store.mailTokens.remove(r.p("token"));
		e.verified = true;
		return Response.html("Verify email", "<p>The address " + e.address + " is verified.</p>");
	}

	private Response forgetPassword(Request r) throws Exception {
		String email = r.p("email");
		User u = store.userByEmail(email);
		if (u == null)
			return Response.json(err(-1, "No account uses this email address"));
		String t = store.token();
		store.mailTokens.put(t, new String[] { "reset", String.valueOf(u.id), email });
		store.mail(email, "Reset your password", link(r, "user/reset_pwd?token=" + t));
		return Response.json(ok().put("msg", "An email to reset your password has been sent to " + email));
	}

	/** The reset link: without pwd it shows the form, with pwd it sets the new password. */
	private Response resetLink(Request r) {
		String token = r.p("token");
		String[] t = store.mailTokens.get(token);
		User u = t == null || !t[0].equals("reset") ? null : store.users.get(Long.parseLong(t[1]));
		if (u == null)
			return Response.html("Reset password", "<p>This link is not valid.</p>");
		if (r.p("pwd").length() < 6)
			return Response.html("Reset password", "<form action=\"/user/reset_pwd\" method=\"get\">"
					+ "<input type=\"hidden\" name=\"token\" value=\"" + token + "\">"
					+ "<p>New password (6 characters or more): <input type=\"password\" name=\"pwd\"></p>"
					+ "<button type=\"submit\">Set password</button></form>");
		store.mailTokens.remove(token);
		u.pwdHash = Store.sha256(r.p("pwd"));
		return Response.html("Reset password", "<p>Your password has been changed.</p>");
	}

	/** The stand-in's web mail: the mails sent to an address. */
	private Response mailbox(Request r) {
		String email = r.p("email");
		List<String> mails = store.mailbox.get(email.toLowerCase(Locale.ROOT));
		return Response.html("Mail for " + email, mails == null ? "<p>No mail for " + email + ".</p>" : String.join("", mails));
	}

	/**
	 * Facebook sign-in. The token cannot be checked against Facebook, so it stands for the
	 * account: a known token signs in its user, a new one connects to the signed-in user or makes
	 * a new account. Success is res 1 with the session cookie.
	 */
	private Response facebook(Request r, User me) throws Exception {
		String token = r.p("token");
		if (token.isEmpty())
			return Response.json(err(0, "No Facebook token"));
		User owner = null;
		Conn conn = null;
		for (User u : store.users.values())
			for (Conn c : u.conns)
				if (c.type.equals("facebook") && c.token.equals(token)) {
					owner = u;
					conn = c;
				}
		if (me != null && owner != null && owner != me)
			return Response.json(err(3, "This Facebook account is connected to another user"));
		User u = me != null ? me : owner;
		if (u == null) {
			u = store.newUser("fb-" + Store.sha256(token).substring(0, 12) + "@facebook.invalid", "Facebook", "User");
			u.emails.get(0).verified = true;
			u.tutorialSeen = true;
		}
		if (conn == null) {
			conn = new Conn();
			conn.id = store.newConnId();
			conn.type = "facebook";
			conn.name = u.name();
			conn.email = u.loginEmail();
			conn.token = token;
			u.conns.add(conn);
		}
		String sid = me != null ? r.sid : store.newSession(u);
		return Response.json(new JSONObject().put("res", 1).put("user", u.json()).put("conn_id", conn.id))
				.header("set-cookie", "PSESSID=" + sid + "; Path=/");
	}

	/** updates = {"name":[first,last]}, {"password":[formatPassword(token,cur), token, sha256(new)]}, {"headpic":key}. */
	private JSONObject updateGeneral(Request r, User me) throws Exception {
		JSONObject up = parseObject(r.p("updates"));
		if (up == null)
			return err(-1, "Nothing to update");
		JSONObject res = ok();
		JSONArray name = up.optJSONArray("name");
		if (name != null) {
			String first = name.optString(0, "").trim(), last = name.optString(1, "").trim();
			boolean good = !(first + last).isEmpty();
			if (good) {
				me.first = first;
				me.last = last;
			}
			res.put("name", good ? 0 : 1);
		}
		JSONArray pwd = up.optJSONArray("password");
		if (pwd != null) {
			boolean good = !me.pwdHash.isEmpty() && !pwd.optString(2, "").isEmpty()
					&& pwd.optString(0, "").equalsIgnoreCase(Store.sha256(me.pwdHash + pwd.optString(1, "")));
			if (good)
				me.pwdHash = pwd.optString(2).toLowerCase(Locale.ROOT);
			res.put("password", good ? 0 : 1);
		}
		String headpic = up.optString("headpic", "");
		if (!headpic.isEmpty() && !headpic.equals("null"))
			me.headpic = headpic;
		return res;
	}

	private JSONObject addEmail(Request r, User me) throws Exception {
		String email = r.p("email");
		if (!email.contains("@"))
			return err(-1, "Please enter a valid email address");
		if (store.userByEmail(email) != null)
			return err(-1, "This email address is already in use");
		me.emails.add(new Email(email, false));
		sendVerification(r, me, email);
		return ok().put("msg", "A verification email has been sent to " + email);
	}

	private JSONObject removeEmail(Request r, User me) throws Exception {
		Email e = me.email(r.p("email"));
		if (e == null)
			return err(-1, "This email address is not in your account");
		if (e.primary)
			return err(-1, "The primary email address cannot be removed");
		me.emails.remove(e);
		return ok();
	}

	private JSONObject verifyEmail(Request r, User me) throws Exception {
		Email e = me.email(r.p("email"));
		if (e == null)
			return err(-1, "This email address is not in your account");
		if (e.verified)
			return ok().put("msg", e.address + " is already verified");
		sendVerification(r, me, e.address);
		return ok().put("msg", "A verification email has been sent to " + e.address);
	}

	// ---- settings

	private JSONObject settings(User me) throws Exception {
		JSONArray conns = new JSONArray();
		for (Conn c : me.conns)
			conns.put(new JSONArray().put(c.type).put(c.name).put(c.email).put(c.id).put(Google.conid(c)));
		JSONObject s = new JSONObject().put("calendar", new JSONObject()).put("reminder", new JSONArray(me.reminders))
				.put("notify", new JSONObject(me.notify)).put("connections", conns).put("woeid", me.woeid);
		return ok().put("settings", s);
	}

	/** settings = {"invitation":0|1, "android_invitation":0|1, ...}; unknown names are ignored. */
	private JSONObject setNotify(Request r, User me) throws Exception {
		JSONObject s = parseObject(r.p("settings"));
		if (s == null)
			return err(-1, "Invalid settings");
		for (String k : me.notify.keySet().toArray(new String[0]))
			if (s.has(k))
				me.notify.put(k, s.optInt(k, 0) != 0 ? 1 : 0);
		return ok();
	}

	/** settings = [[2, reminder], ...]: action 2 replaces the default reminder with the same key (or type) or adds it. */
	private JSONObject editReminders(Request r, User me) throws Exception {
		JSONArray actions = parseArray(r.p("settings"));
		if (actions == null)
			return err(-1, "Invalid settings");
		for (int i = 0; i < actions.length(); i++) {
			JSONArray a = actions.optJSONArray(i);
			JSONObject rem = a == null ? null : a.optJSONObject(1);
			if (rem == null || a.optInt(0) != 2)
				continue;
			String k = rem.optString("k", "");
			JSONObject stored = new JSONObject().put("k", k).put("t", rem.optInt("t")).put("tu", rem.optInt("tu"))
					.put("ta", rem.optInt("ta")).put("event_uid", "").put("event_rid", "");
			int at = -1;
			for (int j = 0; j < me.reminders.size() && at < 0; j++) {
				JSONObject old = me.reminders.get(j);
				if (k.isEmpty() ? old.optInt("t") == rem.optInt("t") : old.optString("k").equals(k))
					at = j;
			}
			if (at >= 0) {
				stored.put("k", me.reminders.get(at).optString("k"));
				me.reminders.set(at, stored);
			} else {
				if (k.isEmpty())
					stored.put("k", "r" + store.tag());
				me.reminders.add(stored);
			}
		}
		return ok();
	}

	// ---- news feed

	private JSONObject feeds(User me) throws Exception {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		JSONArray list = new JSONArray();
		JSONObject each = new JSONObject();
		int unread = 0;
		for (Feed f : me.feeds) {
			list.put(new JSONObject().put("id", f.id).put("time", fmt.format(new Date(f.time * 1000))).put("img", 0)
					.put("activity", f.activity).put("viewed", f.viewed).put("value", f.value));
			if (!f.viewed) {
				unread++;
				each.put(String.valueOf(f.activity), each.optInt(String.valueOf(f.activity)) + 1);
			}
		}
		JSONObject counts = new JSONObject().put("all", me.feeds.size()).put("all_unread", String.valueOf(unread)).put("each", each);
		return ok().put("counts", counts).put("feeds", list);
	}

	/** fids = JSON array of feed ids; they are marked viewed. */
	private JSONObject removeFeeds(Request r, User me) throws Exception {
		JSONArray ids = parseArray(r.p("fids"));
		if (ids == null)
			return err(-1, "Invalid feed ids");
		for (int i = 0; i < ids.length(); i++)
			for (Feed f : me.feeds)
				if (f.id.equals(ids.optString(i)))
					f.viewed = true;
		return ok();
	}

	// ---- pictures

	private JSONObject upload(Request r) throws Exception {
		byte[] data = r.files.get("file");
		if (data == null || data.length == 0)
			return err(-1, "No picture was sent");
		String key = "p" + store.token();
		store.images.put(key, data);
		return ok().put("pic_key", key);
	}

	private Response image(String key) throws Exception {
		byte[] data = key.equals("headpic_default") ? placeholder() : store.images.get(key);
		if (data == null)
			return Response.status(404, "No such picture");
		Response resp = new Response();
		resp.body = data;
		resp.type = data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P' ? "image/png"
				: data.length > 2 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 ? "image/jpeg"
				: data.length > 3 && data[0] == 'G' && data[1] == 'I' ? "image/gif" : "application/octet-stream";
		return resp;
	}

	/** A grey head-and-shoulders PNG for users without a picture, drawn once. */
	private byte[] placeholder() throws Exception {
		if (placeholder == null) {
			int n = 64;
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < n; y++) {
				raw.write(0);
				for (int x = 0; x < n; x++) {
					double dx = x - 31.5;
					boolean figure = dx * dx + (y - 24) * (y - 24) < 144 || dx * dx + (y - 66) * (y - 66) < 576;
					int c = figure ? 0x9e : 0xdd;
					raw.write(c);
					raw.write(c);
					raw.write(c);
				}
			}
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
				z.write(raw.toByteArray());
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(n).putInt(n).put(new byte[] { 8, 2, 0, 0, 0 }).array());
			chunk(png, "IDAT", idat.toByteArray());
			chunk(png, "IEND", new byte[0]);
			placeholder = png.toByteArray();
		}
		return placeholder;
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
