/*
 * Turns teen mode on and off through the Mine tab. It opens the teen screen from the quick-entry
 * row, sets a four-digit PIN, then tries to close with a wrong PIN and then the right one. Each
 * step checks the latest toast, whether the PIN screen finishes, the local TeenModeStorage flag,
 * and the value the backend store keeps for user 10001. The backend value is written
 * asynchronously, so it is polled.
 */
package com.example.caiyi.teen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.ui.teen.TeenModeActivity;
import com.example.caiyi.ui.teen.TeenModePasswordActivity;
import com.example.caiyi.ui.teen.TeenModeStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TeenModeTest extends AppTestBase {

    @Test
    public void openWithPinThenCloseWithTheRightPin() {
        login("13800000001");
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.nav_mine);

        TeenModeActivity teen = openTeenMode(main);
        assertEquals("未开启  ›", text(teen, R.id.tv_teen_status));
        click(teen, R.id.btn_teen_action);
        TeenModePasswordActivity open = next(TeenModePasswordActivity.class);
        assertEquals("设置密码", text(open, R.id.tv_password_title));

        // Two digits are rejected on the device: a toast shows, the screen stays open, and the
        // store gets no entry at all.
        submit(open, "12");
        assertEquals("请输入 4 位密码", ShadowToast.getTextOfLatestToast());
        assertFalse(open.isFinishing());
        assertNull(store.teenMode.get(10001L));

        // A valid PIN finishes the screen at once, and the backend write follows later.
        submit(open, "1234");
        assertEquals("开启成功", ShadowToast.getTextOfLatestToast());
        assertTrue(open.isFinishing());
        waitUntil("teen mode on in the backend", () -> Boolean.TRUE.equals(store.teenMode.get(10001L)));
        // After waiting, the latest toast must still be the success one, so a late failure toast
        // from the sync would fail the test.
        settle();
        assertEquals("a successful sync shows no failure toast", "开启成功", ShadowToast.getTextOfLatestToast());

        // The teen screen is reopened so it reads the new state afresh.
        teen = openTeenMode(main);
        assertEquals("已开启  ›", text(teen, R.id.tv_teen_status));
        assertEquals("关闭未成年模式", text(teen, R.id.btn_teen_action));
        click(teen, R.id.btn_teen_action);
        TeenModePasswordActivity close = next(TeenModePasswordActivity.class);
        assertEquals("关闭未成年模式", text(close, R.id.tv_password_title));

        submit(close, "4321");
        assertEquals("密码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        // A wrong PIN clears the field and keeps teen mode on locally.
        assertEquals("", pin(close).getText().toString());
        assertFalse(close.isFinishing());
        assertTrue(TeenModeStorage.isOpen(app()));

        submit(close, "1234");
        assertEquals("已关闭未成年模式", ShadowToast.getTextOfLatestToast());
        assertTrue(close.isFinishing());
        assertFalse(TeenModeStorage.isOpen(app()));
        waitUntil("teen mode off in the backend", () -> Boolean.FALSE.equals(store.teenMode.get(10001L)));
    }

    /**
     * Sleeps 300 ms of real time so background work can finish, then idles the main looper so
     * anything it posted, such as a toast, is shown; an interrupt fails the test.
     */
    private static void settle() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /**
     * Finds the quick entry whose second child reads 青少年模式, clicks it, and returns the
     * TeenModeActivity it starts; if no entry matches, it fails with an AssertionError.
     */
    private TeenModeActivity openTeenMode(MainActivity main) {
        ViewGroup quick = main.findViewById(R.id.mine_quick);
        for (int i = 0; i < quick.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) quick.getChildAt(i);
            if ("青少年模式".equals(((TextView) item.getChildAt(1)).getText().toString())) {
                item.performClick();
                idle();
                return next(TeenModeActivity.class);
            }
        }
        throw new AssertionError("no 青少年模式 entry");
    }

    /**
     * The editable PIN field is the first child of the password_input container.
     */
    private static EditText pin(TeenModePasswordActivity activity) {
        return (EditText) ((ViewGroup) activity.findViewById(R.id.password_input)).getChildAt(0);
    }

    /**
     * Sets the whole PIN at once, then presses the action button.
     */
    private static void submit(TeenModePasswordActivity activity, String digits) {
        pin(activity).setText(digits);
        click(activity, R.id.btn_password_action);
    }
}
