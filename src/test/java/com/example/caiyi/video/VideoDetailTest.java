/*
 * Walks one liked video's detail screen. It opens the screen from the liked list, checks that the
 * description is replaced by a fresh server copy, then drives playback, pausing, the rewind at the
 * end, unlike and like, following the author, the comments sheet and the more-actions sheet. After
 * each step it checks both the UI and the backend store. Blocks synchronized on store hold back
 * the backend's answers, so a reply can arrive only after the sheet or screen that asked for it is
 * gone.
 */
package com.example.caiyi.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.R;
import com.example.caiyi.ui.video.VideoDetailActivity;
import com.example.caiyi.ui.video.VideoLikeListActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Set;

import backend.Store;

/** J17: a liked video's detail: playback, like, follow the author, the comments and more-actions sheets. */
public class VideoDetailTest extends AppTestBase {

    @Test
    public void likedVideoPlaysAndTakesLikesFollowsAndComments() {
        addFakeAvcDecoder();
        login("13800000001");
        VideoLikeListActivity likedScreen = launch(VideoLikeListActivity.class);
        RecyclerView liked = likedScreen.findViewById(R.id.video_like_list);
        // At this point the user likes only video 2, so the list has one row.
        waitUntil("liked", () -> liked.getAdapter().getItemCount() == 1);
        // The description changes after the list has loaded, so only the detail screen's own fetch
        // can show the new text.
        synchronized (store) {
            store.videos.get(2L).description = "汤头熬了六个小时";
        }
        rowOf(liked, 0).performClick(); // 一碗热汤面 by 阿木
        VideoDetailActivity detail = next(VideoDetailActivity.class);
        assertEquals("一碗热汤面", text(detail, R.id.tv_title));
        assertEquals("@阿木", text(detail, R.id.tv_author));
        waitUntil("server copy", () -> "汤头熬了六个小时".equals(text(detail, R.id.tv_desc)));

        Player player = ((PlayerView) detail.findViewById(R.id.player_view)).getPlayer();
        View cover = detail.findViewById(R.id.iv_cover);
        View pause = detail.findViewById(R.id.iv_pause);
        // advanceUntil moves playback forward; a ready state together with a hidden cover marks
        // that playback has started.
        advanceUntil("playback", () -> player.getPlaybackState() == Player.STATE_READY && cover.getVisibility() == View.GONE);
        assertTrue(player.isPlaying());
        // Each tap on the player toggles play and pause, and the pause icon shows only while
        // paused.
        click(detail, R.id.player_view);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, pause.getVisibility());
        click(detail, R.id.player_view);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, pause.getVisibility());
        // At its end the video rewinds and waits for a tap instead of playing again.
        advanceUntil("the end", () -> pause.getVisibility() == View.VISIBLE);
        advanceUntil("rewound", () -> player.getPlaybackState() == Player.STATE_READY);
        // Another 500 ms of idling confirms that the player does not restart on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        click(detail, R.id.player_view);
        assertTrue(player.isPlaying());

        Set<Long> likedBy = store.videos.get(2L).likedBy;
        // The count changes at once, before the backend answers, so only the store change is
        // polled.
        click(detail, R.id.like_action);
        assertEquals("0", text(detail, R.id.tv_like_count));
        waitUntil("unliked", () -> !likedBy.contains(10001L));
        click(detail, R.id.like_action);
        assertEquals("1", text(detail, R.id.tv_like_count));
        waitUntil("liked", () -> likedBy.contains(10001L));

        TextView follow = detail.findViewById(R.id.btn_follow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        // The button hides at once and is enabled again when the request finishes; the wait checks
        // both that and the author's fans in the store.
        click(detail, R.id.btn_follow);
        assertEquals(View.GONE, follow.getVisibility());
        waitUntil("followed", () -> follow.isEnabled() && store.users.get(10002L).fans.contains(10001L));

        FragmentManager fm = detail.getSupportFragmentManager();
        click(detail, R.id.comment_action);
        View sheet = fm.findFragmentByTag("comments").requireView();
        RecyclerView comments = sheet.findViewById(R.id.comment_list);
        // The sheet loads video 2's two existing comments asynchronously.
        waitUntil("comments", () -> comments.getAdapter().getItemCount() == 2);
        assertEquals("求地址", text(rowOf(comments, 0), R.id.content));
        assertEquals("小彩", text(rowOf(comments, 1), R.id.nickname));
        assertEquals("看饿了", text(rowOf(comments, 1), R.id.content));
        // Sending an empty input is stopped on the device with a toast.
        sheet.findViewById(R.id.btn_send_comment).performClick();
        idle();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        EditText input = sheet.findViewById(R.id.comment_input);
        input.setText("汤底看起来很鲜");
        sheet.findViewById(R.id.btn_send_comment).performClick();
        // The input is disabled while a comment is sending; the send is done once it is enabled
        // again and the new comment heads the list.
        waitUntil("sent", () -> comments.getAdapter().getItemCount() == 3 && input.isEnabled());
        assertEquals("汤底看起来很鲜", text(rowOf(comments, 0), R.id.content));
        assertEquals("", input.getText().toString());
        Store.Comment sent = store.comments.get(0);
        assertEquals("汤底看起来很鲜", sent.content);
        assertEquals(2L, sent.videoId);
        assertEquals(10001L, sent.userId);
        // The sheet is closed before the reply to another comment comes.
        input.setText("再来一碗");
        // The click and the close happen while the backend's handler is held back by the store
        // lock, so the reply can only come after the sheet is gone.
        synchronized (store) {
            sheet.findViewById(R.id.btn_send_comment).performClick();
            sheet.findViewById(R.id.btn_close).performClick();
            idle();
        }
        assertNull(fm.findFragmentByTag("comments"));
        // Once the lock is released, the request is served: video 2 reaches 4 comments even though
        // no sheet is left to show the new one.
        waitUntil("stored", () -> store.commentCount(2) == 4);
        idleForReplies();

        int[] actions = {R.id.action_share, R.id.action_report, R.id.action_dislike};
        String[] toasts = {"分享", "举报", "不感兴趣"};
        // Each of the three actions shows its own toast and dismisses the sheet.
        for (int i = 0; i < actions.length; i++) {
            click(detail, R.id.more_action);
            fm.findFragmentByTag("more_actions").requireView().findViewById(actions[i]).performClick();
            idle();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertNull(fm.findFragmentByTag("more_actions"));
        }

        // Leaving before the server copy arrives: its reply is dropped.
        synchronized (store) {
            // A second detail screen for the same intent is built and destroyed while the store is
            // locked, so its detail fetch can only be answered after it is destroyed.
            Robolectric.buildActivity(VideoDetailActivity.class, detail.getIntent()).setup().pause().stop().destroy();
        }
        idleForReplies();
    }
}
