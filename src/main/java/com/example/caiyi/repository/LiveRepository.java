/*
 * Loads the live room list through ApiClient and turns each room JSON object into a LiveItem. When
 * data is an object, its hotList entries come first and recommendList entries follow; data that is
 * an array, or an object with neither list, is unwrapped by listOf instead. Field readers try
 * alternative key names and default to empty strings, 0 or false, and any failure yields an empty
 * list.
 */
package com.example.caiyi.repository;

import android.content.Context;

import com.example.caiyi.model.LiveItem;
import com.example.caiyi.network.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class LiveRepository {

    public List<LiveItem> getLiveList(Context context) {
        try {
            JsonObject json = ApiClient.get("/api/app/live/rooms", null);
            List<LiveItem> result = new ArrayList<>();
            // Null when data is missing or not an object, which selects the direct listOf path
            // below.
            JsonObject data = json.has("data") && json.get("data").isJsonObject()
                    ? json.getAsJsonObject("data") : null;
            if (data == null) {
                parseRooms(listOf(json.get("data")), result);
                return result;
            }
            parseRooms(listOf(data.get("hotList")), result);
            parseRooms(listOf(data.get("recommendList")), result);
            // Only if both named lists gave nothing is data itself unwrapped as a list envelope;
            // rooms are not de-duplicated across the two lists.
            if (result.isEmpty()) parseRooms(listOf(data), result);
            return result;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private void parseRooms(JsonArray array, List<LiveItem> result) {
        if (array == null) return;
        for (JsonElement element : array) {
            // A non-object element throws here, which getLiveList turns into an empty list for the
            // whole response.
            JsonObject o = element.getAsJsonObject();
            LiveItem item = new LiveItem();
            item.roomId = firstString(o, "id", "roomId");
            item.anchorId = string(o, "anchorId");
            item.anchorName = firstString(o, "anchorName", "nickname", "userName");
            item.title = string(o, "title");
            item.cover = firstString(o, "coverUrl", "cover");
            item.backgroundImageUrl = string(o, "backgroundImageUrl");
            item.avatar = firstString(o, "anchorAvatarUrl", "avatarUrl", "avatar");
            item.tag = string(o, "statusText");
            item.status = string(o, "status");
            item.statusText = string(o, "statusText");
            item.followed = boolValue(o, false, "followed", "isFollowed", "anchorFollowed");
            item.onlineCount = intValue(o, "onlineCount", 0);
            result.add(item);
        }
    }

    private String string(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /**
     * An empty string counts as absent, so {"id":"","roomId":"r9"} gives "r9"; all keys empty
     * gives "".
     */
    private String firstString(JsonObject o, String... keys) {
        for (String key : keys) {
            String value = string(o, key);
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * The caller chooses the default, and non-numeric text such as "many" returns it too.
     */
    private int intValue(JsonObject o, String key, int fallback) {
        try {
            return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Stops at the first key that reads as a boolean; a value that cannot be read skips to the
     * next key.
     */
    private boolean boolValue(JsonObject o, boolean fallback, String... keys) {
        if (o == null) return fallback;
        for (String key : keys) {
            try {
                if (o.has(key) && !o.get(key).isJsonNull()) return o.get(key).getAsBoolean();
            } catch (Exception ignored) {
            }
        }
        return fallback;
    }

    /**
     * Same unwrapping as in HomeRepository: a bare array, or the first array under list, records,
     * rows or items; otherwise an empty array, never null.
     */
    private JsonArray listOf(JsonElement data) {
        if (data == null || data.isJsonNull()) return new JsonArray();
        if (data.isJsonArray()) return data.getAsJsonArray();
        if (!data.isJsonObject()) return new JsonArray();
        JsonObject object = data.getAsJsonObject();
        if (object.has("list") && object.get("list").isJsonArray()) return object.getAsJsonArray("list");
        if (object.has("records") && object.get("records").isJsonArray()) return object.getAsJsonArray("records");
        if (object.has("rows") && object.get("rows").isJsonArray()) return object.getAsJsonArray("rows");
        if (object.has("items") && object.get("items").isJsonArray()) return object.getAsJsonArray("items");
        return new JsonArray();
    }
}
