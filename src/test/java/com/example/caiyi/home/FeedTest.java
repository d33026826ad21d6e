/*
 * Exercises the Home recommend feed against the backend Store: category chips, paging and
 * playback, a page answered for a category already left, liking with a refused like rolled back,
 * commenting in the sheet, and following an author. Each test seeds or changes store data,
 * launches MainActivity, and waits on the adapter and view holders rather than on fixed delays.
 * swipeTo scrolls like a finger and waits until the item's top sits at the list's top with
 * scrolling idle, and ids reads the adapter's string ids back as longs to compare with the store.
 */
package com.example.caiyi.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.adapter.VideoAdapter;
import com.example.caiyi.adapter.holder.VideoViewHolder;
import com.example.caiyi.ui.login.LoginActivity;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Store;

/** The recommend feed on Home (J2 watch, J3 like, J4 comment, J5 follow), against the stand-in. */
public class FeedTest extends AppTestBase {

    @Test
    public void feedShowsCategoriesPlaysPagesAndSwitchesCategory() {
        addFakeAvcDecoder();
        // A category with no videos is added before launch, so its chip appears last and picking
        // it later shows the empty view.
        store.categories.add(new Store.Category("舞蹈", "dance"));
        MainActivity main = launch(MainActivity.class);
        RecyclerView chips = main.findViewById(R.id.category_list);
        RecyclerView feed = main.findViewById(R.id.video_list);
        waitUntil("first page", () -> feed.getAdapter().getItemCount() == 10);
        assertEquals(List.of("全部", "搞笑", "美食", "旅行", "舞蹈"), chipNames(chips));
        // The store's 14 videos come newest first in pages of 10: ids 14 to 5 now, 4 to 1 once
        // page 2 arrives.
        assertEquals(List.of(14L, 13L, 12L, 11L, 10L, 9L, 8L, 7L, 6L, 5L), ids(feed));
        VideoViewHolder first = (VideoViewHolder) feed.findViewHolderForAdapterPosition(0);
        assertEquals("@阿木", first.author.getText().toString());
        assertEquals("家常炒饭，喜欢就点个赞吧", first.title.getText().toString());

        // The snapped video is fetched from the stand-in, decoded and played; the cover goes away.
        // Robolectric's SurfaceView has no real Surface, so decoded frames are skipped, not drawn.
        ExoPlayer player = (ExoPlayer) first.playerView.getPlayer();
        advanceUntil("first video plays", () -> player.isPlaying() && player.getCurrentPosition() > 0
                && player.getVideoDecoderCounters() != null && player.getVideoDecoderCounters().skippedOutputBufferCount > 0);
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals("video/avc", player.getVideoFormat().sampleMimeType);
        assertEquals(View.GONE, first.cover.getVisibility());

        // Settling near the end plays that video and loads page 2.
        VideoViewHolder tenth = swipeTo(feed, 9);
        advanceUntil("second page", () -> feed.getAdapter().getItemCount() == 14);
        assertEquals(List.of(4L, 3L, 2L, 1L), ids(feed).subList(10, 14));
        // The tenth row gets the same player instance as the first, so one ExoPlayer moves to
        // whichever row has settled.
        advanceUntil("tenth video plays", () -> tenth.playerView.getPlayer() == player && player.isPlaying());

        chip(chips, "美食").performClick();
        advanceUntil("food videos", () -> feed.getAdapter().getItemCount() == 5);
        List<Long> food = new ArrayList<>();
        // The expected food list is read from the store in feed order, so the test follows its
        // data rather than fixed ids.
        store.feed("food").forEach(v -> food.add(v.id));
        assertEquals(food, ids(feed));
        assertEquals(View.GONE, main.findViewById(R.id.empty_view).getVisibility());

        chip(chips, "舞蹈").performClick();
        advanceUntil("empty view", () -> main.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, feed.getVisibility());
        assertEquals(0, feed.getAdapter().getItemCount());
    }

    @Test
    public void aPageOfTheCategoryLeftBehindIsDropped() {
        store.categories.add(new Store.Category("舞蹈", "dance"));
        synchronized (store) {
            // Every video with an id above 2 moves to dance: with ids 1 to 14 that gives 12 dance
            // videos, so dance loads 10 on page 1 and 2 on page 2.
            store.videos.values().forEach(v -> v.categoryCode = v.id > 2 ? "dance" : v.categoryCode);
        }
        MainActivity main = launch(MainActivity.class);
        RecyclerView chips = main.findViewById(R.id.category_list);
        RecyclerView feed = main.findViewById(R.id.video_list);
        waitUntil("first page", () -> feed.getAdapter().getItemCount() == 10);
        synchronized (store) {
            // Page 2 of 全部 is asked for and held at the stand-in while 舞蹈 is picked.
            swipeTo(feed, 9);
            chip(chips, "舞蹈").performClick();
        }
        List<Long> dance = new ArrayList<>();
        store.feed("dance").forEach(v -> dance.add(v.id));
        // The late page of 全部 must be dropped: the list has to equal dance page 1 exactly and
        // start from its first row, with no 全部 items and no kept scroll position.
        advanceUntil("dance page 1 from its top", () -> {
            RecyclerView.ViewHolder top = feed.findViewHolderForAdapterPosition(0);
            return ids(feed).equals(dance.subList(0, 10)) && top != null && top.itemView.getTop() == 0;
        });
        swipeTo(feed, 9);
        // Scrolling to the tenth dance item loads the remaining 2, making 12.
        advanceUntil("dance page 2", () -> feed.getAdapter().getItemCount() == 12);
        assertEquals(dance, ids(feed));
    }

    @Test
    public void likeAndUnlikeFeedVideos() {
        Store.User me = login("13800000001");
        Store.Video top = store.videos.get(14L), second = store.videos.get(13L);
        // Video 13 is marked liked by me on both the video and the user; with my liked list
        // already holding video 2, it becomes 13, 2 before launch.
        second.likedBy.add(me.id);
        me.likedVideoIds.add(0, second.id);
        MainActivity main = launch(MainActivity.class);
        RecyclerView feed = main.findViewById(R.id.video_list);
        waitUntil("feed", () -> feed.getAdapter().getItemCount() == 10);

        VideoViewHolder row = (VideoViewHolder) feed.findViewHolderForAdapterPosition(0);
        assertLike(row, R.drawable.icon_like, "0");
        row.likeAction.performClick();
        // The icon and count change at once on tap, before the store has recorded the like, which
        // the next wait confirms. A new like goes to the front: 14, 13, 2.
        assertLike(row, R.drawable.icon_like_select, "1");
        waitUntil("liked on the stand-in", () -> top.likedBy.contains(me.id));
        assertEquals(List.of(14L, 13L, 2L), me.likedVideoIds);

        VideoViewHolder next = swipeTo(feed, 1);
        assertLike(next, R.drawable.icon_like_select, "1");
        next.likeAction.performClick();
        assertLike(next, R.drawable.icon_like, "0");
        waitUntil("unliked on the stand-in", () -> second.likedBy.isEmpty());
        // Unliking removes 13 from the middle, leaving 14, 2.
        assertEquals(List.of(14L, 2L), me.likedVideoIds);

        // The stand-in refuses a withdrawn video: the feed takes the like back.
        Store.Video withdrawn = store.videos.get(12L);
        synchronized (store) {
            // Set under the store's monitor, as other changes to shared store data are.
            withdrawn.status = "draft";
        }
        VideoViewHolder third = swipeTo(feed, 2);
        third.likeAction.performClick();
        // The like shows at once, then the failure toast arrives and the icon and count return to
        // unliked, with no like stored.
        assertLike(third, R.drawable.icon_like_select, "1");
        waitForToast("点赞失败，请稍后再试");
        assertLike(third, R.drawable.icon_like, "0");
        assertTrue(withdrawn.likedBy.isEmpty());
    }

    @Test
    public void commentOnAFeedVideo() {
        Store.User me = login("13800000001");
        // Both comments go to the front of the list, so 9002 is newest and shows first, and the
        // row's count reads 2.
        store.comments.add(0, comment(9001, 10002, "第一条"));
        store.comments.add(0, comment(9002, 10003, "第二条"));
        MainActivity main = launch(MainActivity.class);
        RecyclerView feed = main.findViewById(R.id.video_list);
        waitUntil("feed", () -> feed.getAdapter().getItemCount() == 10);
        VideoViewHolder row = (VideoViewHolder) feed.findViewHolderForAdapterPosition(0);
        assertEquals("2", row.commentCount.getText().toString());

        row.commentAction.performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        RecyclerView list = sheet.findViewById(R.id.comment_list);
        waitUntil("comments", () -> list.getAdapter().getItemCount() == 2);
        assertComment(list, 0, "主播小鹿", "第二条");
        assertComment(list, 1, "阿木", "第一条");
        // The time column shows only the month and day of createTime.
        assertEquals("05-01", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.time));

        EditText input = sheet.findViewById(R.id.comment_input);
        sheet.findViewById(R.id.btn_send_comment).performClick();
        // Sending with an empty input only shows a toast; the stored count stays at 2.
        waitForToast("请输入评论内容");
        assertEquals(2, store.commentCount(14));

        // Surrounding spaces are trimmed: the sheet and the store both get 真香, the input is
        // cleared and the row's count rises to 3.
        input.setText("  真香  ");
        sheet.findViewById(R.id.btn_send_comment).performClick();
        waitForToast("评论成功");
        assertEquals(3, list.getAdapter().getItemCount());
        assertComment(list, 0, "小彩", "真香");
        assertComment(list, 1, "主播小鹿", "第二条");
        assertEquals("", input.getText().toString());
        assertEquals("3", row.commentCount.getText().toString());
        Store.Comment sent = store.comments.get(0);
        assertEquals("真香", sent.content);
        assertEquals(me.id, sent.userId);
        assertEquals(14L, sent.videoId);

        // A second tap while a comment is on its way sends nothing more.
        input.setText("再来一份");
        View send = sheet.findViewById(R.id.btn_send_comment);
        send.performClick();
        send.performClick();
        // Two taps in a row add a single comment: the count reaches 4, not 5, and the input is
        // enabled once the reply is in.
        waitUntil("sent once", () -> list.getAdapter().getItemCount() == 4 && input.isEnabled());
        // Draining outstanding replies before counting makes sure a second request could not still
        // arrive after the check.
        idleForReplies();
        assertEquals(4, store.commentCount(14));
    }

    @Test
    public void followAuthorFromTheFeed() {
        Store.User author = store.users.get(10002L);
        MainActivity guestMain = launch(MainActivity.class);
        RecyclerView guestFeed = guestMain.findViewById(R.id.video_list);
        waitUntil("guest feed", () -> guestFeed.getAdapter().getItemCount() == 10);
        ((VideoViewHolder) guestFeed.findViewHolderForAdapterPosition(0)).followButton.performClick();
        idle();
        // As a guest the follow button opens LoginActivity and the author gains no fan.
        next(LoginActivity.class);
        assertFalse(author.fans.contains(10001L));

        Store.User me = login("13800000001");
        MainActivity main = launch(MainActivity.class);
        RecyclerView feed = main.findViewById(R.id.video_list);
        waitUntil("feed", () -> feed.getAdapter().getItemCount() == 10);
        // Video 13 is my own and video 12's author is already followed: neither offers the button.
        assertEquals(View.GONE, swipeTo(feed, 1).followButton.getVisibility());
        assertEquals(View.GONE, swipeTo(feed, 2).followButton.getVisibility());

        VideoViewHolder row = swipeTo(feed, 0);
        assertEquals(View.VISIBLE, row.followButton.getVisibility());
        row.followButton.performClick();
        // The button hides as soon as it is tapped; waiting for it to be enabled and for the fan
        // to be recorded lets the follow request finish before the checks.
        assertEquals(View.GONE, row.followButton.getVisibility());
        waitUntil("followed on the stand-in", () -> row.followButton.isEnabled() && author.fans.contains(me.id));
        assertTrue(me.followings.contains(author.id));
        assertEquals(View.GONE, row.followButton.getVisibility());
        // Logged in, following starts no activity, so no login screen is queued.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** Scrolls the feed as a swipe would, until that item has settled on screen. */
    private static VideoViewHolder swipeTo(RecyclerView feed, int position) {
        // smoothScrollToPosition animates over time, so time is advanced until scrolling is idle
        // and the item's top is at 0, the snapped position.
        feed.smoothScrollToPosition(position);
        advanceUntil("item " + position, () -> {
            RecyclerView.ViewHolder holder = feed.findViewHolderForAdapterPosition(position);
            return feed.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && holder != null && holder.itemView.getTop() == 0;
        });
        return (VideoViewHolder) feed.findViewHolderForAdapterPosition(position);
    }

    private static List<String> chipNames(RecyclerView chips) {
        // Names are read from the laid-out children, so a layout pass comes first.
        layOut(chips);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) names.add(((TextView) chips.getChildAt(i)).getText().toString());
        return names;
    }

    private static View chip(RecyclerView chips, String name) {
        // A name not in the list gives index -1, and getChildAt then returns null.
        return chips.getChildAt(chipNames(chips).indexOf(name));
    }

    private static List<Long> ids(RecyclerView feed) {
        VideoAdapter adapter = (VideoAdapter) feed.getAdapter();
        List<Long> ids = new ArrayList<>();
        // Adapter item ids are strings; parsing them as long lets them be compared with store ids.
        for (int i = 0; i < adapter.getItemCount(); i++) ids.add(Long.parseLong(adapter.getItem(i).id));
        return ids;
    }

    private static void assertLike(VideoViewHolder row, int icon, String count) {
        // getCreatedFromResId reports the drawable resource the icon was loaded from, which tells
        // the liked icon from the plain one.
        assertEquals(icon, shadowOf(row.likeIcon.getDrawable()).getCreatedFromResId());
        assertEquals(count, row.likeCount.getText().toString());
    }

    private static void assertComment(RecyclerView list, int position, String nickname, String content) {
        layOut(list);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(nickname, text(row, R.id.nickname));
        assertEquals(content, text(row, R.id.content));
    }

    private static Store.Comment comment(long id, long userId, String content) {
        Store.Comment c = new Store.Comment();
        c.id = id;
        // Every seeded comment belongs to video 14, the top of the feed.
        c.videoId = 14;
        c.userId = userId;
        c.content = content;
        c.createTime = "2024-05-01 10:00:00";
        return c;
    }
}
