/*
 * Fetches video details, toggles likes, and lists and posts comments through ApiClient, then maps
 * the JSON replies into VideoDetailInfo and CommentItem models. Each public method wraps its
 * request in a catch-all, so a failure comes back as null, false or an empty list rather than as
 * an exception. Replies pass through listOf to find the array inside data and through success to
 * judge the code field. Lenient field readers try several candidate names in order and fall back
 * to empty strings, zero or a given default. The class holds no state, so calls need no particular
 * order.
 */
package com.example.caiyi.repository;

import com.example.caiyi.model.CommentItem;
import com.example.caiyi.network.ApiClient;
import com.example.caiyi.ui.video.VideoDetailInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频交互数据仓库
 * <p>
 * 负责视频点赞、评论列表和发表评论的网络请求，并将 JSON 转换为页面模型。
 * </p>
 */
public class VideoInteractionRepository {

    /**
     * 查询视频详情
     * <p>
     * 用 Feed 分页结果匹配 videoId 得到详情。
     * </p>
     *
     * @param videoId 视频 ID
     * @return 视频详情，失败时返回 null
     */
    public VideoDetailInfo getVideoDetail(String videoId) {
        // A null or empty id returns null before any request is made.
        if (videoId == null || videoId.isEmpty()) {
            return null;
        }
        try {
            // Details come from the first feed page of all categories, 100 entries long, matched
            // by id or videoId. A video outside those 100 entries yields null, the same result as
            // a network or parse failure.
            Map<String, String> query = new HashMap<>();
            query.put("categoryCode", "all");
            query.put("page", "1");
            query.put("pageSize", "100");
            JsonObject root = ApiClient.get("/api/app/videos/feed", query);
            JsonArray list = listOf(root.get("data"));
            for (JsonElement element : list) {
                // Non-object entries in the feed array are skipped rather than failing the lookup.
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject item = element.getAsJsonObject();
                String id = firstString(item, "id", "videoId");
                if (videoId.equals(id)) {
                    return parseDetail(item, videoId);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 点赞或取消点赞
     *
     * @param videoId 视频 ID
     * @param liked   true=点赞，false=取消点赞
     * @return true=接口返回成功
     */
    public boolean likeVideo(String videoId, boolean liked) {
        try {
            // The boolean is concatenated as a JSON literal, giving a body of either true or false
            // for liked.
            String body = "{\"liked\":" + liked + "}";
            JsonObject root = ApiClient.post("/api/app/videos/" + videoId + "/like", body);
            // A reply without a code counts as success, so only an explicit non-success code or an
            // exception returns false.
            return success(root);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 查询评论列表
     *
     * @param videoId 视频 ID
     * @return 评论列表，失败时返回空列表
     */
    public List<CommentItem> getComments(String videoId) {
        try {
            Map<String, String> query = new HashMap<>();
            // Only the first page of 20 comments is requested; parse drops entries that are not
            // objects.
            query.put("page", "1");
            query.put("pageSize", "20");
            JsonObject root = ApiClient.get("/api/app/videos/" + videoId + "/comments", query);
            return parse(listOf(root.get("data")));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * 发表评论
     * <p>
     * 成功后优先把服务端返回的评论对象转换为页面模型；服务端不返回对象时使用本地兜底。
     * </p>
     *
     * @param videoId 视频 ID
     * @param content 评论内容
     * @return 成功返回评论对象，失败返回 null
     */
    public CommentItem addComment(String videoId, String content) {
        try {
            // Quotes, backslashes and newline, carriage-return and tab characters are escaped
            // before the text is spliced into the JSON body; null content becomes an empty string.
            String body = "{\"content\":\"" + escape(content) + "\"}";
            JsonObject root = ApiClient.post("/api/app/videos/" + videoId + "/comments", body);
            if (!success(root)) {
                return null;
            }
            // When data is an object it is mapped with parseOne, which already defaults nickname
            // and likeCount. An empty content in the reply is replaced by the submitted text, so
            // the shown text matches what was sent.
            if (root.has("data") && root.get("data").isJsonObject()) {
                CommentItem item = parseOne(root.getAsJsonObject("data"));
                if (item.content == null || item.content.isEmpty()) {
                    item.content = content;
                }
                return item;
            }
            // A successful reply whose data is missing or not an object still reports success,
            // with a comment whose fields are filled locally.
            return localComment(content);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析评论数组，数组为空时返回空列表
     */
    private List<CommentItem> parse(JsonArray arr) {
        // A null array yields an empty list. Null or non-object entries are skipped, so the result
        // can be shorter than the array.
        List<CommentItem> list = new ArrayList<>();
        if (arr == null) {
            return list;
        }
        for (JsonElement element : arr) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            list.add(parseOne(element.getAsJsonObject()));
        }
        return list;
    }

    /**
     * 解析视频详情
     * <p>
     * 兼容 author、user、creator 三种作者字段形式。
     * </p>
     */
    VideoDetailInfo parseDetail(JsonObject json, String fallbackId) {
        // The author is the first of author, user or creator that holds an object, and it may be
        // null. Every reader below returns its default for a null object, so top-level fields take
        // over in that case.
        JsonObject author = firstObject(json, "author", "user", "creator");
        VideoDetailInfo detail = new VideoDetailInfo();
        detail.id = firstString(json, "id", "videoId");
        if (detail.id.isEmpty()) {
            detail.id = fallbackId;
        }
        detail.title = firstString(json, "title", "name");
        detail.coverUrl = firstString(json, "coverUrl", "cover", "coverImage");
        detail.videoUrl = firstString(json, "videoUrl", "url", "playUrl");
        // An author id of zero or below counts as missing, and the top-level authorId, userId or
        // creatorId is tried next; if none parse, the id stays 0.
        detail.authorId = firstLong(author, 0, "id", "userId", "authorId");
        if (detail.authorId <= 0) {
            detail.authorId = firstLong(json, 0, "authorId", "userId", "creatorId");
        }
        detail.authorAvatar = firstString(author, "avatarUrl", "avatar");
        if (detail.authorAvatar.isEmpty()) {
            detail.authorAvatar = firstString(json, "authorAvatar", "avatarUrl");
        }
        detail.authorName = firstString(author, "nickname", "userName", "name");
        if (detail.authorName.isEmpty()) {
            detail.authorName = firstString(json, "authorName", "nickname");
        }
        // shortDate keeps the first ten characters and turns dashes into dots, so a yyyy-MM-dd
        // prefix becomes yyyy.MM.dd; values shorter than ten characters become empty.
        detail.publishDate = shortDate(firstString(json, "publishTime", "createdAt", "createTime", "date"));
        detail.desc = firstString(json, "description", "desc", "summary");
        detail.likeCount = intValue(json, "likeCount", 0);
        detail.commentCount = intValue(json, "commentCount", 0);
        detail.liked = boolValue(json, false, "liked", "isLiked");
        // The inner call reads the follow flag from the author object and becomes the default for
        // the outer call. A top-level followed, isFollowed or authorFollowed value therefore wins
        // whenever it is present.
        detail.followed = boolValue(json, boolValue(author, false, "followed", "isFollowed", "authorFollowed"),
                "followed", "isFollowed", "authorFollowed");
        return detail;
    }

    /**
     * 解析单条评论对象
     */
    private CommentItem parseOne(JsonObject json) {
        CommentItem item = new CommentItem();
        item.id = firstString(json, "id", "commentId");
        item.nickname = firstString(json, "nickname", "userName", "nickName");
        // An empty nickname falls back to the same self label that localComment uses.
        if (item.nickname.isEmpty()) {
            item.nickname = "我";
        }
        item.avatar = firstString(json, "avatarUrl", "avatar");
        item.content = firstString(json, "content", "commentContent");
        // shortTime keeps characters 5 through 9, the month-day part of a yyyy-MM-dd prefix;
        // values under ten characters give an empty time.
        item.time = shortTime(firstString(json, "createTime", "createdAt"));
        item.likeCount = firstString(json, "likeCount");
        // A missing likeCount becomes "0", so the view never receives an empty counter.
        if (item.likeCount.isEmpty()) {
            item.likeCount = "0";
        }
        return item;
    }

    /**
     * 生成发表评论成功后的本地兜底评论
     */
    private CommentItem localComment(String content) {
        CommentItem item = new CommentItem();
        // The id is the current epoch time in milliseconds as text. The time label is a fixed
        // literal rather than a formatted timestamp.
        item.id = String.valueOf(System.currentTimeMillis());
        item.nickname = "我";
        item.avatar = "";
        item.content = content;
        item.time = "刚刚";
        item.likeCount = "0";
        return item;
    }

    /**
     * 读取字符串字段
     */
    private String string(JsonObject obj, String name) {
        // A missing field or JSON null reads as an empty string. A field holding an object throws
        // out of this helper and into the public method's catch.
        return obj != null && obj.has(name) && !obj.get(name).isJsonNull() ? obj.get(name).getAsString() : "";
    }

    /**
     * 读取第一个非空字符串字段
     */
    private String firstString(JsonObject obj, String... names) {
        // Empty strings count as absent, so a field set to "" lets the next name win; the method
        // returns "" when every name misses.
        for (String name : names) {
            String value = string(obj, name);
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * 读取第一个可用 long 字段
     */
    private long firstLong(JsonObject obj, long fallback, String... names) {
        if (obj == null) {
            return fallback;
        }
        for (String name : names) {
            try {
                // getAsLong also parses numeric strings, so "42" reads as 42. A value that cannot
                // convert throws, and the next name is tried.
                if (obj.has(name) && !obj.get(name).isJsonNull()) {
                    return obj.get(name).getAsLong();
                }
            } catch (Exception ignored) {
                // 类型不兼容时尝试下一个字段名。
            }
        }
        return fallback;
    }

    /**
     * 读取 int 字段
     */
    private int intValue(JsonObject obj, String name, int fallback) {
        try {
            // Any conversion failure, such as a non-numeric string, returns the fallback instead
            // of throwing.
            return obj != null && obj.has(name) && !obj.get(name).isJsonNull() ? obj.get(name).getAsInt() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * 读取第一个可用 boolean 字段
     */
    private boolean boolValue(JsonObject obj, boolean fallback, String... names) {
        if (obj == null) {
            return fallback;
        }
        for (String name : names) {
            try {
                if (obj.has(name) && !obj.get(name).isJsonNull()) {
                    // The first present, non-null field decides the result even when it is false.
                    // An object or array value throws, and the next name is tried.
                    return obj.get(name).getAsBoolean();
                }
            } catch (Exception ignored) {
                // 字段类型不兼容时尝试下一个候选字段。
            }
        }
        return fallback;
    }

    /**
     * 读取对象字段
     */
    private JsonObject object(JsonObject obj, String name) {
        return obj != null && obj.has(name) && !obj.get(name).isJsonNull() && obj.get(name).isJsonObject()
                ? obj.getAsJsonObject(name) : null;
    }

    /**
     * 读取第一个可用对象字段
     */
    private JsonObject firstObject(JsonObject obj, String... names) {
        for (String name : names) {
            JsonObject child = object(obj, name);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * 从 data 字段取数组
     * <p>
     * data 可以直接是数组，也可以是带 list、records 或 rows 的分页对象。
     * </p>
     */
    JsonArray listOf(JsonElement data) {
        // A bare array is returned as is. A page object is searched in the order list, records,
        // rows. Any other shape yields a new empty array, so callers can iterate without null
        // checks.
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
        return new JsonArray();
    }

    /**
     * 判断统一返回结构是否成功
     * <p>
     * code 为 0、200 或 20000 时视为成功；没有 code 时也视为成功。
     * </p>
     */
    private boolean success(JsonObject root) {
        // A null root, or an absent or null code, counts as success.
        if (root == null || !root.has("code") || root.get("code").isJsonNull()) {
            return true;
        }
        try {
            // getAsInt also parses a numeric string such as "200". A code that fails to parse is
            // compared as text, and an object code makes getAsString throw out to the caller's
            // catch.
            int code = root.get("code").getAsInt();
            return code == 0 || code == 200 || code == 20000;
        } catch (Exception ignored) {
            // code 不是数字时按字符串比较。
            String code = root.get("code").getAsString();
            return "0".equals(code) || "200".equals(code) || "20000".equals(code);
        }
    }

    /**
     * 转义 JSON 字符串
     */
    private String escape(String s) {
        if (s == null) {
            return "";
        }
        // Backslashes are doubled first; otherwise the backslashes added for quotes and control
        // characters would be doubled again.
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * 评论时间短格式
     */
    private String shortTime(String value) {
        if (value == null || value.length() < 10) {
            return "";
        }
        return value.substring(5, 10);
    }

    /**
     * 发布时间短格式
     */
    private String shortDate(String value) {
        if (value == null || value.length() < 10) {
            return "";
        }
        return value.substring(0, 10).replace("-", ".");
    }
}
