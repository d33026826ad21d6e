/*
 * Drives HomeRepository, VideoInteractionRepository and ProfileRepository against the backend's
 * Store. Each test logs in, edits the store directly, and then checks both what the repositories
 * return and what they leave in the store. Refusals are checked as false or null results with the
 * store left unchanged. The ids helper turns a page of VideoItem into numeric ids, so feed order
 * can be compared as one list.
 */
package com.example.caiyi.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.model.CommentItem;
import com.example.caiyi.model.VideoItem;

import org.junit.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import backend.Store;

/** The rules under the feed: category codes, paging, the item parser and what counts as a failed like, comment or follow. */
public class FeedRulesTest extends AppTestBase {

    @Test
    public void categoryNamesResolveToServerCodesAndItemsCarryTheViewersState() {
        login("13800000001");
        Store.Video popular = store.videos.get(11L);
        // Gives video 11 exactly 12,345 likes so its count comes back abbreviated: 12345 shows as
        // "1.2w", while likeCountValue keeps the exact number.
        for (long fan = 1; fan <= 12345; fan++) popular.likedBy.add(fan);
        // This extra category does not appear in the names getCategories returns below, so the
        // repository leaves it out of its list.
        store.categories.add(new Store.Category("", "nameless"));
        HomeRepository repository = new HomeRepository();

        // Until the categories are loaded every name means "all".
        assertEquals(List.of(14L, 13L, 12L, 11L, 10L, 9L, 8L, 7L, 6L, 5L), ids(repository.getVideos(app(), "美食", 1, 10)));
        assertEquals(List.of("全部", "搞笑", "美食", "旅行"), repository.getCategories(app()));
        // Once the categories are loaded, the name resolves to its code, so only that category's
        // videos come back, still in descending id order.
        List<VideoItem> food = repository.getVideos(app(), "美食", 1, 10);
        assertEquals(List.of(14L, 11L, 8L, 5L, 2L), ids(food));
        // Page 2 at size 10 holds what is left after ids 14 down to 5, that is ids 4 to 1.
        assertEquals(List.of(4L, 3L, 2L, 1L), ids(repository.getVideos(app(), "全部", 2, 10)));
        // An unknown name falls back to all videos, which fills a whole first page of 10.
        assertEquals(10, repository.getVideos(app(), "没有这个分类", 1, 10).size());

        // Index 4 is video 2, which the logged-in user already likes, so the item carries the
        // viewer's own liked and followed state.
        VideoItem liked = food.get(4);
        assertEquals("美食", liked.category);
        assertEquals(10002L, liked.authorId);
        assertEquals("阿木", liked.author);
        assertEquals("原声 - 阿木", liked.music);
        assertTrue(liked.liked);
        assertEquals("1", liked.likes);
        assertEquals("2", liked.comments);
        assertFalse(liked.followed);
        assertTrue(food.get(0).videoUrl.endsWith("/media/placeholder.mp4"));
        assertEquals("1.2w", food.get(1).likes);
        assertEquals(12345, food.get(1).likeCountValue);
        // The first travel video's author is one the viewer follows, unlike author 10002 above, so
        // followed is true here.
        assertTrue(repository.getVideos(app(), "旅行", 1, 10).get(0).followed);
    }

    @Test
    public void refusalsCountAsFailures() {
        Store.User me = login("13800000001");
        Store.Video withdrawn = store.videos.get(14L);
        // As a draft, video 14 is visible only to its author, who is not the logged-in user, so
        // liking, commenting on and listing it are all refused.
        withdrawn.status = "draft";
        VideoInteractionRepository interactions = new VideoInteractionRepository();

        // A refusal comes back as false or null rather than an exception, and the lines below
        // check the store was not touched.
        assertFalse(interactions.likeVideo("14", true));
        assertNull(interactions.addComment("14", "还在吗"));
        assertTrue(interactions.getComments("14").isEmpty());
        assertTrue(withdrawn.likedBy.isEmpty());
        // A blank comment comes back as code 400 in an HTTP 200 answer.
        assertNull(interactions.addComment("12", "   "));
        // Neither refused comment was stored, so the store still holds its 4 comments.
        assertEquals(4, store.comments.size());
        // Following oneself is refused with code 1003.
        assertFalse(new ProfileRepository().followUser(me.id, true));
        assertFalse(me.followings.contains(me.id));
    }

    @Test
    public void commentTextTravelsVerbatimAndCommentsParse() {
        login("13800000001");
        VideoInteractionRepository interactions = new VideoInteractionRepository();
        // Quotes, a newline, a tab and backslashes check that the text passes through JSON
        // encoding and decoding unchanged.
        String text = "他说\"好\"\n\t路径 C:\\视频";

        CommentItem sent = interactions.addComment("12", text);
        assertEquals(text, sent.content);
        // The newest comment sits at index 0 of store.comments.
        assertEquals(text, store.comments.get(0).content);
        assertEquals("小彩", sent.nickname);
        // substring(5) drops the four-digit year and its dash from today's ISO date, leaving the
        // month-day form the item shows.
        assertEquals(LocalDate.now().toString().substring(5), sent.time);
        assertEquals("0", sent.likeCount);

        List<CommentItem> comments = interactions.getComments("1");
        assertEquals(2, comments.size());
        assertEquals("阿木", comments.get(0).nickname);
        assertEquals("太好笑了哈哈哈", comments.get(0).content);
        assertEquals("拍得真好", comments.get(1).content);
        assertTrue(comments.get(1).avatar.endsWith("/media/avatar-10003.png"));
    }

    /**
     * Parses each item's string id to a Long, so a whole page can be compared with List.of(...); a
     * non-numeric id would throw NumberFormatException.
     */
    private static List<Long> ids(List<VideoItem> videos) {
        List<Long> ids = new ArrayList<>();
        for (VideoItem v : videos) ids.add(Long.parseLong(v.id));
        return ids;
    }
}
