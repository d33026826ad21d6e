/*
 * Mutable holder for one video's detail state, filled from launch extras or a detail reply and
 * merged field by field.
 */
package com.example.caiyi.ui.video;

public class VideoDetailInfo {
    public String id;
    public String title;
    public String coverUrl;
    public String videoUrl;
    public String authorAvatar;
    public String authorName;
    public String publishDate;
    public String desc;
    public int likeCount;
    public int commentCount;
    public long authorId;
    public boolean liked;
    public boolean followed;
}
