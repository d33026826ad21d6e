/*
 * Works from the user's own profile page. It opens the fans list, follows one fan back and
 * unfollows another, then switches to the follow list, unfollows the last followed user and checks
 * the empty state. Each toggle flips the button text at once. The waits then require the button to
 * be enabled again and the store's followings set to have changed, so the request has finished.
 * followings is user 10001's own set in the store, read directly while the app changes it.
 */
package com.example.caiyi.profile;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.ui.profile.FollowFansActivity;
import com.example.caiyi.ui.profile.UserProfileActivity;
import com.example.caiyi.widget.GlobalEmptyStateView;

import org.junit.Test;

import java.util.Set;

/** J15 (from J6's own page): the follow and fans lists, following back and unfollowing from rows. */
public class FollowFansTest extends AppTestBase {

    @Test
    public void ownPageCountsOpenBothLists() {
        login("13800000001");
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.nav_mine);
        click(main, R.id.avatar);
        UserProfileActivity page = next(UserProfileActivity.class);
        waitUntil("own profile", () -> "小彩".equals(text(page, R.id.tv_profile_name)));
        assertEquals("ID： 10001", text(page, R.id.tv_profile_id));
        assertEquals("1", text(page, R.id.tv_follow_count));
        assertEquals("2", text(page, R.id.tv_fans_count));
        // The follow button is hidden on one's own page.
        assertEquals(View.GONE, page.findViewById(R.id.btn_profile_follow).getVisibility());

        click(page, R.id.stat_fans_box);
        FollowFansActivity lists = next(FollowFansActivity.class);
        assertEquals("小彩", text(lists, R.id.tv_follow_title));
        RecyclerView list = lists.findViewById(R.id.user_list);
        // User 10001 starts with two fans: 主播小鹿 (10003, already followed) and 阿木 (10002, not
        // followed).
        waitUntil("fans", () -> list.getAdapter().getItemCount() == 2);
        View deer = rowOf(list, 0);
        View mu = rowOf(list, 1);
        assertEquals("主播小鹿", text(deer, R.id.tv_user_name));
        assertEquals("已关注", text(deer, R.id.btn_follow_user));
        assertEquals("阿木", text(mu, R.id.tv_user_name));
        assertEquals("+ 关注", text(mu, R.id.btn_follow_user));

        Set<Long> followings = store.users.get(10001L).followings;
        toggle(mu);
        // The text changes before the request ends; the wait that follows covers the server side.
        assertEquals("已关注", text(mu, R.id.btn_follow_user));
        waitUntil("follow back", () -> mu.findViewById(R.id.btn_follow_user).isEnabled() && followings.contains(10002L));
        toggle(deer);
        assertEquals("+ 关注", text(deer, R.id.btn_follow_user));
        waitUntil("unfollow", () -> deer.findViewById(R.id.btn_follow_user).isEnabled() && !followings.contains(10003L));

        // After following 10002 back and dropping 10003, 阿木 is the only following left.
        click(lists, R.id.tab_follow);
        waitUntil("followings", () -> list.getAdapter().getItemCount() == 1
                && "阿木".equals(text(rowOf(list, 0), R.id.tv_user_name)));
        View row = rowOf(list, 0);
        assertEquals("已关注", text(row, R.id.btn_follow_user));
        toggle(row);
        waitUntil("unfollow", () -> row.findViewById(R.id.btn_follow_user).isEnabled() && followings.isEmpty());

        // A second tap reloads the tab, which is now empty.
        click(lists, R.id.tab_follow);
        GlobalEmptyStateView empty = lists.findViewById(R.id.empty_view);
        waitUntil("empty list", () -> empty.getVisibility() == View.VISIBLE);
        // The message sits in the empty view's second child.
        assertEquals("暂时还没有关注用户~", ((TextView) empty.getChildAt(1)).getText().toString());
        // The list is hidden as INVISIBLE, not GONE, while the empty view shows.
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    private static void toggle(View row) {
        row.findViewById(R.id.btn_follow_user).performClick();
        idle();
    }
}
