/*
 * Reading data for one chapter: image URL, access flags, coin unlock cost and the id of the
 * following chapter.
 */
package com.example.caiyi.model;

public class ChapterDetail {
    public String chapterId;
    public String comicTitle;
    public String chapterTitle;
    public String longImageUrl;
    public boolean isFree;
    public boolean isUnlocked;
    public int unlockCoin;
    public String nextChapterId;
}
