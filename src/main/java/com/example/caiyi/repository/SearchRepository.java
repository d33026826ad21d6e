/*
 * Searches videos by fetching the first 100 entries of the "all" feed and filtering them on the
 * device. Each object element is parsed by VideoInteractionRepository, and each video whose title
 * or description contains the keyword becomes one display line. Errors from the request reach the
 * caller.
 */
package com.example.caiyi.repository;

import com.example.caiyi.network.ApiClient;
import com.example.caiyi.network.ApiException;
import com.example.caiyi.ui.video.VideoDetailInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频搜索
 * <p>
 * 没有搜索接口，在 Feed 的前 100 条里按标题和简介匹配关键字，与视频详情的查找方式相同。
 * </p>
 */
public class SearchRepository {
    private final VideoInteractionRepository videos = new VideoInteractionRepository();

    /**
     * @return 每个匹配的视频一行："标题  @作者"；请求失败时抛出异常
     */
    public List<String> search(String keyword) throws IOException, ApiException {
        Map<String, String> query = new HashMap<>();
        query.put("categoryCode", "all");
        query.put("page", "1");
        query.put("pageSize", "100");
        JsonObject root = ApiClient.get("/api/app/videos/feed", query);
        List<String> lines = new ArrayList<>();
        for (JsonElement element : videos.listOf(root.get("data"))) {
            if (!element.isJsonObject()) {
                continue;
            }
            VideoDetailInfo video = videos.parseDetail(element.getAsJsonObject(), "");
            // Plain substring match, so Latin letters are case-sensitive.
            if (video.title.contains(keyword) || video.desc.contains(keyword)) {
                // An empty author name drops the suffix, giving only the title rather than "Title
                // @".
                lines.add(video.authorName.isEmpty() ? video.title : video.title + "  @" + video.authorName);
            }
        }
        return lines;
    }
}
