package com.draviria.user;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.draviria.utils.LogUtils;

/**
 * The signed-in user, read from the server's "user" object:
 * {"uid", "email", "first_name", "last_name", "name", "headpic",
 * "emails":[{"email", "verified", "primary"}]}. toJsonDict writes the same keys plus the local
 * "user_type", so userWithJsonDict can restore a user saved in the preferences.
 */
public class KiwiUser {
    /**
     * Not sent by the server. It exists only in the copy saved locally.
     */
    private static final String KEY_USER_TYPE = "user_type";

    private long userId;
    private String loginEmail;
    private String firstName;
    private String lastName;
    private String name;
    private String headerPicUrl;
    private String userType;
    /**
     * Never null. A missing "emails" array leaves it empty.
     */
    private ArrayList<KiwiEmail> emails = new ArrayList<KiwiEmail>();

    /**
     * A null object gives an empty user whose id is 0, which counts as not logged in.
     */
    public KiwiUser(JSONObject user) {
        if (user == null) {
            return;
        }
        // Missing keys become 0 or empty strings, never null.
        userId = user.optLong("uid", 0);
        loginEmail = user.optString("email", "");
        firstName = user.optString("first_name", "");
        lastName = user.optString("last_name", "");
        name = user.optString("name", "");
        headerPicUrl = user.optString("headpic", "");
        JSONArray array = user.optJSONArray("emails");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject e = array.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (e == null) {
                    continue;
                }
                KiwiEmail email = new KiwiEmail();
                email.emailAddress = e.optString("email", "");
                email.isPrimary = e.optBoolean("primary", false);
                email.verified = e.optBoolean("verified", false);
                emails.add(email);
            }
        }
    }

    public static KiwiUser userWithJsonDict(JSONObject dict) {
        KiwiUser user = new KiwiUser(dict);
        // isNull is true both for a missing key and for JSON null, so either one leaves userType
        // null.
        if (dict != null && !dict.isNull(KEY_USER_TYPE)) {
            user.userType = dict.optString(KEY_USER_TYPE, null);
        }
        return user;
    }

    public JSONObject toJsonDict() {
        JSONObject dict = new JSONObject();
        try {
            dict.put("uid", userId);
            // putOpt skips null values. Fields left null by a null-object constructor are omitted,
            // but uid is always written.
            dict.putOpt("email", loginEmail);
            dict.putOpt("first_name", firstName);
            dict.putOpt("last_name", lastName);
            dict.putOpt("name", name);
            dict.putOpt("headpic", headerPicUrl);
            dict.putOpt(KEY_USER_TYPE, userType);
            JSONArray array = new JSONArray();
            for (KiwiEmail email : emails) {
                JSONObject e = new JSONObject();
                e.putOpt("email", email.emailAddress);
                e.put("primary", email.isPrimary);
                e.put("verified", email.verified);
                array.put(e);
            }
            // Written even when empty, so restoring gives an empty list rather than none.
            dict.put("emails", array);
        } catch (JSONException e) {
            // On failure the returned object may be missing keys.
            LogUtils.w(e, "Failed to write user %d", userId);
        }
        return dict;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * The server's "name"; when that is empty, the first and last names joined by a space.
     */
    public String getName() {
        if (name != null && name.length() > 0) {
            return name;
        }
        String first = firstName == null ? "" : firstName;
        String last = lastName == null ? "" : lastName;
        // For example, "Ann" and null give "Ann"; both empty give "".
        return (first + " " + last).trim();
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLoginEmail() {
        return loginEmail;
    }

    public String getHeaderPicUrl() {
        return headerPicUrl;
    }

    public void setHeaderPicUrl(String headerPicUrl) {
        this.headerPicUrl = headerPicUrl;
    }

    /**
     * How the user signed in ("palendar", or ThirdLoginManager's login type); set locally, not
     * sent by the server.
     */
    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public ArrayList<KiwiEmail> getEmails() {
        // The live list is returned, so changes to it change this user.
        return emails;
    }
}
