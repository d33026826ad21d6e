package com.example.caiyi.ui.message;

/**
 * One notice for the signed-in user. type is "follow", "like" or "comment"; content is the
 * comment text, empty for the other types.
 */
public class MessageItem {
    public String type;
    public String fromNickname;
    public String fromAvatarUrl;
    public String content;
    public String videoTitle;
    /**
     * "yyyy-MM-dd", the date part of the server's createTime.
     */
    public String date;
}
