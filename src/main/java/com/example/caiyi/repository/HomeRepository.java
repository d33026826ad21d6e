/*
 * Fetches the home feed's categories and paged videos through ApiClient and maps the loosely
 * shaped JSON into VideoItem objects. getCategories fills categoryCodes, and getVideos maps a
 * category name back to a code through it, so categories should be loaded first; until then the
 * feed is requested with "all". Missing or null fields read as empty strings, 0 or false, and
 * every public method returns an empty list on failure.
 */
package com.example.caiyi.repository;

import android.content.Context;

import com.example.caiyi.model.VideoItem;
import com.example.caiyi.network.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页数据仓库
 */
public class HomeRepository {

    /**
     * Category name to server code, in server order; rebuilt by each getCategories call. A
     * repeated name keeps its first position but the last code.
     */
    private final LinkedHashMap<String, String> categoryCodes = new LinkedHashMap<>();

    /**
     * 获取视频列表（第 1 页，每页 10 条）
     * @param context 未使用
     * @param category 分类名称
     * @return 视频列表，失败返回空列表
     */
    public List<VideoItem> getVideos(Context context, String category) {
        return getVideos(context, category, 1, 10);
    }

    /**
     * Context is not read. Page and size are clamped to at least 1, so page 0 requests page 1. Any
     * exception, such as a non-object item, drops the whole page to an empty list.
     */
    public List<VideoItem> getVideos(Context context, String category, int page, int pageSize) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("categoryCode", codeForCategory(category));
            params.put("page", String.valueOf(Math.max(1, page)));
            params.put("pageSize", String.valueOf(Math.max(1, pageSize)));
            JsonObject json = ApiClient.get("/api/app/videos/feed", params);
            return parseVideos(listOf(json.get("data")));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public List<String> getCategories(Context context) {
        try {
            JsonObject json = ApiClient.get("/api/app/video/categories", null);
            JsonArray items = listOf(json.get("data"));
            List<String> names = new ArrayList<>();
            // Cleared before parsing, and again on failure, so no stale codes survive and
            // getVideos falls back to "all".
            categoryCodes.clear();
            if (items == null) return names;
            for (JsonElement item : items) {
                JsonObject o = item.getAsJsonObject();
                String name = string(o, "name");
                String code = string(o, "code");
                // Nameless entries are skipped because the name is the lookup key; a named entry
                // without a code maps to an empty code, which codeForCategory returns as is rather
                // than "all".
                if (name.isEmpty()) continue;
                names.add(name);
                categoryCodes.put(name, code);
            }
            return names;
        } catch (Exception e) {
            categoryCodes.clear();
            return new ArrayList<>();
        }
    }

    // ===== 辅助方法 =====

    private List<VideoItem> parseVideos(JsonArray items) {
        List<VideoItem> data = new ArrayList<>();
        if (items == null) return data;
        for (JsonElement item : items) {
            JsonObject o = item.getAsJsonObject();
            JsonObject author = o.has("author") && o.get("author").isJsonObject()
                    ? o.getAsJsonObject("author") : new JsonObject();
            VideoItem v = new VideoItem();
            v.id = string(o, "id");
            v.categoryCode = string(o, "categoryCode");
            v.category = string(o, "categoryName");
            v.authorId = firstLong(author, 0L, "id", "userId", "authorId");
            // Ids inside author win; the top-level keys are tried only when none of those gives a
            // positive value.
            if (v.authorId <= 0L) {
                v.authorId = firstLong(o, 0L, "authorId", "userId", "user_id");
            }
            v.author = string(author, "nickname");
            v.avatar = string(author, "avatarUrl");
            v.cover = string(o, "coverUrl");
            v.videoUrl = string(o, "videoUrl");
            v.title = string(o, "title");
            v.desc = string(o, "description");
            v.music = v.author.isEmpty() ? "" : "原声 - " + v.author;
            v.likeCountValue = intValue(o, "likeCount");
            v.commentCountValue = intValue(o, "commentCount");
            v.liked = boolValue(o, false, "isLiked", "liked");
            // Top-level follow flags take precedence over the author object's, and false is used
            // when neither has one.
            v.followed = boolValue(o, boolValue(author, false, "followed", "isFollowed", "authorFollowed"),
                    "followed", "isFollowed", "authorFollowed");
            v.likes = count(v.likeCountValue);
            v.comments = count(v.commentCountValue);
            v.shares = count(o, "shareCount");
            data.add(v);
        }
        return data;
    }

    /**
     * Data may be a bare array or an object whose list, records, rows or items field holds it,
     * checked in that order; anything else gives an empty array, never null.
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

    String codeForCategory(String category) {
        String code = categoryCodes.get(category);
        return code != null ? code : "all";
    }

    private String string(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private String count(JsonObject o, String key) {
        return count(intValue(o, key));
    }

    private int intValue(JsonObject o, String key) {
        try {
            return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Keys are tried in order and a value that cannot be read as a long is skipped, so
     * {"id":"x","userId":7} gives 7.
     */
    private long firstLong(JsonObject o, long fallback, String... keys) {
        for (String key : keys) {
            try {
                if (o.has(key) && !o.get(key).isJsonNull()) return o.get(key).getAsLong();
            } catch (Exception ignored) {
            }
        }
        return fallback;
    }

    private boolean boolValue(JsonObject o, boolean fallback, String... keys) {
        for (String key : keys) {
            try {
                if (o.has(key) && !o.get(key).isJsonNull()) return o.get(key).getAsBoolean();
            } catch (Exception ignored) {
            }
        }
        return fallback;
    }

    private String count(int value) {
        // From 10000 up the value is shown in ten-thousands with one decimal: 12345 gives 1.2345,
        // formatted "1.2w"; 9999 stays "9999".
        return value >= 10000 ? String.format("%.1fw", value / 10000f) : String.valueOf(value);
    }
}
