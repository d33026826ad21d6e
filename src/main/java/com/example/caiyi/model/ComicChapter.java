/*
 * One chapter entry of a comic, with its number, price and access flags.
 */
package com.example.caiyi.model;

public class ComicChapter {
    public String id;
    public String title;
    public int chapterNo;
    public int price;
    public boolean isFree;
    public boolean isUnlocked;
}
