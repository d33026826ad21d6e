/*
 * Reads and updates the signed-in user's own profile through ApiClient. getProfile maps the
 * response data, or a nested user object inside it, to a UserProfile whose counts are
 * pre-formatted strings. updateProfile posts a hand-built JSON body whose values are escaped by
 * escape. Failures give null or false instead of throwing, and only codes 0 and 200 count as
 * success, not 20000.
 */
package com.example.caiyi.repository;

import com.example.caiyi.model.UserProfile;
import com.example.caiyi.network.ApiClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class UserRepository {

    /**
     * A failed code, a missing data object or any exception gives null, not a profile filled with
     * defaults.
     */
    public UserProfile getProfile() {
        try {
            JsonObject response = ApiClient.get("/api/app/user/profile", null);
            if (!success(response)) {
                return null;
            }
            if (!response.has("data") || !response.get("data").isJsonObject()) {
                return null;
            }
            JsonObject json = response.getAsJsonObject("data");
            // The user fields may be wrapped in a nested object
            JsonObject user = firstObject(json, "userInfo", "user", "profile", "member");
            if (user != null) {
                json = user;
            }

            UserProfile profile = new UserProfile();
            // userId takes the first non-empty value of id, userId and uid, and stays "" when none
            // is present.
            profile.userId = firstString(json, "id", "userId", "uid");
            profile.nickname = string(json, "nickname", "\u7528\u6237");
            profile.avatar = image(firstString(json, "avatarUrl", "avatar"));
            profile.mobile = string(json, "mobile", "");
            profile.signature = string(json, "signature", "");
            profile.gender = string(json, "gender", "");
            profile.birthday = string(json, "birthday", "");
            // Counts are stored as display text; for example, 25000 fans become "2.5w".
            profile.followCount = count(json, "followCount");
            profile.fansCount = count(json, "fansCount");
            profile.workCount = count(json, "workCount");
            profile.likeCount = count(json, "likeCount");
            profile.coinBalance = count(json, "coinBalance");
            return profile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends all five fields on every call. A null argument is sent as an empty string rather than
     * omitted.
     */
    public boolean updateProfile(String nickname, String avatarUrl, String gender, String birthday, String signature) {
        try {
            String body = "{"
                    + "\"nickname\":\"" + escape(nickname) + "\","
                    + "\"avatarUrl\":\"" + escape(avatarUrl) + "\","
                    + "\"gender\":\"" + escape(gender) + "\","
                    + "\"birthday\":\"" + escape(birthday) + "\","
                    + "\"signature\":\"" + escape(signature) + "\""
                    + "}";
            JsonObject response = ApiClient.post("/api/app/user/profile/update", body);
            return success(response);
        } catch (Exception e) {
            return false;
        }
    }

    private String string(JsonObject json, String key, String fallback) {
        return json != null && json.has(key) && !json.get(key).isJsonNull()
                ? json.get(key).getAsString()
                : fallback;
    }

    /**
     * Empty strings count as missing; returns "" when no key has text.
     */
    private String firstString(JsonObject json, String... keys) {
        for (String key : keys) {
            String value = string(json, key, "");
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Returns the first key holding a JSON object, or null, in which case the fields are read from
     * data directly.
     */
    private JsonObject firstObject(JsonObject json, String... keys) {
        if (json == null) {
            return null;
        }
        for (String key : keys) {
            if (json.has(key) && !json.get(key).isJsonNull() && json.get(key).isJsonObject()) {
                return json.getAsJsonObject(key);
            }
        }
        return null;
    }

    /**
     * Values of 10000 and up become ten-thousands with one decimal and a w suffix, so 12345 gives
     * "1.2w". Smaller values print as is, and unreadable ones as "0".
     */
    private String count(JsonObject json, String key) {
        int value = intValue(json, key, 0);
        return value >= 10000 ? String.format("%.1fw", value / 10000f) : String.valueOf(value);
    }

    private int intValue(JsonObject json, String key, int fallback) {
        try {
            return json != null && json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    // A missing code counts as success; the code may be sent as a number or a string
    private boolean success(JsonObject response) {
        // Accepted codes are 0 and 200 only.
        if (response == null || !response.has("code") || response.get("code").isJsonNull()) {
            return true;
        }
        try {
            int code = response.get("code").getAsInt();
            return code == 0 || code == 200;
        } catch (Exception e) {
            String code = response.get("code").getAsString();
            return "0".equals(code) || "200".equals(code);
        }
    }

    /**
     * Maps null or empty to ""; any other URL is returned unchanged.
     */
    private String image(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value;
    }

    // Escapes a value for use inside a JSON string literal
    private String escape(String value) {
        // JsonPrimitive's toString yields a quoted, escaped JSON string. Removing the first and
        // last characters keeps only the escaped content; for example, a"b becomes a\"b, ready to
        // sit between the quotes in updateProfile's body.
        String literal = new JsonPrimitive(value == null ? "" : value).toString();
        return literal.substring(1, literal.length() - 1);
    }
}
