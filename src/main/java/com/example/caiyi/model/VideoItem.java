/*
 * One short video with author, media URLs and text. Likes and comments are held both as display
 * strings and as int values, and the item also carries followed and liked flags.
 */
package com.example.caiyi.model;

public class VideoItem {
    public String id;
    public long authorId;
    public String title;
    public String author;
    public String avatar;
    public String cover;
    public String videoUrl;
    public String desc;
    public String likes;
    public String comments;
    public String shares;
    public String music;
    public String category;
    public String categoryCode;
    public int likeCountValue;
    public int commentCountValue;
    public boolean followed;
    public boolean liked;
}
