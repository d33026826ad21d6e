/*
 * Wraps the login endpoints: sending a verification code, logging in by code or by password, and
 * resetting a password. Every public method catches all exceptions and reports failure as false or
 * null. Login replies go through parseSession, which looks for a token and a user object across
 * several reply shapes and builds an AuthSession holding a UserProfile. A reply that passes
 * success() but carries no token still counts as a failed login.
 */
package com.example.caiyi.repository;

import com.example.caiyi.model.AuthSession;
import com.example.caiyi.model.UserProfile;
import com.example.caiyi.network.ApiClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class AuthRepository {
    public boolean sendCode(String mobile) {
        // Uses "login" as the default scene.
        return sendCode(mobile, "login");
    }

    public boolean sendCode(String mobile, String scene) {
        try {
            // The JSON body is built by hand, so escape() has to handle quotes and backslashes in
            // the user input.
            JsonObject response = ApiClient.post("/api/app/auth/send-code",
                    "{\"mobile\":\"" + escape(mobile) + "\",\"scene\":\"" + escape(scene) + "\"}");
            return success(response);
        } catch (Exception ignored) {
            return false;
        }
    }

    public AuthSession mobileLogin(String mobile, String code) {
        try {
            JsonObject response = ApiClient.post("/api/app/auth/mobile-login",
                    "{\"mobile\":\"" + escape(mobile) + "\",\"code\":\"" + escape(code) + "\"}");
            // Returns null either when the reply fails success() or when no token can be found in
            // it.
            return success(response) ? parseSession(response) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public AuthSession passwordLogin(String mobile, String password) {
        try {
            JsonObject response = ApiClient.post("/api/app/auth/password-login",
                    "{\"mobile\":\"" + escape(mobile) + "\",\"password\":\"" + escape(password) + "\"}");
            return success(response) ? parseSession(response) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public boolean resetPassword(String mobile, String code, String newPassword, String confirmPassword) {
        try {
            // JsonObject takes care of quoting and escaping here, so escape() is not needed.
            JsonObject body = new JsonObject();
            body.addProperty("mobile", mobile);
            body.addProperty("code", code);
            body.addProperty("newPassword", newPassword);
            body.addProperty("confirmPassword", confirmPassword);
            JsonObject response = ApiClient.post("/api/app/auth/forgot-password/reset", body.toString());
            return success(response);
        } catch (Exception ignored) {
            return false;
        }
    }

    private AuthSession parseSession(JsonObject response) {
        if (response == null) {
            return null;
        }
        // Some replies wrap their payload in data and others are flat. Without a data object, the
        // whole reply is searched.
        JsonObject data = object(response, "data");
        if (data == null) {
            data = response;
        }
        AuthSession session = new AuthSession();
        // The token search runs in three stages. It first searches data recursively, then the
        // whole reply, then data itself as a bare string. For example, {"data":"Bearer abc"} fails
        // the first two stages and yields "abc" at the third.
        session.token = cleanToken(findString(data, "token", "accessToken", "access_token", "jwt", "authorization", "tokenValue"));
        if (session.token.isEmpty()) {
            session.token = cleanToken(findString(response, "token", "accessToken", "access_token", "jwt", "authorization", "tokenValue"));
        }
        if (session.token.isEmpty() && response.has("data") && !response.get("data").isJsonNull() && response.get("data").isJsonPrimitive()) {
            session.token = cleanToken(response.get("data").getAsString());
        }
        JsonObject user = null;
        // The first wrapper key present is used. If none is present, the profile fields are read
        // from data directly.
        String[] roots = {"userInfo", "user", "profile", "member"};
        for (String root : roots) {
            user = object(data, root);
            if (user != null) {
                break;
            }
        }
        if (user == null) {
            user = data;
        }
        UserProfile profile = new UserProfile();
        // Empty strings are skipped, so an "id" of "" falls through to "userId".
        profile.userId = firstString(user, "id", "userId");
        profile.nickname = string(user, "nickname");
        profile.avatar = image(firstString(user, "avatarUrl", "avatar"));
        profile.mobile = string(user, "mobile");
        profile.signature = string(user, "signature");
        profile.gender = string(user, "gender");
        profile.birthday = string(user, "birthday");
        profile.followCount = count(user, "followCount");
        profile.fansCount = count(user, "fansCount");
        profile.workCount = count(user, "workCount");
        profile.likeCount = count(user, "likeCount");
        profile.coinBalance = count(user, "coinBalance");
        session.userProfile = profile;
        // The profile is built even without a token, but then the whole session is dropped.
        return session.token.isEmpty() ? null : session;
    }

    /**
     * A null reply fails. An explicit success flag overrides any code. A reply with neither a
     * success flag nor a code is treated as success.
     */
    private boolean success(JsonObject response) {
        if (response == null) {
            return false;
        }
        if (response.has("success") && !response.get("success").isJsonNull()) {
            return response.get("success").getAsBoolean();
        }
        if (response.has("code") && !response.get("code").isJsonNull()) {
            try {
                int code = response.get("code").getAsInt();
                return code == 0 || code == 200 || code == 20000;
            } catch (Exception e) {
                String code = response.get("code").getAsString();
                return "0".equals(code) || "200".equals(code) || "20000".equals(code);
            }
        }
        return true;
    }

    private String string(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    /**
     * An empty value is treated as absent, so the next key is tried.
     */
    private String firstString(JsonObject object, String... keys) {
        for (String key : keys) {
            String value = string(object, key);
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Searches depth first. Nested objects are visited in the order their keys appear, and the
     * first non-empty match at any depth is returned.
     */
    private String findString(JsonObject object, String... keys) {
        String value = firstString(object, keys);
        if (!value.isEmpty() || object == null) {
            return value;
        }
        // Search nested objects when the keys are not found at this level
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement element = entry.getValue();
            if (element != null && element.isJsonObject()) {
                value = findString(element.getAsJsonObject(), keys);
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }
        return "";
    }

    private JsonObject object(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : null;
    }

    /**
     * Strips a "Bearer " prefix in any letter case. For example, " bearer xyz " becomes "xyz". A
     * string shorter than 7 characters fails regionMatches and is returned trimmed.
     */
    private String cleanToken(String token) {
        if (token == null) {
            return "";
        }
        token = token.trim();
        if (token.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return token.substring(7).trim();
        }
        return token;
    }

    /**
     * Counts of 10000 or more are shortened with a "w" suffix and one decimal. For example, 12345
     * becomes "1.2w". A missing or non-numeric value gives "0".
     */
    private String count(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return "0";
        }
        try {
            int count = object.get(key).getAsInt();
            return count >= 10000 ? String.format("%.1fw", count / 10000f) : String.valueOf(count);
        } catch (Exception e) {
            return "0";
        }
    }

    private String image(String value) {
        return value == null || value.isEmpty() ? "" : value;
    }

    /**
     * Backslashes are doubled before quotes are escaped. Otherwise the backslash added before each
     * quote would itself be doubled.
     */
    private String escape(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
