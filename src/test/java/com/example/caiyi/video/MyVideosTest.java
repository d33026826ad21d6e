/*
 * Likes two videos through the repository before the app starts, then opens both lists from the
 * Mine tab's quick entries. For each list it waits for the RecyclerView to fill, checks the row
 * texts, and checks that tapping a row opens VideoDetailActivity with the right extras. It then
 * logs in as a user with no works and no likes and checks both screens' empty-state messages.
 * quickEntry finds an entry by its label, and waitForEmpty returns the empty view's message once
 * it shows.
 */
package com.example.caiyi.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.repository.VideoInteractionRepository;
import com.example.caiyi.ui.video.VideoDetailActivity;
import com.example.caiyi.ui.video.VideoLikeListActivity;
import com.example.caiyi.ui.video.VideoWorksListActivity;
import com.example.caiyi.widget.GlobalEmptyStateView;

import org.junit.Test;

/** J16: Mine → 我的作品 / 我的点赞, each row opening the video detail; empty lists for a user with none. */
public class MyVideosTest extends AppTestBase {

    @Test
    public void mineOpensMyWorksAndMyLikes() {
        login("13800000001");
        VideoInteractionRepository likes = new VideoInteractionRepository();
        // With video 2 already liked, these two likes make three; the list below shows the newest
        // like first: 9, then 14, then 2.
        assertTrue(likes.likeVideo("14", true));
        assertTrue(likes.likeVideo("9", true));
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.nav_mine);

        quickEntry(main, "我的作品").performClick();
        VideoWorksListActivity worksScreen = next(VideoWorksListActivity.class);
        RecyclerView works = worksScreen.findViewById(R.id.video_works_list);
        // The lists load asynchronously, so the row count is polled; the user's five works come
        // newest first.
        waitUntil("works", () -> works.getAdapter().getItemCount() == 5);
        View newest = rowOf(works, 0);
        assertEquals("爆笑配音", text(newest, R.id.tv_title));
        assertEquals("00:02", text(newest, R.id.tv_duration));
        assertEquals("1597", text(newest, R.id.tv_play_count));
        View oldest = rowOf(works, 4);
        assertEquals("猫咪的迷惑行为", text(oldest, R.id.tv_title));
        assertEquals("2", text(oldest, R.id.tv_like_count));
        assertEquals("2", text(oldest, R.id.tv_comment_count));
        oldest.performClick();
        VideoDetailActivity detail = next(VideoDetailActivity.class);
        // The row passes the video id as a string extra, and the oldest work is video 1.
        assertEquals("1", detail.getIntent().getStringExtra(VideoDetailActivity.EXTRA_VIDEO_ID));
        assertEquals("猫咪的迷惑行为", text(detail, R.id.tv_title));
        assertEquals("2", text(detail, R.id.tv_like_count));
        // The follow button is hidden on the viewer's own video.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_follow).getVisibility());

        quickEntry(main, "我的点赞").performClick();
        VideoLikeListActivity likedScreen = next(VideoLikeListActivity.class);
        RecyclerView liked = likedScreen.findViewById(R.id.video_like_list);
        waitUntil("liked", () -> liked.getAdapter().getItemCount() == 3);
        assertEquals("古镇夜景", text(rowOf(liked, 0), R.id.tv_title));
        assertEquals("家常炒饭", text(rowOf(liked, 1), R.id.tv_title));
        assertEquals("一碗热汤面", text(rowOf(liked, 2), R.id.tv_title));
        // The no-more footer shows under a filled list, and the end of the test checks it stays
        // hidden when the list is empty.
        assertEquals(View.VISIBLE, likedScreen.findViewById(R.id.tv_no_more).getVisibility());
        rowOf(liked, 1).performClick();
        detail = next(VideoDetailActivity.class);
        assertEquals("14", detail.getIntent().getStringExtra(VideoDetailActivity.EXTRA_VIDEO_ID));
        // A row from the liked list also passes liked as true.
        assertTrue(detail.getIntent().getBooleanExtra(VideoDetailActivity.EXTRA_LIKED, false));
        assertEquals("家常炒饭", text(detail, R.id.tv_title));
        assertEquals("@阿木", text(detail, R.id.tv_author));
        assertEquals("1", text(detail, R.id.tv_like_count));

        login("13800000004"); // no works, no likes
        // launch opens each screen directly instead of going through the Mine tab.
        VideoWorksListActivity noWorks = launch(VideoWorksListActivity.class);
        assertEquals("你还没有作品~", waitForEmpty(noWorks.findViewById(R.id.empty_view)));
        VideoLikeListActivity noLikes = launch(VideoLikeListActivity.class);
        assertEquals("暂时还没有点赞作品~", waitForEmpty(noLikes.findViewById(R.id.empty_view)));
        assertEquals(View.GONE, noLikes.findViewById(R.id.tv_no_more).getVisibility());
    }

    /**
     * Matches each quick entry by the text of its second child and returns the entry for the
     * caller to click; if no label matches, it throws an AssertionError.
     */
    private static View quickEntry(MainActivity main, String label) {
        ViewGroup box = main.findViewById(R.id.mine_quick);
        for (int i = 0; i < box.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) box.getChildAt(i);
            if (label.equals(((TextView) item.getChildAt(1)).getText().toString())) return item;
        }
        throw new AssertionError("no entry " + label);
    }

    /**
     * Waits until the empty view is visible, then returns the text of its second child, which is
     * the message.
     */
    private static String waitForEmpty(GlobalEmptyStateView empty) {
        waitUntil("empty view", () -> empty.getVisibility() == View.VISIBLE);
        return ((TextView) empty.getChildAt(1)).getText().toString();
    }
}
