/*
 * Checks the Mine tab in guest state and then for a signed-in user whose store record is changed
 * directly. Pausing and resuming the activity, or switching tabs away and back, makes it reload
 * the profile. Clicks on the avatar and wallet card lead to login for a guest and to the profile
 * and wallet screens once signed in.
 */
package com.example.caiyi.mine;

import static org.junit.Assert.assertEquals;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.ui.login.LoginActivity;
import com.example.caiyi.ui.profile.UserProfileActivity;
import com.example.caiyi.ui.recharge.WalletActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.Store;

public class MineTest extends AppTestBase {

    @Test
    public void mineTabShowsGuestThenTheSignedInUser() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        click(main, R.id.nav_mine);
        assertEquals("未登录", text(main, R.id.profile_name));
        assertEquals("点击头像登录", text(main, R.id.profile_id));
        assertEquals("0\n粉丝", text(main, R.id.stat_fans));
        assertEquals("0", text(main, R.id.wallet_balance));
        // As a guest, the avatar and the wallet card both lead to LoginActivity.
        click(main, R.id.avatar);
        next(LoginActivity.class);
        click(main, R.id.wallet_card);
        next(LoginActivity.class);

        Store.User user = login("13800000001");
        // The store is changed under its lock; one added fan on top of the seeded two gives the 3
        // fans checked below.
        synchronized (store) {
            user.coinBalance = 980;
            user.fans.add(10004L);
        }
        controller.pause().resume();
        // 980 is shown as is, while 12345 later becomes "1.2w".
        waitUntil("profile", () -> "980".equals(text(main, R.id.wallet_balance)));
        assertEquals("小彩", text(main, R.id.profile_name));
        assertEquals("13800000001", text(main, R.id.profile_id));
        assertEquals("1\n关注", text(main, R.id.stat_follow));
        assertEquals("3\n粉丝", text(main, R.id.stat_fans));
        assertEquals(store.works(10001L, true).size() + "\n作品", text(main, R.id.stat_work));
        assertEquals(store.likesReceived(10001L) + "\n获赞", text(main, R.id.stat_like));

        synchronized (store) {
            user.coinBalance = 12345;
        }
        // Leaving the tab and coming back reloads the balance without a pause and resume.
        click(main, R.id.nav_message);
        click(main, R.id.nav_mine);
        waitUntil("new balance", () -> "1.2w".equals(text(main, R.id.wallet_balance)));
        click(main, R.id.avatar);
        // Once signed in, the avatar opens the user's own profile, passing 10001 as user_id.
        assertEquals(10001L, next(UserProfileActivity.class).getIntent().getLongExtra("user_id", 0));
        click(main, R.id.wallet_card);
        next(WalletActivity.class);
    }
}
