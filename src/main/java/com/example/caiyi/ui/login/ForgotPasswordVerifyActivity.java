/*
 * Collects a mobile number and a verification code for a password reset. Requesting a code first
 * validates the number and disables the button while the request runs. On success the button stays
 * disabled through a 60-second countdown. Continuing forwards the mobile and code as extras to
 * SetNewPasswordActivity.
 */
package com.example.caiyi.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.EditText;
import android.widget.TextView;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.AuthRepository;
import com.example.caiyi.utils.InsetsUtils;

import java.util.regex.Pattern;

public class ForgotPasswordVerifyActivity extends BaseActivity {
    /**
     * Accepts 11 digits that start with 1 and have a second digit from 3 to 9, so 13812345678
     * passes and 12812345678 fails.
     */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");
    private final AuthRepository repository = new AuthRepository();
    private EditText mobileInput;
    private EditText codeInput;
    private TextView codeButton;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password_verify);
        InsetsUtils.applyTopInset(findViewById(R.id.reset_toolbar));
        InsetsUtils.applyBottomInset(findViewById(R.id.reset_root));
        mobileInput = findViewById(R.id.et_mobile);
        codeInput = findViewById(R.id.et_code);
        codeButton = findViewById(R.id.btn_code);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        codeButton.setOnClickListener(v -> sendCode());
        findViewById(R.id.btn_next).setOnClickListener(v -> next());
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            // Cancelling stops pending ticks from updating the button after the activity is
            // destroyed.
            timer.cancel();
        }
        super.onDestroy();
    }

    private void sendCode() {
        String mobile = text(mobileInput);
        if (mobile.isEmpty()) {
            toast("请输入手机号");
            return;
        }
        if (!MOBILE_PATTERN.matcher(mobile).matches()) {
            toast("请输入正确的手机号");
            return;
        }
        // Disabled before the request so repeated taps do not send several codes; it is re-enabled
        // here on failure, or by the timer's onFinish after success.
        codeButton.setEnabled(false);
        UiExecutor.run(() -> repository.sendCode(mobile, "reset_password"), success -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (success) {
                startTimer();
            } else {
                codeButton.setEnabled(true);
                toast("验证码发送失败，请稍后重试");
            }
        });
    }

    private void startTimer() {
        timer = new CountDownTimer(60_000L, 1_000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division gives whole seconds left; for example, 45,300 ms left shows
                // 45s.
                codeButton.setText(millisUntilFinished / 1_000L + "s");
                codeButton.setTextColor(getColor(R.color.color_text_weak));
            }

            @Override
            public void onFinish() {
                codeButton.setEnabled(true);
                codeButton.setText("获取验证码");
                codeButton.setTextColor(getColor(R.color.color_primary));
            }
        }.start();
    }

    private void next() {
        String mobile = text(mobileInput);
        if (mobile.isEmpty()) {
            toast("请输入手机号");
            return;
        }
        // Only emptiness is checked here; this screen does not check the number pattern or the
        // code itself.
        if (text(codeInput).isEmpty()) {
            toast("请输入验证码");
            return;
        }
        Intent intent = new Intent(this, SetNewPasswordActivity.class);
        intent.putExtra("mobile", mobile);
        intent.putExtra("code", text(codeInput));
        startActivity(intent);
    }

    /**
     * Returns the trimmed text, or empty text when the field's content is null.
     */
    private String text(EditText editText) {
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }
}
