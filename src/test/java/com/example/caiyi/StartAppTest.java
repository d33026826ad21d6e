/*
 * Drives MainActivity from the launcher intent as a guest and checks the first screen: the home
 * tab with the newest videos, the teen mode guide dialog and its button, and bottom navigation
 * between tabs. A second test shows the guide is left out both for a logged-in user and for a
 * guest with teen mode already on. Expected feed contents are read from the shared backend Store,
 * so they follow its data.
 */
package com.example.caiyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.adapter.VideoAdapter;
import com.example.caiyi.ui.home.HomeFragment;
import com.example.caiyi.ui.message.MessageFragment;
import com.example.caiyi.ui.mine.MineFragment;
import com.example.caiyi.ui.publish.PublishVideoActivity;
import com.example.caiyi.ui.teen.TeenModeActivity;
import com.example.caiyi.ui.teen.TeenModeStorage;
import com.example.caiyi.utils.UserSession;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

import java.util.List;

import backend.Store;

public class StartAppTest extends AppTestBase {

    @Test
    public void guestStartsOnHomeFeedSwitchesTabsAndIsOfferedTeenMode() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = launch(MainActivity.class, intent);

        assertTrue(tab(activity) instanceof HomeFragment);
        RecyclerView feed = activity.findViewById(R.id.video_list);
        waitUntil("feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        List<Store.Video> newest = store.feed("all");
        VideoAdapter adapter = (VideoAdapter) feed.getAdapter();
        // The first page holds at most 10 videos: with 14 in the store the adapter shows 10, with
        // 3 it would show 3. Item ids are strings, so the store's numeric ids are compared through
        // String.valueOf.
        assertEquals(Math.min(10, newest.size()), adapter.getItemCount());
        assertEquals(String.valueOf(newest.get(0).id), adapter.getItem(0).id);
        assertEquals(String.valueOf(newest.get(1).id), adapter.getItem(1).id);

        DialogFragment guide = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("teen_mode_guide");
        assertNotNull("teen mode guide", guide);
        // Tapping the guide's positive button opens TeenModeActivity in its off state and removes
        // the guide from the fragment manager.
        guide.getDialog().findViewById(R.id.btn_positive).performClick();
        idle();
        TeenModeActivity teen = next(TeenModeActivity.class);
        assertEquals("未开启  ›", text(teen, R.id.tv_teen_status));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("teen_mode_guide"));

        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        click(activity, R.id.nav_message);
        assertTrue(tab(activity) instanceof MessageFragment);
        click(activity, R.id.nav_mine);
        assertTrue(tab(activity) instanceof MineFragment);
        assertEquals("未登录", text(activity, R.id.profile_name));

        click(activity, R.id.nav_discover);
        // The discover item starts PublishVideoActivity instead of switching tabs, so the selected
        // item and the shown fragment stay on Mine.
        next(PublishVideoActivity.class);
        assertEquals(R.id.nav_mine, nav.getSelectedItemId());
        assertTrue(tab(activity) instanceof MineFragment);

        click(activity, R.id.nav_home);
        assertTrue(tab(activity) instanceof HomeFragment);
    }

    @Test
    public void noTeenModeGuideForLoggedInUserOrWhenTeenModeIsOn() {
        login("13800000001");
        MainActivity loggedIn = launch(MainActivity.class);
        assertNull(loggedIn.getSupportFragmentManager().findFragmentByTag("teen_mode_guide"));

        // Logging out before the second launch leaves teen mode as the only reason for the guide
        // to be absent.
        UserSession.clear(app());
        TeenModeStorage.setOpen(app(), true);
        MainActivity teen = launch(MainActivity.class);
        assertNull(teen.getSupportFragmentManager().findFragmentByTag("teen_mode_guide"));
    }

    private static Fragment tab(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }
}
