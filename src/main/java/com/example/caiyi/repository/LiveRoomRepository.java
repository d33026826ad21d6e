/*
 * Talks to one live room through ApiClient: reads its details and chat history, and posts chat
 * messages and gifts. getRoom and getMessages unwrap a data envelope when present and map fields
 * with defaults, so a sparse reply still yields a full LiveRoomInfo or message list. sendChat and
 * sendGift post a JSON body and judge the reply with success; a failed request gives an empty list
 * from getMessages and false from the send methods.
 */
package com.example.caiyi.repository;

import com.example.caiyi.model.LiveRoomInfo;
import com.example.caiyi.model.LiveRoomStatus;
import com.example.caiyi.network.ApiClient;
import com.example.caiyi.ui.live.GiftItem;
import com.example.caiyi.ui.live.LiveChatMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class LiveRoomRepository {

    public LiveRoomInfo getRoom(String roomId) {
        try {
            JsonObject json = ApiClient.get("/api/app/live/rooms/" + roomId, null);
            // Falls back to the whole response when data is absent or not an object, so a room
            // returned without an envelope is read too.
            JsonObject data = json.has("data") && json.get("data").isJsonObject()
                    ? json.getAsJsonObject("data") : json;
            return parse(data, roomId);
        } catch (Exception e) {
            // A failed request gives null, so no invented room is shown.
            return null;
        }
    }

    public List<LiveChatMessage> getMessages(String roomId) {
        try {
            JsonObject json = ApiClient.get("/api/app/live/rooms/" + roomId + "/messages", null);
            // findArray checks, in the data object or else the response itself, the keys list,
            // messages, records, rows and data in that order.
            JsonArray array = findArray(json);
            // An empty or missing list is replaced by mockMessages; only a failed request gives an
            // empty list.
            if (array == null || array.size() == 0) return mockMessages();
            List<LiveChatMessage> list = new ArrayList<>();
            for (JsonElement element : array) {
                // Elements that are neither objects nor primitives, such as nested arrays or JSON
                // nulls, are skipped.
                if (element == null || !element.isJsonObject()) {
                    if (element != null && element.isJsonPrimitive()) {
                        // A bare text element becomes a system message named by its 1-based
                        // position in the output, counting earlier messages of any kind: for
                        // ["hi", {...}, "yo"] the names are 用户1 and 用户3.
                        list.add(systemMessage("用户" + (list.size() + 1), element.getAsString()));
                    }
                    continue;
                }
                list.add(parseMessage(element.getAsJsonObject()));
            }
            // Reached when every element was skipped, for example an array holding only nested
            // arrays.
            return list.isEmpty() ? mockMessages() : list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public boolean sendChat(String roomId, String content) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("content", content);
            JsonObject json = ApiClient.post("/api/app/live/rooms/" + roomId + "/messages", body.toString());
            return success(json);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * gift.emoji is sent as giftIcon, and count is passed through unchecked, so callers own its
     * range.
     */
    public boolean sendGift(String roomId, GiftItem gift, int count) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("giftId", gift.id);
            body.addProperty("giftName", gift.name);
            body.addProperty("giftIcon", gift.emoji);
            body.addProperty("giftCount", count);
            JsonObject json = ApiClient.post("/api/app/live/rooms/" + roomId + "/gifts", body.toString());
            return success(json);
        } catch (Exception e) {
            return false;
        }
    }

    private LiveRoomInfo parse(JsonObject o, String roomId) {
        // emptyRoom is only reached for a null object; it reports LIVING, whereas parse with no
        // status field reports ANCHOR_AWAY.
        if (o == null) return emptyRoom(roomId);
        LiveRoomInfo info = new LiveRoomInfo();
        // The room id from the reply wins; the argument is the fallback, and a null argument
        // becomes an empty string through firstString.
        info.roomId = firstString(o, roomId, "id", "roomId");
        info.anchorId = string(o, "anchorId", "");
        info.anchorName = firstString(o, "小美美", "anchorName", "nickname", "userName");
        info.cover = firstString(o, "", "coverUrl", "cover");
        info.backgroundImageUrl = string(o, "backgroundImageUrl", "");
        info.followed = boolValue(o, false, "followed", "isFollowed", "anchorFollowed");
        // A missing or non-numeric onlineCount takes the fixed default 12345, the same figure
        // emptyRoom uses.
        info.onlineCount = intValue(o, "onlineCount", 12345);
        info.statusText = string(o, "statusText", "");
        info.notice = string(o, "notice", "");
        String status = string(o, "status", "");
        // Only "online" and "offline" are recognised; any other value, including an empty or
        // missing status, maps to ANCHOR_AWAY.
        info.status = "online".equals(status) ? LiveRoomStatus.LIVING
                : "offline".equals(status) ? LiveRoomStatus.ENDED : LiveRoomStatus.ANCHOR_AWAY;
        return info;
    }

    private LiveRoomInfo emptyRoom(String roomId) {
        LiveRoomInfo info = new LiveRoomInfo();
        info.roomId = roomId == null ? "" : roomId;
        info.anchorId = "";
        info.anchorName = "小美美";
        info.cover = "";
        info.backgroundImageUrl = "";
        info.followed = false;
        info.onlineCount = 12345;
        info.status = LiveRoomStatus.LIVING;
        info.statusText = "";
        info.notice = "";
        return info;
    }

    // 消息类型：1 聊天，2 系统，3 礼物
    private LiveChatMessage parseMessage(JsonObject o) {
        LiveChatMessage msg = new LiveChatMessage();
        // Chat is the default; a "system" type changes it, and a "gift" type or any non-empty
        // giftName then overrides both, so {"type":"system","giftName":"x"} is a gift.
        msg.type = LiveChatMessage.TYPE_CHAT;
        msg.userName = firstString(o, "用户", "userName", "nickname", "senderName");
        msg.content = firstString(o, "", "content", "message", "text");
        msg.replyTo = firstString(o, "", "replyTo", "replyUserName");
        msg.giftName = firstString(o, "", "giftName");
        msg.giftIcon = firstString(o, "", "giftIcon", "giftEmoji");
        // giftCount defaults to 1 and level to 0 when missing or non-numeric.
        msg.giftCount = intValue(o, "giftCount", 1);
        msg.level = intValue(o, "level", 0);
        String type = firstString(o, "", "type", "messageType");
        if ("system".equals(type)) msg.type = LiveChatMessage.TYPE_SYSTEM;
        if ("gift".equals(type) || !msg.giftName.isEmpty()) msg.type = LiveChatMessage.TYPE_GIFT;
        return msg;
    }

    private JsonArray findArray(JsonObject json) {
        if (json == null) return null;
        // The search runs in the data object when there is one, otherwise in the response itself;
        // null means no array was found.
        JsonObject data = json.has("data") && json.get("data").isJsonObject()
                ? json.getAsJsonObject("data") : json;
        String[] keys = new String[]{"list", "messages", "records", "rows", "data"};
        for (String key : keys) {
            if (data.has(key) && data.get(key).isJsonArray()) return data.getAsJsonArray(key);
        }
        if (json.has("data") && json.get("data").isJsonArray()) return json.getAsJsonArray("data");
        return null;
    }

    private boolean success(JsonObject json) {
        if (json == null) return false;
        // A reply without a code, or with a null code, counts as success; otherwise only code 0 or
        // 200 does.
        if (!json.has("code") || json.get("code").isJsonNull()) return true;
        try {
            int code = json.get("code").getAsInt();
            return code == 0 || code == 200;
        } catch (Exception e) {
            // Reached when code is text such as "ok"; a code that is an object throws here and the
            // sending method returns false.
            String code = json.get("code").getAsString();
            return "0".equals(code) || "200".equals(code);
        }
    }

    private List<LiveChatMessage> mockMessages() {
        List<LiveChatMessage> list = new ArrayList<>();
        LiveChatMessage welcome = new LiveChatMessage();
        welcome.type = LiveChatMessage.TYPE_CHAT;
        welcome.userName = "小美美";
        welcome.content = "欢迎大家来到我的直播间~";
        welcome.level = 85;
        list.add(welcome);

        LiveChatMessage chat = new LiveChatMessage();
        chat.type = LiveChatMessage.TYPE_CHAT;
        chat.userName = "大可爱";
        chat.content = "主播唱歌真好听~";
        chat.level = 32;
        list.add(chat);

        LiveChatMessage gift = new LiveChatMessage();
        gift.type = LiveChatMessage.TYPE_GIFT;
        gift.userName = "甜甜圈";
        gift.giftName = "玫瑰";
        gift.giftIcon = "🌹";
        gift.giftCount = 5;
        gift.level = 18;
        list.add(gift);

        list.add(systemMessage("用户12345", "关注了主播"));
        return list;
    }

    private LiveChatMessage systemMessage(String userName, String content) {
        LiveChatMessage msg = new LiveChatMessage();
        msg.type = LiveChatMessage.TYPE_SYSTEM;
        msg.userName = userName;
        msg.content = content;
        return msg;
    }

    private String string(JsonObject o, String key, String fallback) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    /**
     * Empty values count as absent, so keys are tried until one gives non-empty text; a null
     * fallback is turned into an empty string.
     */
    private String firstString(JsonObject o, String fallback, String... keys) {
        for (String key : keys) {
            String value = string(o, key, "");
            if (!value.isEmpty()) return value;
        }
        return fallback == null ? "" : fallback;
    }

    private int intValue(JsonObject o, String key, int fallback) {
        try {
            return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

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
}
