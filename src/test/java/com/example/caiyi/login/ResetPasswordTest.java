/*
 * Covers the forgotten-password flow: ForgotPasswordVerifyActivity sends and checks an SMS code,
 * SetNewPasswordActivity enforces the password rules, and ConfirmNewPasswordActivity compares the
 * second entry and submits the reset. Each screen hands mobile, code and the new password to the
 * next through intent extras. The flow test then logs in with the new password and shows that the
 * old one stops working. The other two tests start a later screen directly with hand-built extras
 * to check its rules alone.
 */
package com.example.caiyi.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.R;
import com.example.caiyi.repository.AuthRepository;
import com.example.caiyi.ui.login.ConfirmNewPasswordActivity;
import com.example.caiyi.ui.login.ForgotPasswordVerifyActivity;
import com.example.caiyi.ui.login.LoginActivity;
import com.example.caiyi.ui.login.ResetPasswordSuccessActivity;
import com.example.caiyi.ui.login.SetNewPasswordActivity;
import com.example.caiyi.utils.UserSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ResetPasswordTest extends AppTestBase {
    /**
     * This mobile belongs to user 10003, as the final login shows.
     */
    private static final String MOBILE = "13800000003";
    /**
     * The single toast shown for any password that breaks a rule.
     */
    private static final String RULES = "密码需为 8-16 位，包含字母、数字和特殊字符";

    @Test
    public void forgottenPasswordIsResetAndLogsIn() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.btn_forgot_password);
        ForgotPasswordVerifyActivity verify = next(ForgotPasswordVerifyActivity.class);
        click(verify, R.id.btn_code);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) verify.findViewById(R.id.et_mobile)).setText(MOBILE);
        click(verify, R.id.btn_code);
        // The send is asynchronous, so the test waits until the store holds a reset_password code
        // for the mobile.
        waitUntil("code sent", () -> store.lastSmsCode(MOBILE, "reset_password") != null);
        ((EditText) verify.findViewById(R.id.et_code)).setText(store.lastSmsCode(MOBILE, "reset_password"));
        click(verify, R.id.btn_next);

        SetNewPasswordActivity set = next(SetNewPasswordActivity.class);
        EditText password = set.findViewById(R.id.et_password);
        password.setText("abc12345");
        // For "abc12345" the special-character rule is shown as not yet met.
        assertEquals("○  包含特殊字符", text(set, R.id.rule_special));
        click(set, R.id.btn_next);
        assertEquals(RULES, ShadowToast.getTextOfLatestToast());
        password.setText("New#Pass2024");
        assertEquals("强", text(set, R.id.txt_strength));
        click(set, R.id.btn_next);

        ConfirmNewPasswordActivity confirm = next(ConfirmNewPasswordActivity.class);
        EditText again = confirm.findViewById(R.id.et_confirm);
        again.setText("New#Pass2025");
        click(confirm, R.id.btn_next);
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        again.setText("New#Pass2024");
        assertEquals("两次密码一致", text(confirm, R.id.txt_match));
        click(confirm, R.id.btn_next);
        // The reset request runs in the background; peek waits for the next screen without taking
        // it from the queue that next() reads.
        waitUntil("success page", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("New#Pass2024", store.userByMobile(MOBILE).password);

        ResetPasswordSuccessActivity success = next(ResetPasswordSuccessActivity.class);
        click(success, R.id.btn_login);
        login = next(LoginActivity.class);
        click(login, R.id.tab_password);
        click(login, R.id.check_protocol);
        ((EditText) login.findViewById(R.id.form_password).findViewById(R.id.et_phone)).setText(MOBILE);
        ((EditText) login.findViewById(R.id.et_password)).setText("New#Pass2024");
        click(login, R.id.btn_login_password);
        waitForToast("登录成功");
        assertEquals(10003L, UserSession.getCurrentUserId(app()));
        // The old PASSWORD no longer logs in, and passwordLogin answers null.
        assertNull(new AuthRepository().passwordLogin(MOBILE, PASSWORD));
    }

    @Test
    public void newPasswordRules() {
        // The screen is launched directly with a made-up code, which it only passes along.
        Intent intent = new Intent(app(), SetNewPasswordActivity.class).putExtra("mobile", MOBILE).putExtra("code", "123456");
        SetNewPasswordActivity set = launch(SetNewPasswordActivity.class, intent);
        EditText password = set.findViewById(R.id.et_password);
        click(set, R.id.btn_next);
        assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());
        // Rejected: 7 characters, 17 characters, no digit, no letter, and a value with surrounding
        // spaces.
        for (String bad : new String[]{"ab1!xyz", "abcdefgh1!abcdefg", "abcdefgh!", "12345678!", " abc123! "}) {
            // Clearing toasts first means a toast left from an earlier value can't satisfy the
            // assertion.
            ShadowToast.reset();
            password.setText(bad);
            click(set, R.id.btn_next);
            assertEquals(bad, RULES, ShadowToast.getTextOfLatestToast());
            // getNextStartedActivity takes the started intent off the queue, so each value sees
            // only what its own click started.
            assertNull(bad, shadowOf(app()).getNextStartedActivity());
        }
        // The lengths 8 and 16 are both accepted, and CJK characters satisfy the special-character
        // rule.
        for (String good : new String[]{"abc1234!", "abcdefgh1234567!", "密码abc123"}) {
            password.setText(good);
            click(set, R.id.btn_next);
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertNotNull(good, started);
            assertEquals(good, started.getStringExtra("newPassword"));
            assertEquals("123456", started.getStringExtra("code"));
        }
    }

    @Test
    public void resetWithAWrongCodeIsRefused() {
        // A real code is sent first so that "wrong" is chosen to differ from it.
        new AuthRepository().sendCode(MOBILE, "reset_password");
        String wrong = "000000".equals(store.lastSmsCode(MOBILE, "reset_password")) ? "111111" : "000000";
        Intent intent = new Intent(app(), ConfirmNewPasswordActivity.class).putExtra("mobile", MOBILE)
                .putExtra("code", wrong).putExtra("newPassword", "New#Pass2024");
        ConfirmNewPasswordActivity confirm = launch(ConfirmNewPasswordActivity.class, intent);
        ((EditText) confirm.findViewById(R.id.et_confirm)).setText("New#Pass2024");
        click(confirm, R.id.btn_next);
        waitForToast("密码重置失败，请稍后重试");
        assertNull(shadowOf(app()).getNextStartedActivity());
        // After the refused reset the stored password is still the seeded PASSWORD.
        assertEquals(PASSWORD, store.userByMobile(MOBILE).password);
    }
}
