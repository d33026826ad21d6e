/*
 * Fetches the signed-in user's notices from the server and turns each JSON object into a
 * MessageItem with string fields and a date-only value. Without a token it returns an empty list
 * and sends no request, and a missing or non-array data field also yields an empty list. Network
 * and API errors from ApiClient reach the caller.
 */
package com.example.caiyi.repository;

import com.example.caiyi.network.ApiClient;
import com.example.caiyi.network.ApiException;
import com.example.caiyi.ui.message.MessageItem;
import com.example.caiyi.utils.UserSession;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息仓库
 * <p>
 * 当前登录用户收到的关注、点赞和评论通知。
 * </p>
 */
public class MessageRepository {

    /**
     * 未登录时直接返回空列表，不发请求；请求失败时抛出异常。
     */
    public List<MessageItem> getMessages() throws IOException, ApiException {
        List<MessageItem> messages = new ArrayList<>();
        // The same token ApiClient would send; without one there is no user to ask for.
        if (UserSession.getToken().isEmpty()) {
            return messages;
        }
        JsonObject root = ApiClient.get("/api/app/messages", null);
        JsonElement data = root.get("data");
        if (data == null || !data.isJsonArray()) {
            return messages;
        }
        for (JsonElement element : data.getAsJsonArray()) {
            // Elements that are not objects are skipped, so one malformed entry does not drop the
            // rest.
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject o = element.getAsJsonObject();
            MessageItem item = new MessageItem();
            item.type = string(o, "type");
            item.fromNickname = string(o, "fromNickname");
            item.fromAvatarUrl = string(o, "fromAvatarUrl");
            item.content = string(o, "content");
            item.videoTitle = string(o, "videoTitle");
            // "2024-05-01 12:30:00" gives "2024-05-01".
            String createTime = string(o, "createTime");
            // Strings of ten characters or fewer, including the empty fallback, are kept whole.
            item.date = createTime.length() > 10 ? createTime.substring(0, 10) : createTime;
            messages.add(item);
        }
        return messages;
    }

    private String string(JsonObject o, String key) {
        // Missing keys and JSON null both become "", so each field set from this helper holds a
        // string.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
