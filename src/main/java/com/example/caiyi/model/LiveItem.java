/*
 * One live room as listed: room and anchor ids, cover, tag, status as text, online count and a
 * followed flag.
 */
package com.example.caiyi.model;

public class LiveItem {
    public String roomId;
    public String title;
    public String cover;
    public String backgroundImageUrl;
    public String anchorName;
    public String anchorId;
    public String avatar;
    public String tag;
    public String statusText;
    public String status;
    public int onlineCount;
    public boolean followed;
}
