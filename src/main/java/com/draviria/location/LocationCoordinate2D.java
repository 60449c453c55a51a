package com.draviria.location;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.draviria.database.KiwiDatabaseConfig;
import com.draviria.utils.LogUtils;

/**
 * A latitude/longitude pair in degrees. As JSON or a map it is {"lat": .., "lng": ..}. It is
 * Serializable because KiwiDatabaseConfig stores it in a blob column with serialize, and a row
 * read back hands createLocationByDict that blob.
 */
public class LocationCoordinate2D implements Serializable {
    /**
     * Keep this unchanged so that blobs already stored by KiwiDatabaseConfig still deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final double latitude;
    private final double longitude;

    private LocationCoordinate2D(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Accepts a JSONObject or Map with "lat" and "lng", a LocationCoordinate2D, or a blob written
     * by KiwiDatabaseConfig.serialize. Anything else, a missing or unparsable coordinate, or an
     * invalid location gives null.
     */
    public static LocationCoordinate2D createLocationByDict(Object dict) {
        // A blob is turned back into its object first, so the branches below see what serialize
        // stored.
        if (dict instanceof byte[]) {
            dict = KiwiDatabaseConfig.deserialize((byte[]) dict);
        }
        LocationCoordinate2D location = null;
        if (dict instanceof LocationCoordinate2D) {
            location = (LocationCoordinate2D) dict;
        } else if (dict instanceof JSONObject) {
            JSONObject json = (JSONObject) dict;
            location = new LocationCoordinate2D(toDouble(json.opt("lat")), toDouble(json.opt("lng")));
        } else if (dict instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) dict;
            location = new LocationCoordinate2D(toDouble(map.get("lat")), toDouble(map.get("lng")));
        }
        return location != null && location.locationIsValid() ? location : null;
    }

    private static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            // Text such as "12.5" is parsed. Null or unparsable text becomes NaN and so gives an
            // invalid location.
            return value == null ? Double.NaN : Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * In range (latitude -90..90, longitude -180..180) and not the 0,0 placeholder.
     */
    public boolean locationIsValid() {
        // Any NaN coordinate fails here. For example, (0, 0) is rejected but (0, 10) is valid.
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && !(latitude == 0 && longitude == 0);
    }

    public JSONObject jsonDictionary() {
        JSONObject json = new JSONObject();
        try {
            json.put("lat", latitude);
            json.put("lng", longitude);
        } catch (JSONException e) {
            // org.json rejects NaN and infinite doubles, so the object is returned without the key
            // that failed.
            LogUtils.w(e, "Failed to write location %f,%f", latitude, longitude);
        }
        return json;
    }

    public HashMap<String, Object> parseLocationDict() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("lat", latitude);
        map.put("lng", longitude);
        return map;
    }

    /**
     * The jsonDictionary text, as sent in "geo" request parameters.
     */
    public String parseLocationJsonString() {
        return jsonDictionary().toString();
    }
}
