/*
 * Details of one live room; unlike LiveItem, it holds status as the LiveRoomStatus enum and adds a
 * notice.
 */
package com.example.caiyi.model;

public class LiveRoomInfo {
    public String roomId;
    public String anchorId;
    public String anchorName;
    public String backgroundImageUrl;
    public String cover;
    public String notice;
    public String statusText;
    public int onlineCount;
    public boolean followed;
    public LiveRoomStatus status;
}
