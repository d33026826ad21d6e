/*
 * Plain data for one anime entry, with every field held as a string, including score.
 */
package com.example.caiyi.model;

public class AnimeItem {
    public String id;
    public String title;
    public String cover;
    public String banner;
    public String score;
    public String latest;
    public String author;
    public String desc;
}
