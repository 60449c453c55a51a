// Part of the stand-in for the app's backend web service, which cannot be had (see StubServer.java).
package standin.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import standin.server.Store.User;
import standin.server.StubServer.Request;
import standin.server.StubServer.Response;

/**
 * The device calls of gcm.KiwiGCMManager and gcm.KiwiReferralReceiver: the push token of a
 * signed-in user's device (res 0 stores it) and the install referral of a device (public, res 1
 * records it). Kept for the life of the JVM.
 */
public final class Devices {
	/** Login email to {device token, time zone}. */
	private static final Map<String, String[]> tokens = new ConcurrentHashMap<>();
	/** Device id to the referrers it reported, oldest first. */
	private static final Map<String, List<String>> referrals = new ConcurrentHashMap<>();

	private Devices() {
	}

	/** The push token and time zone last sent by the user's device, or null. */
	public static String[] deviceToken(String email) {
		return tokens.get(email.toLowerCase(Locale.ROOT));
	}

	/** The referrers reported by a device, oldest first. */
	public static List<String> referrals(String deviceId) {
		List<String> l = referrals.get(deviceId);
		return l == null ? Collections.<String>emptyList() : new ArrayList<>(l);
	}

	/** Answers the signed-in device paths; null for any other path. */
	static Response handle(Request r, User me) throws Exception {
		if (!r.path.equals("user/json_update_android_devicetoken"))
			return null;
		if (r.p("devicetoken").isEmpty())
			return Response.json(Api.err(-1, "No device token"));
		tokens.put(me.loginEmail().toLowerCase(Locale.ROOT), new String[] { r.p("devicetoken"), r.p("tzname") });
		return Response.json(Api.ok());
	}

	/** client/get_referer?referer=&device_id=: records the install referral. */
	static Response referer(Request r) throws Exception {
		if (r.p("referer").isEmpty())
			return Response.json(Api.err(-1, "No referrer"));
		referrals.computeIfAbsent(r.p("device_id"), k -> Collections.synchronizedList(new ArrayList<String>()))
				.add(r.p("referer"));
		return Response.json(new JSONObject().put("res", 1));
	}
}
