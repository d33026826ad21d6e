/*
 * A plain data holder for one work in the profile grid. The two shorter constructors chain to the
 * full one, filling the fields they leave out with empty strings and an author id of 0.
 */
package com.example.caiyi.ui.profile;

public class WorkItem {
    public String id;
    public long authorId;
    public String coverUrl;
    public String videoUrl;
    public String title;
    public String playCount;

    public WorkItem(String coverUrl, String title, String playCount) {
        this("", coverUrl, "", title, playCount);
    }

    public WorkItem(String id, String coverUrl, String videoUrl, String title, String playCount) {
        this(id, 0, coverUrl, videoUrl, title, playCount);
    }

    public WorkItem(String id, long authorId, String coverUrl, String videoUrl, String title, String playCount) {
        this.id = id;
        this.authorId = authorId;
        this.coverUrl = coverUrl;
        this.videoUrl = videoUrl;
        this.title = title;
        this.playCount = playCount;
    }
}
