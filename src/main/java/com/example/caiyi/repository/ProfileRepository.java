/*
 * Fetches another user's profile, works and follow lists from the app API through ApiClient, and
 * sends follow changes. The loosely shaped JSON becomes UserInfo, WorkItem and FollowUser objects.
 * Fields are read through small tolerant helpers that try several candidate keys in order and fall
 * back to defaults instead of throwing. Failures mostly degrade to a default profile, an empty
 * list or false. The exception is an unauthorized ApiException in getWorks and getFollowUsers,
 * which is rethrown wrapped in a RuntimeException. No state is kept between calls.
 */
package com.example.caiyi.repository;

import com.example.caiyi.network.ApiClient;
import com.example.caiyi.network.ApiException;
import com.example.caiyi.ui.profile.FollowUser;
import com.example.caiyi.ui.profile.UserInfo;
import com.example.caiyi.ui.profile.WorkItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ProfileRepository {

    public static final long DEMO_USER_ID = 0L;

    /**
     * Starts from emptyUser's defaults and overwrites fields one at a time. A non-positive id, a
     * failed code, a missing data object or any exception all return a usable profile, and an
     * exception partway through returns the fields already filled in. Unlike getWorks, an
     * unauthorized ApiException is swallowed here as well.
     */
    public UserInfo getUserProfile(long userId) {
        UserInfo profile = emptyUser(userId);

        if (userId <= 0) {
            return profile;
        }

        try {
            JsonObject response = ApiClient.get(
                    "/api/app/users/" + userId + "/profile",
                    null
            );
            if (!success(response) || !response.has("data") || !response.get("data").isJsonObject()) {
                return profile;
            }

            JsonObject data = response.getAsJsonObject("data");
            // The user fields may be wrapped in a nested object
            JsonObject user = firstObject(data, "userInfo", "user", "profile", "member");
            if (user != null) {
                data = user;
            }
            // Id keys are tried in order and only a positive value counts, so {"id":0,"userId":42}
            // yields 42. If none is positive, the requested userId is kept.
            profile.id = firstLong(data, userId, "id", "userId", "uid");
            profile.avatar = firstString(data, "avatarUrl", "avatar");
            profile.nickname = string(data, "nickname", "\u7528\u6237");
            profile.userId = firstString(data, "userId", "id", "uid");
            // If all three keys give empty text, the requested id is used instead; it is positive
            // at this point, so the text is never empty.
            if (profile.userId.isEmpty()) {
                profile.userId = String.valueOf(userId);
            }
            profile.followCount = intValue(data, "followCount", 0);
            profile.fansCount = intValue(data, "fansCount", 0);
            // followed wins when present. isFollowed is used only when followed is absent, and
            // false when neither key exists.
            profile.followed = boolValue(data, "followed", boolValue(data, "isFollowed", false));
            return profile;
        } catch (Exception e) {
            return profile;
        }
    }

    /**
     * listOf accepts data as a bare array or inside a list/records wrapper, and non-object entries
     * are skipped. Each work is tagged with the requested userId, not with an id from the item. An
     * unauthorized ApiException propagates wrapped in RuntimeException so the caller can react to
     * a lost session; any other failure yields an empty list.
     */
    public List<WorkItem> getWorks(long userId) {
        if (userId <= 0) {
            return new ArrayList<>();
        }

        try {
            JsonObject response = ApiClient.get(
                    "/api/app/users/" + userId + "/works",
                    null
            );
            JsonArray list = listOf(response.get("data"));
            List<WorkItem> works = new ArrayList<>();
            for (JsonElement element : list) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject item = element.getAsJsonObject();
                // The play label is formatCount's text plus a fixed suffix. For example, playCount
                // 23456 gives "2.3" followed by the unit character, a space and the suffix.
                works.add(new WorkItem(
                        string(item, "id", ""),
                        userId,
                        string(item, "coverUrl", ""),
                        string(item, "videoUrl", ""),
                        string(item, "title", "\u4F5C\u54C1"),
                        formatCount(intValue(item, "playCount", 0)) + " \u64AD\u653E"
                ));
            }
            return works;
        } catch (ApiException e) {
            if (e.isUnauthorized()) {
                throw new RuntimeException(e);
            }
            return new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * A non-positive userId selects the current user's own fans or followings endpoint, and a
     * positive one selects that user's lists. fans chooses between the two lists in both cases.
     */
    public List<FollowUser> getFollowUsers(long userId, boolean fans) {
        try {
            String path;
            if (userId <= 0) {
                path = fans ? "/api/app/user/fans" : "/api/app/user/followings";
            } else {
                path = "/api/app/users/" + userId + (fans ? "/fans" : "/followings");
            }
            JsonObject response = ApiClient.get(path, null);
            JsonArray list = listOf(response.get("data"));
            List<FollowUser> users = new ArrayList<>();
            for (JsonElement element : list) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject item = element.getAsJsonObject();
                // When an item has no followed flag, entries in a followings list default to
                // followed and entries in a fans list to not followed. An item with no positive id
                // under any key gets id 0.
                users.add(new FollowUser(
                        firstLong(item, 0, "id", "userId", "uid"),
                        firstString(item, "avatarUrl", "avatar"),
                        string(item, "nickname", "\u7528\u6237"),
                        boolValue(item, "followed", !fans)
                ));
            }
            return users;
        } catch (ApiException e) {
            if (e.isUnauthorized()) {
                throw new RuntimeException(e);
            }
            return new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Posts the desired state rather than a toggle; the boolean concatenates to a bare JSON
     * literal such as {"followed":true}. Non-positive ids are rejected without a request, and any
     * exception or failed code reports false.
     */
    public boolean followUser(long userId, boolean followed) {
        if (userId <= 0) {
            return false;
        }
        try {
            JsonObject response = ApiClient.post(
                    "/api/app/users/" + userId + "/follow",
                    "{\"followed\":" + followed + "}"
            );
            return success(response);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Default profile behind every fallback in getUserProfile. The userId text is empty when the
     * id is not positive.
     */
    private UserInfo emptyUser(long userId) {
        UserInfo user = new UserInfo();
        user.id = userId;
        user.avatar = "";
        user.nickname = "\u7528\u6237";
        user.userId = userId > 0 ? String.valueOf(userId) : "";
        user.followCount = 0;
        user.fansCount = 0;
        user.followed = false;
        return user;
    }

    /**
     * Accepts data as a bare array or as an object holding the array under list, then records.
     * Anything else, including null, gives an empty array, so callers can loop without checks.
     */
    private JsonArray listOf(JsonElement data) {
        if (data == null || data.isJsonNull()) {
            return new JsonArray();
        }
        if (data.isJsonArray()) {
            return data.getAsJsonArray();
        }
        if (data.isJsonObject()) {
            JsonObject obj = data.getAsJsonObject();
            if (obj.has("list") && obj.get("list").isJsonArray()) {
                return obj.getAsJsonArray("list");
            }
            if (obj.has("records") && obj.get("records").isJsonArray()) {
                return obj.getAsJsonArray("records");
            }
        }
        return new JsonArray();
    }

    /**
     * A key holding a nested object makes getAsString throw, and that exception reaches the
     * calling method's catch.
     */
    private String string(JsonObject json, String key, String fallback) {
        return json != null && json.has(key) && !json.get(key).isJsonNull()
                ? json.get(key).getAsString()
                : fallback;
    }

    /**
     * Empty strings count as missing, so {"userId":"","id":7} gives "7". Returns "" when no key
     * has text, never null.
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
     * A value that cannot be read as an int, such as a non-numeric string, gives the fallback
     * instead of an exception.
     */
    private int intValue(JsonObject json, String key, int fallback) {
        try {
            return json != null && json.has(key) && !json.get(key).isJsonNull()
                    ? json.get(key).getAsInt()
                    : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private long longValue(JsonObject json, String key, long fallback) {
        try {
            return json != null && json.has(key) && !json.get(key).isJsonNull()
                    ? json.get(key).getAsLong()
                    : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Each key is read with fallback 0 and only a positive result is accepted, so zero, negatives
     * and unreadable values all move on to the next key.
     */
    private long firstLong(JsonObject json, long fallback, String... keys) {
        for (String key : keys) {
            long value = longValue(json, key, 0);
            if (value > 0) {
                return value;
            }
        }
        return fallback;
    }

    private boolean boolValue(JsonObject json, String key, boolean fallback) {
        try {
            return json != null && json.has(key) && !json.get(key).isJsonNull()
                    ? json.get(key).getAsBoolean()
                    : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Returns the first key whose value is a JSON object, skipping keys that hold primitives or
     * arrays. Null means no key matched, and callers then treat the fields as flat.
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

    // A missing code counts as success; the code may be sent as a number or a string
    private boolean success(JsonObject response) {
        // Accepted codes are 0, 200 and 20000; any other value, for example 401, means failure.
        if (response == null || !response.has("code") || response.get("code").isJsonNull()) {
            return true;
        }
        try {
            int code = response.get("code").getAsInt();
            return code == 0 || code == 200 || code == 20000;
        } catch (Exception e) {
            String code = response.get("code").getAsString();
            return "0".equals(code) || "200".equals(code) || "20000".equals(code);
        }
    }

    /**
     * Counts of 10000 and up are shown in units of ten thousand with one decimal; for example,
     * 15000 gives "1.5" plus the unit character. Smaller counts print unchanged.
     */
    private String formatCount(int count) {
        if (count >= 10000) {
            return String.format("%.1f\u4E07", count / 10000f);
        }
        return String.valueOf(count);
    }
}
