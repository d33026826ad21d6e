/*
 * Loads comic details with their chapter list, loads a single chapter, and unlocks chapters. Each
 * public method runs its network calls on a shared background pool, then posts either the parsed
 * result or the caught exception to the caller's callback on the main thread. The parsing helpers
 * return defaults for missing or null keys, so a sparse reply gives objects with empty fields
 * rather than an error. A value of the wrong JSON type can still throw, and that exception ends up
 * in onError.
 */
package com.example.caiyi.repository;

import android.os.Handler;
import android.os.Looper;

import com.example.caiyi.model.ChapterDetail;
import com.example.caiyi.model.ComicChapter;
import com.example.caiyi.model.ComicDetail;
import com.example.caiyi.network.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ComicRepository {
    /**
     * Static, so all instances share one pool. Cached threads are created on demand and reused
     * once idle.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    /**
     * Lets the background work hand results back to the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Each request ends with exactly one of these two calls, and it always runs on the main
     * thread.
     */
    public interface Callback<T> {
        void onSuccess(T data);
        void onError(Throwable throwable);
    }

    public void getComicDetail(String comicId, Callback<ComicDetail> callback) {
        IO.execute(() -> {
            try {
                // The chapter list is fetched only after the comic request returns. An exception
                // in either request skips onSuccess, so the caller never gets a partial detail.
                JsonObject comic = ApiClient.get("/api/app/comics/" + comicId, null);
                // A reply without a data object gives an empty ComicDetail rather than an error.
                ComicDetail detail = parseComic(object(comic, "data"));

                JsonObject chapters = ApiClient.get("/api/app/comics/" + comicId + "/chapters", null);
                // Clearing the list first means it ends up holding only the chapters parsed from
                // this reply.
                detail.chapters.clear();
                detail.chapters.addAll(parseChapters(chapters.get("data")));

                MAIN.post(() -> callback.onSuccess(detail));
            } catch (Exception e) {
                MAIN.post(() -> callback.onError(e));
            }
        });
    }

    public void getChapterDetail(String chapterId, Callback<ChapterDetail> callback) {
        IO.execute(() -> {
            try {
                JsonObject response = ApiClient.get("/api/app/comics/chapters/" + chapterId, null);
                ChapterDetail chapter = parseChapter(object(response, "data"));
                MAIN.post(() -> callback.onSuccess(chapter));
            } catch (Exception e) {
                MAIN.post(() -> callback.onError(e));
            }
        });
    }

    public void unlockChapter(String chapterId, Callback<Boolean> callback) {
        IO.execute(() -> {
            try {
                JsonObject response = ApiClient.post("/api/app/comics/chapters/" + chapterId + "/unlock", "{}");
                // A reply without a code counts as unlocked, because success() returns true in
                // that case.
                boolean success = success(response);
                MAIN.post(() -> callback.onSuccess(success));
            } catch (Exception e) {
                MAIN.post(() -> callback.onError(e));
            }
        });
    }

    private ComicDetail parseComic(JsonObject object) {
        ComicDetail detail = new ComicDetail();
        if (object == null) {
            return detail;
        }
        detail.id = string(object, "id");
        detail.title = string(object, "title");
        detail.coverUrl = string(object, "coverUrl", "imageUrl");
        detail.author = string(object, "author");
        detail.tags = tags(object);
        detail.score = string(object, "score");
        // A missing or unreadable count becomes 0, which formats as "0".
        detail.readCount = formatCount(intValue(object, "readCount"));
        detail.statusText = string(object, "statusText", "status");
        detail.description = string(object, "description", "desc");
        detail.latestChapterTitle = string(object, "latestChapterTitle");
        return detail;
    }

    private List<ComicChapter> parseChapters(JsonElement element) {
        List<ComicChapter> chapters = new ArrayList<>();
        // Accepts either a bare array or a paged object.
        JsonArray array = listOf(element);
        for (JsonElement item : array) {
            if (!item.isJsonObject()) {
                continue;
            }
            JsonObject object = item.getAsJsonObject();
            ComicChapter chapter = new ComicChapter();
            chapter.id = string(object, "id", "chapterId");
            chapter.chapterNo = intValue(object, "chapterNo");
            chapter.title = string(object, "title", "chapterTitle");
            chapter.isFree = bool(object, "isFree");
            chapter.isUnlocked = bool(object, "isUnlocked");
            chapter.price = intValue(object, "price");
            chapters.add(chapter);
        }
        return chapters;
    }

    private ChapterDetail parseChapter(JsonObject object) {
        ChapterDetail detail = new ChapterDetail();
        if (object == null) {
            return detail;
        }
        detail.chapterId = string(object, "chapterId", "id");
        detail.comicTitle = firstNonEmpty(string(object, "comicTitle", "comicName"), "");
        detail.chapterTitle = string(object, "chapterTitle", "title");
        // When neither long-image key is present, the first imageList entry is used.
        detail.longImageUrl = firstNonEmpty(string(object, "longImageUrl", "imageUrl"), firstImage(object));
        detail.nextChapterId = string(object, "nextChapterId");
        detail.isFree = bool(object, "isFree");
        detail.isUnlocked = bool(object, "isUnlocked");
        // "unlockCoin" is tried first, then "price". The result is 0 when neither is readable.
        detail.unlockCoin = intValue(object, "unlockCoin", "price");
        return detail;
    }

    /**
     * Tries a bare array first, then "list", then "records". Any other shape gives an empty array,
     * so the loop in parseChapters simply does nothing.
     */
    private JsonArray listOf(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return new JsonArray();
        }
        if (element.isJsonArray()) {
            return element.getAsJsonArray();
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("list") && object.get("list").isJsonArray()) {
                return object.getAsJsonArray("list");
            }
            if (object.has("records") && object.get("records").isJsonArray()) {
                return object.getAsJsonArray("records");
            }
        }
        return new JsonArray();
    }

    /**
     * An imageList entry can be a plain URL string or an object holding one.
     */
    private String firstImage(JsonObject object) {
        if (object == null || !object.has("imageList") || !object.get("imageList").isJsonArray()) {
            return "";
        }
        JsonArray images = object.getAsJsonArray("imageList");
        if (images.size() == 0) {
            return "";
        }
        JsonElement firstElement = images.get(0);
        if (firstElement == null || firstElement.isJsonNull()) {
            return "";
        }
        if (firstElement.isJsonPrimitive()) {
            return firstElement.getAsString();
        }
        if (firstElement.isJsonObject()) {
            return string(firstElement.getAsJsonObject(), "url", "imageUrl", "src");
        }
        return "";
    }

    /**
     * The first key that is present and not null wins, even when its value is "". For example,
     * {"coverUrl":"","imageUrl":"x"} gives "".
     */
    private String string(JsonObject object, String... keys) {
        if (object == null) {
            return "";
        }
        for (String key : keys) {
            if (object.has(key) && !object.get(key).isJsonNull()) {
                return object.get(key).getAsString();
            }
        }
        return "";
    }

    /**
     * Gson parses a string value with Boolean.parseBoolean, so "true" gives true but 1 gives
     * false. Values that cannot be read give false.
     */
    private boolean bool(JsonObject object, String key) {
        try {
            return object != null && object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A key whose value fails to parse is skipped and the next key is tried. For example,
     * {"unlockCoin":"abc","price":5} gives 5.
     */
    private int intValue(JsonObject object, String... keys) {
        for (String key : keys) {
            try {
                if (object != null && object.has(key) && !object.get(key).isJsonNull()) {
                    return object.get(key).getAsInt();
                }
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    private JsonObject object(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : null;
    }

    private boolean success(JsonObject object) {
        if (object == null || !object.has("code") || object.get("code").isJsonNull()) {
            return true;
        }
        try {
            int code = object.get("code").getAsInt();
            return code == 0 || code == 200 || code == 20000;
        } catch (Exception e) {
            String code = object.get("code").getAsString();
            return "0".equals(code) || "200".equals(code) || "20000".equals(code);
        }
    }

    /**
     * Joins the primitive tags with " / " and skips nulls and nested values. For example,
     * ["a",null,"b"] gives "a / b".
     */
    private String tags(JsonObject object) {
        if (object == null || !object.has("tags") || !object.get("tags").isJsonArray()) {
            return "";
        }
        JsonArray array = object.getAsJsonArray("tags");
        StringBuilder builder = new StringBuilder();
        for (JsonElement element : array) {
            if (element.isJsonNull() || !element.isJsonPrimitive()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(" / ");
            }
            builder.append(element.getAsString());
        }
        return builder.toString();
    }

    /**
     * Locale.ROOT keeps the decimal point a dot on every device locale. For example, 25000 gives
     * "2.5w".
     */
    private String formatCount(int count) {
        return count >= 10000 ? String.format(Locale.ROOT, "%.1fw", count / 10000f) : String.valueOf(count);
    }

    private String firstNonEmpty(String a, String b) {
        return a == null || a.isEmpty() ? b : a;
    }
}
