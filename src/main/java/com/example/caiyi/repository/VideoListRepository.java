/*
 * Loads the user's liked videos and own works from two endpoints and maps each JSON entry to a
 * VideoListItem. Both requests share the same first-page query and the same parser. The parser
 * locates the array inside data and reads each field through lenient readers that try several
 * names and fall back to defaults. Unauthorized API errors are rethrown wrapped in
 * RuntimeException, and any other failure becomes an empty list.
 */
package com.example.caiyi.repository;

import com.example.caiyi.network.ApiClient;
import com.example.caiyi.network.ApiException;
import com.example.caiyi.ui.video.VideoListItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 视频列表仓库
 * <p>
 * 负责“我的喜欢”和“我的作品”两类视频列表请求。
 * </p>
 */
public class VideoListRepository {

    /**
     * 获取我的喜欢列表
     * <p>
     * 未登录时把异常继续抛出，其他失败返回空列表。
     * </p>
     */
    public List<VideoListItem> getLikedVideos() {
        try {
            JsonObject root = ApiClient.get("/api/app/user/liked-videos", pageQuery());
            return parseList(root);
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
     * 获取我的作品列表
     * <p>
     * 与喜欢列表复用同一套解析逻辑。
     * </p>
     */
    public List<VideoListItem> getWorks() {
        try {
            JsonObject root = ApiClient.get("/api/app/user/works", pageQuery());
            return parseList(root);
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
     * 构造默认分页参数
     */
    private Map<String, String> pageQuery() {
        // Both lists ask for page 1 with 30 entries, so entries beyond the first 30 are not
        // returned.
        Map<String, String> query = new HashMap<>();
        query.put("page", "1");
        query.put("pageSize", "30");
        return query;
    }

    /**
     * 解析视频列表字段
     * <p>
     * 兼容多种候选字段名，并转换成页面统一模型。
     * </p>
     *
     * @param root 后端根节点
     * @return 视频列表页面模型
     */
    private List<VideoListItem> parseList(JsonObject root) {
        JsonArray arr = listOf(root.get("data"));
        List<VideoListItem> list = new ArrayList<>();
        for (JsonElement element : arr) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            // Without an id, the 1-based position among kept items is used, so the third object
            // entry gets "3". Skipped non-object entries do not advance the count.
            String id = string(item, "id", String.valueOf(list.size() + 1));
            int likeCount = intValue(item, "likeCount", 0);
            int commentCount = intValue(item, "commentCount", 0);
            // The title default applies only when title is missing or JSON null; an empty title
            // stays empty. Counts are formatted for display here, and the raw like and comment
            // numbers are stored below as well.
            VideoListItem viewItem = new VideoListItem(
                    id,
                    authorId(item),
                    firstString(item, "coverUrl", "cover"),
                    firstString(item, "videoUrl", "playUrl", "url"),
                    string(item, "title", "视频作品"),
                    date(item),
                    duration(item),
                    formatCount(intValue(item, "playCount", 0)),
                    formatCount(likeCount),
                    formatCount(commentCount)
            );
            JsonObject author = object(item, "author");
            viewItem.desc = firstString(item, "description", "desc");
            viewItem.authorName = firstString(author, "nickname", "userName", "name");
            viewItem.authorAvatar = firstString(author, "avatarUrl", "avatar");
            viewItem.likeCountValue = likeCount;
            viewItem.commentCountValue = commentCount;
            viewItem.liked = boolValue(item, false, "isLiked", "liked");
            // The author-level flag is only the default, so a top-level isFollowed, followed or
            // authorFollowed value takes precedence.
            viewItem.followed = boolValue(
                    item,
                    boolValue(author, false, "isFollowed", "followed", "authorFollowed"),
                    "isFollowed",
                    "followed",
                    "authorFollowed"
            );
            list.add(viewItem);
        }
        return list;
    }

    /**
     * 读取作者 ID
     * <p>
     * 先读 author 对象，读不到时再读列表项自身的字段。
     * </p>
     */
    private long authorId(JsonObject item) {
        JsonObject author = object(item, "author");
        // Author ids of zero or below count as missing and fall back to top-level fields; the
        // result is 0 when none of them parse.
        long authorId = firstLong(author, 0, "id", "userId", "authorId");
        return authorId > 0 ? authorId : firstLong(item, 0, "authorId", "userId", "creatorId");
    }

    /**
     * 从多种 data 结构中定位视频数组
     */
    private JsonArray listOf(JsonElement data) {
        // A page object is searched for list, records, rows, then items, in that order; any other
        // shape gives an empty array.
        if (data == null || data.isJsonNull()) {
            return new JsonArray();
        }
        if (data.isJsonArray()) {
            return data.getAsJsonArray();
        }
        if (!data.isJsonObject()) {
            return new JsonArray();
        }
        JsonObject page = data.getAsJsonObject();
        if (page.has("list") && page.get("list").isJsonArray()) {
            return page.getAsJsonArray("list");
        }
        if (page.has("records") && page.get("records").isJsonArray()) {
            return page.getAsJsonArray("records");
        }
        if (page.has("rows") && page.get("rows").isJsonArray()) {
            return page.getAsJsonArray("rows");
        }
        if (page.has("items") && page.get("items").isJsonArray()) {
            return page.getAsJsonArray("items");
        }
        return new JsonArray();
    }

    /**
     * 解析发布日期
     */
    private String date(JsonObject item) {
        // Values of ten or more characters are cut to the first ten, with dashes turned into dots.
        // Shorter values come back unchanged, and a missing date is empty.
        String value = firstString(item, "date", "publishTime", "createdAt", "createTime");
        if (value.length() >= 10) {
            value = value.substring(0, 10).replace("-", ".");
        }
        return value;
    }

    /**
     * 解析视频时长
     */
    private String duration(JsonObject item) {
        String value = string(item, "duration");
        // A value that already contains a colon is shown as is. Otherwise it is read as seconds,
        // so 125 becomes "02:05"; zero, negative or non-numeric durations give an empty string.
        if (value.contains(":")) {
            return value;
        }
        int seconds = intValue(item, "duration", 0);
        if (seconds <= 0) {
            return "";
        }
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 读取字符串字段
     */
    private String string(JsonObject obj, String name) {
        return string(obj, name, "");
    }

    /**
     * 读取字符串字段，找不到或 JSON 空值时返回默认值
     */
    private String string(JsonObject obj, String name, String fallback) {
        // Only a missing field or JSON null yields the fallback; an empty string is returned as
        // is.
        return obj != null && obj.has(name) && !obj.get(name).isJsonNull() ? obj.get(name).getAsString() : fallback;
    }

    /**
     * 读取第一个非空字符串字段
     */
    private String firstString(JsonObject obj, String... names) {
        for (String name : names) {
            String value = string(obj, name);
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * 读取整数字段
     */
    private int intValue(JsonObject obj, String name, int fallback) {
        try {
            // A non-numeric string or any other conversion failure returns the fallback.
            return obj != null && obj.has(name) && !obj.get(name).isJsonNull() ? obj.get(name).getAsInt() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * 读取第一个可用长整型字段
     */
    private long firstLong(JsonObject obj, long fallback, String... names) {
        for (String name : names) {
            // A null object skips every name and ends at the fallback.
            if (obj == null) {
                continue;
            }
            try {
                if (obj.has(name) && !obj.get(name).isJsonNull()) {
                    return obj.get(name).getAsLong();
                }
            } catch (Exception ignored) {
                // 类型不匹配时继续读取下一个候选字段。
            }
        }
        return fallback;
    }

    /**
     * 读取第一个可用 boolean 字段
     */
    private boolean boolValue(JsonObject obj, boolean fallback, String... names) {
        for (String name : names) {
            if (obj == null) {
                continue;
            }
            try {
                // The first present, non-null field decides the result, even when it reads as
                // false.
                if (obj.has(name) && !obj.get(name).isJsonNull()) {
                    return obj.get(name).getAsBoolean();
                }
            } catch (Exception ignored) {
                // 类型不匹配时继续读取下一个候选字段。
            }
        }
        return fallback;
    }

    /**
     * 读取对象字段
     */
    private JsonObject object(JsonObject obj, String name) {
        return obj != null && obj.has(name) && !obj.get(name).isJsonNull() && obj.get(name).isJsonObject()
                ? obj.getAsJsonObject(name)
                : null;
    }

    /**
     * 格式化互动数字
     */
    private String formatCount(int count) {
        // Counts of 10000 or more are shown in units of ten thousand with one decimal and a w
        // suffix, so 12345 gives "1.2w"; smaller counts print as plain integers.
        return count >= 10000 ? String.format(Locale.ROOT, "%.1fw", count / 10000f) : String.valueOf(count);
    }
}
