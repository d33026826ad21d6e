/*
 * Comic details with their chapter list. The list is final and starts empty, so callers fill it in
 * place.
 */
package com.example.caiyi.model;

import java.util.ArrayList;
import java.util.List;

public class ComicDetail {
    public String id;
    public String title;
    public String coverUrl;
    public String score;
    public String readCount;
    public String statusText;
    public String latestChapterTitle;
    public String description;
    public String author;
    public String tags;
    public final List<ComicChapter> chapters = new ArrayList<>();

    /**
     * Walks the chapters in list order and returns the id of the first one that is free or
     * unlocked. If none is, it falls back to the first chapter's id, and it returns "" for an
     * empty list.
     */
    public String firstReadableChapterId() {
        if (chapters.isEmpty()) {
            return "";
        }
        for (ComicChapter chapter : chapters) {
            if (chapter.isFree || chapter.isUnlocked) {
                return chapter.id;
            }
        }
        return chapters.get(0).id;
    }
}
