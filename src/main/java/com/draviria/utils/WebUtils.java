/*
 * Helpers used by the network and parsing code: building request URLs from the configured base and
 * a parameter map, preparing an HttpURLConnection (cookie, user agent, no redirects) and
 * unwrapping a gzip body, and converting between JSON trees and plain Java maps and lists. The
 * typed JSON getters all go through getJsonValue or getArrayObject, which turn JSONObject.NULL
 * into null, and then through toString or toNumber. As a result a missing key, a value of the
 * wrong type and an explicit JSON null all fall back to the caller's default. jsonToMap and
 * java2jsonValue convert in opposite directions and recurse into nested containers. encrypt and
 * decrypt share one xor step placed between UTF-8 and Base64, so decrypt undoes encrypt.
 */
package com.draviria.utils;

import android.content.Context;
import android.util.Base64;

import com.draviria.base.PalendarConfig;
import com.draviria.web.PalendarCookie;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * URL, header, crypto and JSON helpers. The JSON accessors never throw: a missing key, a null
 * container or JSONObject.NULL gives the default.
 */
public final class WebUtils {
    private final static Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");
    /**
     * Only decimal and hex numeric references and six named entities match, so others such as
     * "&copy;" stay as written. Group 1 holds the text between '&' and ';'.
     */
    private final static Pattern HTML_ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);");
    /**
     * Every stored encrypt result depends on these bytes, so changing them makes earlier values
     * decrypt to different text.
     */
    private final static byte[] CRYPT_KEY = "k1w1.palendar".getBytes();

    private WebUtils() { }

    /**
     * The path resolved against PalendarConfig.DEFAULT_WEB_URL; absolute URLs are kept. Null if
     * it cannot be parsed.
     */
    public static URL createURL(String path) {
        try {
            return new URL(PalendarConfig.DEFAULT_WEB_URL, path);
        } catch (MalformedURLException e) {
            LogUtils.w("Failed to create url from %s", path);
            return null;
        }
    }

    /**
     * The url resolved against base; with a null base the url must be absolute. Null if it cannot
     * be parsed.
     */
    public static URL createURL(String url, String base) {
        try {
            // new URL(String) throws for a url with no protocol, so a null base with a relative
            // url ends in the catch and returns null.
            return base == null ? new URL(url) : new URL(new URL(base), url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Appends the params as an encoded query; null values are left out.
     */
    public static String compositeUrl(String url, HashMap<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // Uses '&' when the url already has a query so the parameters extend it; "a?x=1" with
        // {y=2} gives "a?x=1&y=2".
        char sep = url.indexOf('?') >= 0 ? '&' : '?';
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // sep changes only after a pair is written, so when the first entry is skipped, the
            // next one written still gets '?'.
            if (entry.getValue() == null) {
                continue;
            }
            // Keys and values are both form encoded in UTF-8, so a space becomes '+'. The pair
            // order follows HashMap iteration, which is unspecified.
            sb.append(sep).append(urlEncode(entry.getKey())).append('=').append(urlEncode(String.valueOf(entry.getValue())));
            sep = '&';
        }
        return sb.toString();
    }

    /**
     * Adds the session cookie and the user agent. Redirects are not followed, because callers
     * read the 302 Location themselves.
     */
    public static void addHeaders(HttpURLConnection con) {
        String cookie = PalendarCookie.getCookie();
        if (cookie != null && cookie.length() > 0) {
            con.setRequestProperty("Cookie", cookie);
        }
        con.setRequestProperty("User-Agent", "Palendar (Android " + SysUtils.VERSION_NAME + "; " + SysUtils.MODEL_NAME + ")");
        con.setInstanceFollowRedirects(false);
    }

    /**
     * The response body, unzipped when the server sent it gzip encoded.
     */
    public static InputStream getInputStream(HttpURLConnection con) throws IOException {
        InputStream in = con.getInputStream();
        // getContentEncoding may return null; calling equalsIgnoreCase on the literal makes that
        // case false instead of throwing.
        if ("gzip".equalsIgnoreCase(con.getContentEncoding())) {
            in = new GZIPInputStream(in);
        }
        return in;
    }

    public static boolean urlEquals(URL a, URL b) {
        // Compares the string forms instead of calling URL.equals, which can resolve host names.
        // Two nulls count as equal.
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    public static String urlEncode(String s) {
        try {
            // A null string encodes to "". If encoding throws, the raw string is returned
            // unencoded.
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static boolean isNetworkConnected(Context ctx) {
        return SysUtils.isNetworkAvailable(ctx);
    }

    public static boolean checkEmail(String s) {
        return s != null && EMAIL_PATTERN.matcher(s).matches();
    }

    /**
     * The part before '@'.
     */
    public static String getNicknameFromEmail(String email) {
        if (email == null) {
            return null;
        }
        int at = email.indexOf('@');
        return at >= 0 ? email.substring(0, at) : email;
    }

    /**
     * Replaces the HTML entities of text from the server with their characters.
     */
    public static String decodeFromHtml(String s) {
        // Without a '&' no entity can occur, so the string is returned unchanged and no matcher is
        // built.
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        Matcher m = HTML_ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String c;
            if (name.startsWith("#x") || name.startsWith("#X")) {
                // "&#x41;" parses 41 as hex, 65, giving "A". A number outside int range or an
                // invalid code point throws out of this method.
                c = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            } else if (name.startsWith("#")) {
                // "&#38;" gives "&".
                c = new String(Character.toChars(Integer.parseInt(name.substring(1))));
            } else if (name.equals("amp")) {
                c = "&";
            } else if (name.equals("lt")) {
                c = "<";
            } else if (name.equals("gt")) {
                c = ">";
            } else if (name.equals("quot")) {
                c = "\"";
            } else if (name.equals("apos")) {
                c = "'";
            } else {
                // The only remaining alternative is nbsp, which becomes an ordinary space rather
                // than U+00A0.
                c = " ";
            }
            // Quoting keeps a decoded "$" or "\" from being read as a group reference by
            // appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Inverse of decodeFromHtml for the characters HTML reserves.
     */
    public static String encodeFromHtml(String s) {
        if (s == null) {
            return null;
        }
        // '&' is replaced first so the ampersands added by the later replacements are not escaped
        // again. Apostrophes are left as they are, so decodeFromHtml(encodeFromHtml(s)) gives back
        // s.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Reversible obfuscation for values kept in preferences (cookie, password); null stays null.
     */
    public static String encrypt(String s) {
        if (s == null) {
            return null;
        }
        try {
            // The UTF-8 bytes are xored and then Base64 encoded without line breaks, giving
            // single-line text for preferences.
            return Base64.encodeToString(xor(s.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Inverse of encrypt; null for null.
     */
    public static String decrypt(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Undoes encrypt's steps in reverse order. Invalid Base64 or any other exception
            // returns null, so a corrupted stored value reads as absent.
            return new String(xor(Base64.decode(s, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] xor(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            // Works in place and returns the same array. The index wraps modulo the key length,
            // and applying xor twice restores the data because (b ^ k) ^ k == b.
            data[i] ^= CRYPT_KEY[i % CRYPT_KEY.length];
        }
        return data;
    }

    /**
     * The login password: sha256(sha256(pwd) + token), in lower case hex. The server keeps
     * sha256(pwd) (what register sends) and checks the same way with the token sent along.
     */
    public static String formatPassword(String token, String pwd) {
        // The password is hashed first, the token is appended to that hex digest, and the result
        // is hashed again.
        return IOUtils.sha256(IOUtils.sha256(pwd) + token);
    }

    public static void logFlurryEvent(String name) {
        FlurryAgent.logEvent(name);
    }

    /**
     * Seconds since the epoch; 0 for null.
     */
    public static long parseSecondStamp(Date d) {
        // Integer division truncates, so 1500 ms gives 1 and -1500 ms gives -1.
        return d == null ? 0 : d.getTime() / 1000;
    }

    public static JSONObject parseJsonObject(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Malformed JSON returns null just like null input, so callers cannot tell the two
            // apart.
            return new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONArray getJsonArray(String s) {
        if (s == null) {
            return null;
        }
        try {
            return new JSONArray(s);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONArray getJsonArray(JSONObject o, String key) {
        // optJSONArray returns null both for a missing key and for a value that is not an array.
        return o == null ? null : o.optJSONArray(key);
    }

    public static JSONArray getJsonArray(JSONArray a, int i) {
        return a == null ? null : a.optJSONArray(i);
    }

    public static JSONObject getJsonObject(JSONObject o, String key) {
        return o == null ? null : o.optJSONObject(key);
    }

    public static JSONObject getJsonObject(JSONArray a, int i) {
        return a == null ? null : a.optJSONObject(i);
    }

    public static Object getJsonValue(JSONObject o, String key) {
        return o == null || key == null ? null : nullAsNull(o.opt(key));
    }

    public static Object getArrayObject(JSONArray a, int i) {
        return a == null ? null : nullAsNull(a.opt(i));
    }

    private static Object nullAsNull(Object v) {
        // JSONObject.NULL is a sentinel whose toString is "null". Mapping it to null here keeps
        // getJsonString from returning the text "null" and sends it to the default.
        return v == JSONObject.NULL ? null : v;
    }

    public static String getJsonString(JSONObject o, String key, String def) {
        return toString(getJsonValue(o, key), def);
    }

    public static String getJsonString(JSONObject o, String key) {
        return getJsonString(o, key, null);
    }

    public static String getJsonString(JSONArray a, int i, String def) {
        return toString(getArrayObject(a, i), def);
    }

    public static String getJsonString(JSONArray a, int i) {
        return getJsonString(a, i, null);
    }

    private static String toString(Object v, String def) {
        return v == null ? def : v.toString();
    }

    public static int getJsonInt(JSONObject o, String key, int def) {
        // intValue truncates and narrows: 3.9 gives 3, and a long beyond int range wraps around.
        Number n = toNumber(getJsonValue(o, key));
        return n == null ? def : n.intValue();
    }

    public static int getJsonInt(JSONObject o, String key) {
        return getJsonInt(o, key, 0);
    }

    public static int getJsonInt(JSONArray a, int i, int def) {
        Number n = toNumber(getArrayObject(a, i));
        return n == null ? def : n.intValue();
    }

    public static int getJsonInt(JSONArray a, int i) {
        return getJsonInt(a, i, 0);
    }

    public static long getJsonLong(JSONObject o, String key, long def) {
        Number n = toNumber(getJsonValue(o, key));
        return n == null ? def : n.longValue();
    }

    public static double getJsonDouble(JSONObject o, String key, double def) {
        Number n = toNumber(getJsonValue(o, key));
        return n == null ? def : n.doubleValue();
    }

    /**
     * A JSON boolean, the text "true"/"false", or a number (non-zero is true).
     */
    public static boolean getJsonBoolean(JSONObject o, String key, boolean def) {
        Object v = getJsonValue(o, key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        // A missing key gives String.valueOf(null), which is "null" and matches neither literal.
        // It falls through to toNumber, which returns null, so def is returned. Matching ignores
        // case, so "TRUE" is true.
        if ("true".equalsIgnoreCase(String.valueOf(v))) {
            return true;
        }
        if ("false".equalsIgnoreCase(String.valueOf(v))) {
            return false;
        }
        Number n = toNumber(v);
        // 0 or "0.0" gives false, "2" gives true, and "yes" gives def.
        return n == null ? def : n.doubleValue() != 0;
    }

    /**
     * The number, or the number a numeric string holds; null otherwise.
     */
    private static Number toNumber(Object v) {
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            try {
                // Long is tried first so integral strings keep an exact value beyond double
                // precision. "1.5" fails here and parses as Double, while "" or "abc" fail both
                // and give null.
                return Long.valueOf(s);
            } catch (NumberFormatException e) { }
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException e) { }
        }
        return null;
    }

    /**
     * Nested objects become HashMaps and arrays ArrayLists; JSONObject.NULL becomes null.
     */
    public static HashMap<String, Object> jsonToMap(JSONObject o) {
        if (o == null) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt is used instead of get because each key from keys() is present, and opt avoids a
            // checked JSONException.
            map.put(key, jsonToJava(o.opt(key)));
        }
        return map;
    }

    private static Object jsonToJava(Object v) {
        if (v instanceof JSONObject) {
            return jsonToMap((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            ArrayList<Object> list = new ArrayList<Object>(a.length());
            for (int i = 0; i < a.length(); i++) {
                list.add(jsonToJava(a.opt(i)));
            }
            return list;
        }
        return nullAsNull(v);
    }

    /**
     * The elements as strings (JSONObject.NULL as null).
     */
    public static ArrayList<String> jsonToArrayString(JSONArray a) {
        if (a == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>(a.length());
        for (int i = 0; i < a.length(); i++) {
            // Non-string elements are turned into their text, so 5 becomes "5".
            list.add(toString(getArrayObject(a, i), null));
        }
        return list;
    }

    /**
     * Maps become JSONObjects and collections JSONArrays, recursively; null becomes
     * JSONObject.NULL and other values stay as they are.
     */
    public static Object java2jsonValue(Object v) {
        if (v == null) {
            return JSONObject.NULL;
        }
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) v).entrySet()) {
                try {
                    // Non-string keys become their text, and a null key becomes "null". put throws
                    // for NaN or infinite doubles, and such an entry is dropped silently.
                    o.put(String.valueOf(entry.getKey()), java2jsonValue(entry.getValue()));
                } catch (JSONException e) { }
            }
            return o;
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object item : (Collection<?>) v) {
                a.put(java2jsonValue(item));
            }
            return a;
        }
        return v;
    }

    public static String object2JSONString(Object v) {
        // A null input gives "null", and a Map gives the JSON text of an object.
        return java2jsonValue(v).toString();
    }
}
