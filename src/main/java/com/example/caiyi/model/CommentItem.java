/*
 * One comment with nickname, avatar, text, time and like count, all held as strings.
 */
package com.example.caiyi.model;

public class CommentItem {
    public String id;
    public String nickname;
    public String avatar;
    public String content;
    public String time;
    public String likeCount;
}
