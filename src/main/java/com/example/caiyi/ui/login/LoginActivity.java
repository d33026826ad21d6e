/*
 * Signs a user in by phone number, using either an SMS verification code or a password, on one
 * screen with two tabs that switchMode toggles. Each login button checks the agreement checkbox
 * and the input locally. submitLogin then runs the chosen AuthRepository call, stores a session
 * that has a non-empty token, fetches the profile and closes with RESULT_OK. The submitting flag
 * spans both asynchronous steps to block repeated submissions. The code button stays disabled from
 * the send request until the 60-second countdown ends or the send fails.
 */
package com.example.caiyi.ui.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.model.AuthSession;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.AuthRepository;
import com.example.caiyi.repository.UserRepository;
import com.example.caiyi.utils.InsetsUtils;
import com.example.caiyi.utils.UserSession;

import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity {

    private final AuthRepository authRepository = new AuthRepository();
    private final UserRepository userRepository = new UserRepository();

    private LinearLayout tabCode;
    private LinearLayout tabPassword;
    private TextView tabCodeText;
    private TextView tabPasswordText;
    private View indicatorCode;
    private View indicatorPassword;
    private LinearLayout formCode;
    private LinearLayout formPassword;
    private EditText codePhone;
    private EditText passwordPhone;
    private EditText codeInput;
    private EditText passwordInput;
    private TextView codeButton;
    private CheckBox protocolCheck;

    /**
     * Countdown shown on the code button after a successful send; it is kept so that a new send or
     * onDestroy can cancel it.
     */
    private CountDownTimer timer;
    private boolean passwordVisible;
    /**
     * True from the moment a login request starts until its failure is reported or the profile
     * step finishes; while it is set, further login taps are ignored.
     */
    private boolean submitting;

    /**
     * Accepts exactly 11 digits that start with 1 and have a second digit from 3 to 9; a 10-digit
     * entry, or one whose second digit is 2, fails.
     */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_dark);
        bindViews();
        InsetsUtils.applyTopInset(findViewById(R.id.login_toolbar));
        InsetsUtils.applyBottomInset(findViewById(R.id.login_root));
        setupProtocolText();
        setupEvents();
        // Opens on the verification-code tab.
        switchMode(true);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running countdown so its ticks stop updating the code button once the screen
        // is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private void bindViews() {
        tabCode = findViewById(R.id.tab_code);
        tabPassword = findViewById(R.id.tab_password);
        tabCodeText = findViewById(R.id.txt_tab_code);
        tabPasswordText = findViewById(R.id.txt_tab_password);
        indicatorCode = findViewById(R.id.indicator_code);
        indicatorPassword = findViewById(R.id.indicator_password);
        formCode = findViewById(R.id.form_code);
        formPassword = findViewById(R.id.form_password);
        // Both forms contain a field with the id et_phone, so each lookup is scoped to its own
        // form container to get two distinct fields.
        codePhone = formCode.findViewById(R.id.et_phone);
        passwordPhone = formPassword.findViewById(R.id.et_phone);
        codeInput = findViewById(R.id.et_code);
        passwordInput = findViewById(R.id.et_password);
        codeButton = findViewById(R.id.btn_get_code);
        protocolCheck = findViewById(R.id.check_protocol);
    }

    private void setupEvents() {
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        tabCode.setOnClickListener(v -> switchMode(true));
        tabPassword.setOnClickListener(v -> switchMode(false));
        codeButton.setOnClickListener(v -> requestCode());
        findViewById(R.id.btn_login_code).setOnClickListener(v -> loginByCode());
        findViewById(R.id.btn_login_password).setOnClickListener(v -> loginByPassword());
        findViewById(R.id.btn_forgot_password).setOnClickListener(v ->
                startActivity(new Intent(this, ForgotPasswordVerifyActivity.class)));
        findViewById(R.id.btn_toggle_password).setOnClickListener(v -> togglePassword((ImageView) v));
    }

    private void switchMode(boolean codeMode) {
        // Forms switch between VISIBLE and GONE, while the indicators use INVISIBLE so the hidden
        // underline still keeps its space in the tab row.
        formCode.setVisibility(codeMode ? View.VISIBLE : View.GONE);
        formPassword.setVisibility(codeMode ? View.GONE : View.VISIBLE);
        indicatorCode.setVisibility(codeMode ? View.VISIBLE : View.INVISIBLE);
        indicatorPassword.setVisibility(codeMode ? View.INVISIBLE : View.VISIBLE);
        tabCodeText.setTextColor(getColor(codeMode ? R.color.login_text_main : R.color.login_text_weak));
        tabPasswordText.setTextColor(getColor(codeMode ? R.color.login_text_weak : R.color.login_text_main));
    }

    private void requestCode() {
        String mobile = text(codePhone);
        if (!isValidMobile(mobile)) {
            toast("请输入正确的手机号");
            return;
        }
        // Disabled before the request so repeated taps cannot send several codes; only the failure
        // branch or the countdown's onFinish turn it back on.
        codeButton.setEnabled(false);
        UiExecutor.run(() -> authRepository.sendCode(mobile), success -> {
            // The result is a Boolean that may be null; null counts as failure, the same as false.
            if (success != null && success) {
                toast("验证码已发送");
                startTimer();
            } else {
                codeButton.setEnabled(true);
                toast("验证码发送失败，请稍后再试");
            }
        });
    }

    private void loginByCode() {
        if (!validateProtocol()) return;
        String mobile = text(codePhone);
        String code = text(codeInput);
        if (!isValidMobile(mobile)) {
            toast("请输入正确的手机号");
            return;
        }
        // The code is checked on trimmed text and must be exactly 6 characters; password login
        // below only needs at least 6.
        if (code.length() != 6) {
            toast("请输入6位验证码");
            return;
        }
        submitLogin(() -> authRepository.mobileLogin(mobile, code));
    }

    private void loginByPassword() {
        if (!validateProtocol()) return;
        String mobile = text(passwordPhone);
        String password = text(passwordInput);
        if (!isValidMobile(mobile)) {
            toast("请输入正确的手机号");
            return;
        }
        if (password.length() < 6) {
            toast("密码不能低于6位");
            return;
        }
        submitLogin(() -> authRepository.passwordLogin(mobile, password));
    }

    private void submitLogin(LoginTask task) {
        // Drops the call while a previous login is still in flight, so a double tap starts only
        // one request.
        if (submitting) {
            return;
        }
        submitting = true;
        UiExecutor.run(task::run, session -> {
            // A session counts as a success only if it carries a non-empty token; otherwise the
            // flag is released so the user can retry.
            if (session == null || session.token == null || session.token.isEmpty()) {
                submitting = false;
                toast("登录失败，请检查账号信息");
                return;
            }
            // The session is stored before the profile request, and the profile step then checks
            // UserSession.isLoggedIn before finishing.
            UserSession.save(this, session);
            refreshCurrentUserAfterLogin();
        });
    }

    private void refreshCurrentUserAfterLogin() {
        UiExecutor.run(userRepository::getProfile, profile -> {
            // Released here rather than in submitLogin, so the guard covers both the login call
            // and the profile request.
            submitting = false;
            if (!UserSession.isLoggedIn(this)) {
                toast("登录状态已失效，请重新登录");
                return;
            }
            // A missing profile does not fail the login; the saved session is enough to finish
            // with RESULT_OK.
            if (profile != null) {
                UserSession.saveProfile(this, profile);
            }
            toast("登录成功");
            setResult(RESULT_OK);
            finishLogin();
        });
    }

    private void finishLogin() {
        // When this screen is the root of its task, MainActivity is started in a fresh, cleared
        // task so the user lands on the main screen; otherwise finishing returns to the caller
        // with RESULT_OK.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    private void startTimer() {
        // Cancels any earlier countdown so two timers never write to the same button.
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 45,500 ms remaining shows as 45s.
                codeButton.setText((millisUntilFinished / 1000) + "s");
                codeButton.setTextColor(getColor(R.color.login_text_weak));
            }

            @Override
            public void onFinish() {
                codeButton.setEnabled(true);
                codeButton.setText("获取验证码");
                codeButton.setTextColor(getColor(R.color.login_accent));
            }
        }.start();
    }

    /**
     * Only the two login paths call this check; sending a code does not require the agreement.
     */
    private boolean validateProtocol() {
        if (!protocolCheck.isChecked()) {
            toast("请先同意用户协议和隐私政策");
            return false;
        }
        return true;
    }

    private boolean isValidMobile(String mobile) {
        return MOBILE_PATTERN.matcher(mobile).matches();
    }

    private String text(EditText editText) {
        // Null text becomes an empty string and surrounding spaces are trimmed, so the checks that
        // use it always get a non-null value.
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    private void togglePassword(ImageView icon) {
        passwordVisible = !passwordVisible;
        passwordInput.setTransformationMethod(passwordVisible
                ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        icon.setImageResource(passwordVisible ? R.drawable.ic_eye : R.drawable.ic_eye_off);
        // Moves the cursor back to the end after the display mode changes.
        passwordInput.setSelection(passwordInput.length());
    }

    private void setupProtocolText() {
        TextView protocol = findViewById(R.id.txt_protocol);
        String text = "我已阅读并同意《用户协议》及《隐私政策》";
        SpannableString spannable = new SpannableString(text);
        setProtocolSpan(spannable, text, "《用户协议》", "用户协议");
        setProtocolSpan(spannable, text, "《隐私政策》", "隐私政策");
        protocol.setText(spannable);
        // LinkMovementMethod is what lets the ClickableSpans receive taps; the transparent
        // highlight hides the tap background.
        protocol.setMovementMethod(LinkMovementMethod.getInstance());
        protocol.setHighlightColor(Color.TRANSPARENT);
    }

    private void setProtocolSpan(SpannableString spannable, String text, String target, String title) {
        // The span covers the first match; in the agreement text the first target spans indices 7
        // to 13 and the second spans 14 to 20.
        int start = text.indexOf(target);
        int end = start + target.length();
        // Returns before setting a span when the target is absent, so a negative start is never
        // used.
        if (start < 0) return;
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                // WebViewActivity shows this title as its heading and uses it in its generated
                // page.
                intent.putExtra("title", title);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link in the accent color without the default underline.
                ds.setColor(getColor(R.color.login_accent));
                ds.setUnderlineText(false);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Lets both login paths hand their repository call to submitLogin, which only needs the
     * resulting AuthSession.
     */
    private interface LoginTask {
        AuthSession run();
    }
}
