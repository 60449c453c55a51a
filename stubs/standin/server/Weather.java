// Part of the stand-in for the app's backend web service, which cannot be had (see StubServer.java).
package standin.server;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.Store.User;
import standin.server.StubServer.Request;
import standin.server.StubServer.Response;

/**
 * The weather calls of KiwiWeatherManager. No weather service is reachable, so places come from
 * a small built-in city table (the woeid is the row's id) and each day's forecast is computed
 * from the city's latitude and the day of the year, with a little noise from a hash of both.
 */
final class Weather {
	/** woeid, city, country, latitude, longitude. */
	private static final Object[][] CITIES = {
			{ 44418, "London", "United Kingdom", 51.507, -0.128 },
			{ 615702, "Paris", "France", 48.857, 2.352 },
			{ 638242, "Berlin", "Germany", 52.520, 13.405 },
			{ 766273, "Madrid", "Spain", 40.417, -3.704 },
			{ 721943, "Rome", "Italy", 41.903, 12.496 },
			{ 2459115, "New York", "United States", 40.713, -74.006 },
			{ 2442047, "Los Angeles", "United States", 34.052, -118.244 },
			{ 2379574, "Chicago", "United States", 41.878, -87.630 },
			{ 4118, "Toronto", "Canada", 43.653, -79.383 },
			{ 116545, "Mexico City", "Mexico", 19.433, -99.133 },
			{ 455827, "Sao Paulo", "Brazil", -23.551, -46.633 },
			{ 468739, "Buenos Aires", "Argentina", -34.604, -58.382 },
			{ 1521894, "Cairo", "Egypt", 30.044, 31.236 },
			{ 1582504, "Johannesburg", "South Africa", -26.204, 28.047 },
			{ 2295411, "Mumbai", "India", 19.076, 72.878 },
			{ 2151849, "Shanghai", "China", 31.230, 121.474 },
			{ 2151330, "Beijing", "China", 39.904, 116.407 },
			{ 1118370, "Tokyo", "Japan", 35.690, 139.692 },
			{ 1132599, "Seoul", "South Korea", 37.567, 126.978 },
			{ 1062617, "Singapore", "Singapore", 1.352, 103.820 },
			{ 1105779, "Sydney", "Australia", -33.869, 151.209 },
			{ 2348079, "Auckland", "New Zealand", -36.849, 174.763 },
	};

	private Weather() {
	}

	/** Answers the weather paths; null for any other path. */
	static Response handle(Request r, User me) throws Exception {
		switch (r.path) {
		case "weather/json_get_woeid_by_latlng": return Response.json(woeidByLatLng(r));
		case "weather/json_get_geos_info": return Response.json(geos(r));
		case "user/json_web_edit_weather_setting": return Response.json(setWoeid(r, me));
		case "weather/json_get_days_weather_info": return Response.json(days(r, me));
		default: return null;
		}
	}

	/** The nearest city to lat, lng. */
	private static JSONObject woeidByLatLng(Request r) throws Exception {
		double lat, lng;
		try {
			lat = Double.parseDouble(r.p("lat"));
			lng = Double.parseDouble(r.p("lng"));
		} catch (NumberFormatException e) {
			return Api.err(-1, "Invalid coordinates");
		}
		Object[] best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Object[] c : CITIES) {
			double d = distance(lat, lng, (Double) c[3], (Double) c[4]);
			if (d < bestDistance) {
				bestDistance = d;
				best = c;
			}
		}
		return Api.ok().put("woeid", best[0]);
	}

	/** Great-circle distance in km. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 12742 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** Cities whose "City, Country" contains gkey, ignoring case. */
	private static JSONObject geos(Request r) throws Exception {
		String key = r.p("gkey").toLowerCase(Locale.ROOT);
		JSONArray geos = new JSONArray();
		for (Object[] c : CITIES) {
			String name = c[1] + ", " + c[2];
			if (!key.isEmpty() && name.toLowerCase(Locale.ROOT).contains(key))
				geos.put(new JSONArray().put(c[0]).put(name));
		}
		return Api.ok().put("geos", geos);
	}

	private static JSONObject setWoeid(Request r, User me) throws Exception {
		if (city(r.p("woeid")) == null)
			return Api.err(-1, "Unknown woeid");
		me.woeid = r.p("woeid");
		return Api.ok();
	}

	private static Object[] city(String woeid) {
		for (Object[] c : CITIES)
			if (String.valueOf(c[0]).equals(woeid))
				return c;
		return null;
	}

	/**
	 * One item per day from start to end (seconds), for the woeid sent, else the user's stored
	 * one; res -1 and no items when neither names a known city.
	 */
	private static JSONObject days(Request r, User me) throws Exception {
		Object[] c = city(r.p("woeid").isEmpty() ? me.woeid : r.p("woeid"));
		long start, end;
		try {
			start = Long.parseLong(r.p("start"));
			end = Long.parseLong(r.p("end"));
		} catch (NumberFormatException e) {
			return Api.err(-1, "Invalid time range").put("items", new JSONArray());
		}
		if (c == null)
			return Api.err(-1, "No weather location").put("items", new JSONArray());
		JSONArray items = new JSONArray();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(start * 1000);
		String today = new SimpleDateFormat("yyyy-MM-d", Locale.US).format(new Date());
		for (int i = 0; i <= 40 && day.getTimeInMillis() <= end * 1000; i++) {
			items.put(forecast(c, day, today));
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return Api.ok().put("items", items);
	}

	/**
	 * A day's forecast: warmer nearer the equator and in the hemisphere's summer; the sky and a
	 * few degrees of noise come from a hash of the city and the date.
	 */
	private static JSONObject forecast(Object[] c, Calendar day, String today) throws Exception {
		String date = new SimpleDateFormat("yyyy-MM-d", Locale.US).format(day.getTime());
		double lat = (Double) c[3];
		int hash = (c[0] + date).hashCode() & 0x7fffffff;
		double season = Math.cos(2 * Math.PI * (day.get(Calendar.DAY_OF_YEAR) - 200) / 365.0) * (lat >= 0 ? 1 : -1);
		double mean = 27 - 0.3 * Math.abs(lat) + season * Math.abs(lat) / 8 + (hash % 5) - 2;
		int high = (int) Math.round(mean + 4), low = (int) Math.round(mean - 4 - hash % 3);
		int icon = mean < 0 ? 6 + hash % 3 : hash % 6;
		String desc = WEATHER_DESC[icon];
		JSONObject item = new JSONObject().put("date", date).put("city", c[1]).put("country", c[2])
				.put("daytemp", new JSONObject().put("desc", desc).put("high", high).put("low", low).put("icon", icon))
				.put("units", new JSONObject().put("temperature", "C").put("speed", "km/h"))
				.put("wind", new JSONObject().put("direction", hash % 360).put("speed", 5 + hash % 25))
				.put("atmosphere", new JSONObject().put("humidity", 40 + hash % 50).put("visibility", 10));
		if (date.equals(today))
			item.put("rttemp", new JSONObject().put("desc", desc).put("icon", icon).put("temp", (high + low) / 2));
		return item;
	}

	/** The client's names of the weather icons 0..12. */
	private static final String[] WEATHER_DESC = { "Sunny", "Partly Cloudy", "Mostly Cloudy", "Drizzle",
			"Thunder Showers", "Showers", "Snow Showers", "Snow", "Sleet", "Foggy", "Haze", "Dust", "Windy" };
}
