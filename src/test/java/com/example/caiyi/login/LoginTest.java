/*
 * Drives code login and password login through LoginActivity against the store. Bad input is
 * checked in a fixed order: protocol consent first, then phone format, then code or password
 * length, and only then the backend. A refused login must leave UserSession empty. A successful
 * login finishes the activity and stores a token that the store maps back to the user.
 */
package com.example.caiyi.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.ui.login.LoginActivity;
import com.example.caiyi.utils.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

public class LoginTest extends AppTestBase {

    @Test
    public void codeLoginFromMineShowsTheProfile() {
        // MainActivity is kept in a controller so it can be paused while login is in front and
        // resumed afterwards, which reloads the profile.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        click(main.get(), R.id.nav_mine);
        click(main.get(), R.id.avatar);
        LoginActivity login = next(LoginActivity.class);
        main.pause().stop();

        EditText phone = login.findViewById(R.id.form_code).findViewById(R.id.et_phone);
        EditText code = login.findViewById(R.id.et_code);
        // The phone has 10 digits, but consent is checked first, so the first toast asks for
        // agreement.
        phone.setText("1380000000");
        click(login, R.id.btn_login_code);
        assertEquals("请先同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast());
        click(login, R.id.check_protocol);
        click(login, R.id.btn_login_code);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        phone.setText("13800000002");
        click(login, R.id.btn_get_code);
        waitForToast("验证码已发送");
        // lastSmsCode returns the code the store recorded for this mobile and the "login" purpose.
        String sent = store.lastSmsCode("13800000002", "login");
        code.setText("12345");
        click(login, R.id.btn_login_code);
        // A 5-digit code is refused locally, before any request.
        assertEquals("请输入6位验证码", ShadowToast.getTextOfLatestToast());
        // Picks a six-digit code that is sure to differ from the one sent, so the backend has to
        // refuse it.
        code.setText("000000".equals(sent) ? "111111" : "000000");
        click(login, R.id.btn_login_code);
        waitForToast("登录失败，请检查账号信息");
        assertFalse(UserSession.isLoggedIn(app()));

        code.setText(sent);
        click(login, R.id.btn_login_code);
        waitForToast("登录成功");
        assertTrue(login.isFinishing());
        // The saved token resolves in the store to user 10002, the owner of this mobile.
        assertEquals(10002L, store.userByToken(UserSession.getToken()).id);

        // Resuming the main screen makes it load the signed-in profile, and the stats are compared
        // with values computed from the store.
        main.start().resume();
        waitUntil("profile", () -> "阿木".equals(text(main.get(), R.id.profile_name)));
        Store.User user = store.users.get(10002L);
        assertEquals("13800000002", text(main.get(), R.id.profile_id));
        assertEquals(user.followings.size() + "\n关注", text(main.get(), R.id.stat_follow));
        assertEquals(store.works(10002L, true).size() + "\n作品", text(main.get(), R.id.stat_work));
    }

    @Test
    public void passwordLogin() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.tab_password);
        click(login, R.id.check_protocol);
        EditText phone = login.findViewById(R.id.form_password).findViewById(R.id.et_phone);
        EditText password = login.findViewById(R.id.et_password);
        phone.setText("13800000001");
        // Five characters, so the length check refuses it before any request.
        password.setText("abc12");
        click(login, R.id.btn_login_password);
        assertEquals("密码不能低于6位", ShadowToast.getTextOfLatestToast());
        // Long enough to pass local checks, but the backend rejects it.
        password.setText("abc12345?");
        click(login, R.id.btn_login_password);
        waitForToast("登录失败，请检查账号信息");
        assertFalse(UserSession.isLoggedIn(app()));

        password.setText(PASSWORD);
        click(login, R.id.btn_login_password);
        waitForToast("登录成功");
        assertTrue(login.isFinishing());
        assertEquals(10001L, UserSession.getCurrentUserId(app()));
        assertEquals(10001L, store.userByToken(UserSession.getToken()).id);
        assertEquals("小彩", UserSession.getUserProfile(app()).nickname);
    }
}
