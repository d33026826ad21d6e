/*
 * Loads the comics home feed and splits it into one banner item and a list of recently updated
 * items. getAnimeList makes the network call and also stores the parsed banner in a field.
 * getBanner only returns what the last getAnimeList call stored, and returns null before any call
 * or after a failed one. Every failure, including a reply with no data object, gives an empty list
 * instead of an exception.
 */
package com.example.caiyi.repository;

import android.content.Context;

import com.example.caiyi.model.AnimeItem;
import com.example.caiyi.network.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class AnimeRepository {
    /**
     * Written only by getAnimeList. Any path that fails resets it to null, so a stale banner never
     * survives a failed load.
     */
    private AnimeItem banner;

    public List<AnimeItem> getAnimeList(Context context) {
        try {
            JsonObject response = ApiClient.get("/api/app/comics/home", null);
            // The data value has to be a JSON object. An array or a primitive is handled the same
            // way as a missing value.
            JsonObject data = response.has("data") && response.get("data").isJsonObject() ? response.getAsJsonObject("data") : null;
            if (data == null) {
                banner = null;
                return new ArrayList<>();
            }
            // Each list is read from the first of its candidate keys whose value is an array.
            banner = parseBanner(firstArray(data, "bannerList", "banners"));
            return parseRecent(firstArray(data, "recentUpdateList", "list", "records", "items"));
        } catch (Exception ignored) {
            banner = null;
            return new ArrayList<>();
        }
    }

    public AnimeItem getBanner() {
        return banner;
    }

    private AnimeItem parseBanner(JsonArray array) {
        // Only the first banner entry is used, and only when it is an object.
        if (array == null || array.size() == 0 || !array.get(0).isJsonObject()) {
            return null;
        }
        JsonObject object = array.get(0).getAsJsonObject();
        AnimeItem item = new AnimeItem();
        item.id = string(object, "comicId");
        item.title = string(object, "title");
        item.cover = string(object, "imageUrl");
        // Banner items have a single image, so the cover URL doubles as the banner URL.
        item.banner = item.cover;
        return item;
    }

    private List<AnimeItem> parseRecent(JsonArray array) {
        List<AnimeItem> items = new ArrayList<>();
        if (array == null) {
            return items;
        }
        for (JsonElement element : array) {
            // Elements that are not objects are skipped, so a mixed array still yields its valid
            // items.
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            AnimeItem item = new AnimeItem();
            item.id = string(object, "id");
            item.title = string(object, "title");
            item.cover = string(object, "coverUrl");
            item.latest = string(object, "latestChapterTitle");
            item.author = string(object, "author");
            item.score = string(object, "score");
            items.add(item);
        }
        return items;
    }

    /**
     * Missing or null keys give "" rather than null.
     */
    private String string(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    private JsonArray firstArray(JsonObject object, String... keys) {
        if (object == null) {
            return null;
        }
        for (String key : keys) {
            if (object.has(key) && object.get(key).isJsonArray()) {
                return object.getAsJsonArray(key);
            }
        }
        return null;
    }
}
