// Part of the stand-in for the app's backend web service, which cannot be had (see StubServer.java).
package standin.server;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.StubServer.Request;
import standin.server.StubServer.Response;

/**
 * The geocoding call of the event screen (getLocationInfo): maps/api/geocode/json?address=... is
 * answered from a small city table; the app reads results[0].geometry.location.lat/lng.
 */
final class Geocode {
	/**
	 * Only these ten cities resolve, unlike Google's geocoder, which resolves any address.
	 */
	private static final Object[][] CITIES = {
			{ "Paris", 48.8566, 2.3522 }, { "London", 51.5074, -0.1278 }, { "Berlin", 52.5200, 13.4050 },
			{ "New York", 40.7128, -74.0060 }, { "San Francisco", 37.7749, -122.4194 }, { "Tokyo", 35.6762, 139.6503 },
			{ "Sydney", -33.8688, 151.2093 }, { "Beijing", 39.9042, 116.4074 }, { "Toronto", 43.6532, -79.3832 },
			{ "Madrid", 40.4168, -3.7038 }, };

	private Geocode() {
	}

	/** The first city whose name the address contains, ignoring case; no match is ZERO_RESULTS. */
	static Response handle(Request r) throws Exception {
		String address = r.p("address").toLowerCase(Locale.ROOT);
		JSONArray results = new JSONArray();
		for (Object[] c : CITIES)
			if (!address.isEmpty() && address.contains(((String) c[0]).toLowerCase(Locale.ROOT))) {
				JSONObject location = new JSONObject().put("lat", c[1]).put("lng", c[2]);
				results.put(new JSONObject().put("formatted_address", c[0])
						.put("geometry", new JSONObject().put("location", location)));
				break;
			}
		return Response.json(new JSONObject().put("results", results).put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS"));
	}
}
