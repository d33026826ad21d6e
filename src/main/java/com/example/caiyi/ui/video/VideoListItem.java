/*
 * Row model for the video lists. The String count fields are display text bound straight into
 * rows, while the int count fields carry the numbers handed to the detail screen.
 */
package com.example.caiyi.ui.video;

public class VideoListItem {
    public String id;
    public long authorId;
    public String coverUrl;
    public String videoUrl;
    public String title;
    public String date;
    public String duration;
    public String playCount;
    public String likeCount;
    public String commentCount;
    public String authorName;
    public String authorAvatar;
    public String desc;
    public int likeCountValue;
    public int commentCountValue;
    public boolean liked;
    public boolean followed;

    /**
     * Short form that sets id and videoUrl to empty strings and authorId to 0. A detail screen
     * opened from such a row skips its detail request, shows only the cover, and hides the follow
     * button.
     */
    public VideoListItem(String coverUrl, String title, String date, String duration, String playCount, String likeCount, String commentCount) {
        this("", 0, coverUrl, "", title, date, duration, playCount, likeCount, commentCount);
    }

    public VideoListItem(String id, long authorId, String coverUrl, String videoUrl, String title, String date, String duration, String playCount, String likeCount, String commentCount) {
        this.id = id;
        this.authorId = authorId;
        this.coverUrl = coverUrl;
        this.videoUrl = videoUrl;
        this.title = title;
        this.date = date;
        this.duration = duration;
        this.playCount = playCount;
        this.likeCount = likeCount;
        this.commentCount = commentCount;
    }
}
