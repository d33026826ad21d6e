/*
 * Covers failure paths of the profile screens. The first test opens the page of id 99999, which
 * the backend does not know. It expects a placeholder name with zero works, then a follow that
 * fails and puts the button back. It also calls the repository directly to follow the logged-in
 * user itself, which reports false. The second test, with nobody logged in, expects the works
 * request to throw an unauthorized error and start login. It then expects the likes list screen to
 * open login without showing its empty or no-more views.
 */
package com.example.caiyi.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.R;
import com.example.caiyi.network.ApiException;
import com.example.caiyi.repository.ProfileRepository;
import com.example.caiyi.repository.VideoListRepository;
import com.example.caiyi.ui.login.LoginActivity;
import com.example.caiyi.ui.profile.UserProfileActivity;
import com.example.caiyi.ui.video.VideoLikeListActivity;
import com.example.caiyi.utils.UserSession;

import org.junit.Test;

/** The failure paths under J6 / J15 / J16: unknown users, refused follows, and 401 on the own lists. */
public class ProfileRulesTest extends AppTestBase {

    @Test
    public void unknownUserFallsBackAndRefusedFollowRollsBack() {
        login("13800000001");
        Intent intent = new Intent(app(), UserProfileActivity.class).putExtra(UserProfileActivity.EXTRA_USER_ID, 99999L);
        UserProfileActivity page = launch(UserProfileActivity.class, intent);
        waitUntil("fallback", () -> "ID： 99999".equals(text(page, R.id.tv_profile_id))
                && "# 0 个".equals(text(page, R.id.tv_work_count)));
        // The page falls back to the placeholder name "用户" with the requested id.
        assertEquals("用户", text(page, R.id.tv_profile_name));
        assertEquals(View.VISIBLE, page.findViewById(R.id.work_empty).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.work_list).getVisibility());

        click(page, R.id.btn_profile_follow);
        waitForToast("关注失败，请稍后再试");
        // After the failure the button returns to "+关注".
        assertEquals("+关注", text(page, R.id.btn_profile_follow));

        // HTTP 200 with a business code the app does not count as success
        assertFalse(new ProfileRepository().followUser(10001L, true));
        // 10001 is the logged-in user itself; the refused call leaves its single following in
        // place.
        assertEquals(1, store.users.get(10001L).followings.size());
    }

    @Test
    public void guestListsGoToLoginInsteadOfShowingEmpty() {
        // The repository wraps the ApiException in a RuntimeException, so the cause is unwrapped
        // to inspect it.
        ApiException cause = (ApiException) assertThrows(RuntimeException.class,
                () -> new VideoListRepository().getWorks()).getCause();
        assertTrue(cause.isUnauthorized());
        waitUntil("login", () -> shadowOf(app()).getNextStartedActivity() != null);
        // Waiting until this flag clears means the screen below meets a 401 that is not still
        // being handled.
        waitUntil("401 window over", () -> !UserSession.isHandlingUnauthorized());

        VideoLikeListActivity screen = launch(VideoLikeListActivity.class);
        // A one-element array lets the lambda hand the started intent out.
        Intent[] started = new Intent[1];
        waitUntil("login", () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
        // About 200 ms of idling gives any late result the chance to show the empty views, which
        // must still be hidden.
        for (int i = 0; i < 10; i++) {
            idle();
            sleep(20);
        }
        assertEquals(View.GONE, screen.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_no_more).getVisibility());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
