/*
 * Without login, opens the author's page from the newest feed item's avatar and checks the header,
 * counts and works grid. A follow tap while logged out goes to login and leaves the author's fans
 * unchanged. After login, the test follows and unfollows, checking the author's fans set in the
 * store. Finally it opens a work and checks the extras passed to the detail screen.
 */
package com.example.caiyi.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.ui.login.LoginActivity;
import com.example.caiyi.ui.profile.UserProfileActivity;
import com.example.caiyi.ui.video.VideoDetailActivity;

import org.junit.Test;

import java.util.Set;

/** J6: a feed author's page, with follow / unfollow and the works grid. */
public class UserProfileTest extends AppTestBase {

    @Test
    public void feedAvatarOpensTheAuthorsPage() {
        MainActivity main = launch(MainActivity.class);
        RecyclerView feed = main.findViewById(R.id.video_list);
        waitUntil("feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        rowOf(feed, 0).findViewById(R.id.avatar).performClick(); // newest video, by 阿木
        UserProfileActivity page = next(UserProfileActivity.class);
        RecyclerView works = page.findViewById(R.id.work_list);
        // Waits for both the name and all 5 works, since they can arrive separately.
        waitUntil("profile", () -> "阿木".equals(text(page, R.id.tv_profile_name))
                && works.getAdapter().getItemCount() == 5);
        assertEquals("ID： 10002", text(page, R.id.tv_profile_id));
        assertEquals("1", text(page, R.id.tv_follow_count));
        assertEquals("0", text(page, R.id.tv_fans_count));
        assertEquals("# 5 个", text(page, R.id.tv_work_count));
        assertEquals("家常炒饭", text(rowOf(works, 0), R.id.tv_work_title));
        assertEquals("1717 播放", text(rowOf(works, 0), R.id.tv_play_count));
        assertEquals("周末烘焙", text(rowOf(works, 1), R.id.tv_work_title));
        // performClick returns false when no click listener is set, so another user's counts are
        // not clickable.
        assertFalse("someone else's counts open nothing", page.findViewById(R.id.stat_fans_box).performClick());

        TextView follow = page.findViewById(R.id.btn_profile_follow);
        assertEquals("+关注", follow.getText().toString());
        click(page, R.id.btn_profile_follow);
        // A guest tap opens login and sends no follow.
        next(LoginActivity.class);
        Set<Long> fans = store.users.get(10002L).fans;
        assertTrue(fans.isEmpty());

        // Logs in while the page stays open; the next tap uses the new session.
        login("13800000001");
        click(page, R.id.btn_profile_follow);
        // The text flips at once; the wait confirms the store's fans set and the re-enabled
        // button.
        assertEquals("已关注", follow.getText().toString());
        waitUntil("followed", () -> follow.isEnabled() && fans.contains(10001L));
        click(page, R.id.btn_profile_follow);
        assertEquals("+关注", follow.getText().toString());
        waitUntil("unfollowed", () -> follow.isEnabled() && !fans.contains(10001L));

        rowOf(works, 1).performClick();
        VideoDetailActivity detail = next(VideoDetailActivity.class);
        // The second work has video id "11" and carries the author id 10002 along.
        assertEquals("11", detail.getIntent().getStringExtra(VideoDetailActivity.EXTRA_VIDEO_ID));
        assertEquals(10002L, detail.getIntent().getLongExtra(VideoDetailActivity.EXTRA_AUTHOR_ID, 0));
        assertTrue(detail.getIntent().getStringExtra(VideoDetailActivity.EXTRA_VIDEO_URL).endsWith("/media/placeholder.mp4"));
        assertEquals("周末烘焙", text(detail, R.id.tv_title));
    }
}
