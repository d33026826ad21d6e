/*
 * Confirms a new password for a reset. As the user retypes the password, the screen shows whether
 * it matches the one passed in. On a confirmed match it calls AuthRepository.resetPassword with
 * the mobile, the code and both passwords. The mobile, code and new password all arrive as Intent
 * extras. Success opens ResetPasswordSuccessActivity, and failure only shows a toast.
 */
package com.example.caiyi.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.AuthRepository;
import com.example.caiyi.utils.InsetsUtils;

public class ConfirmNewPasswordActivity extends BaseActivity {
    private final AuthRepository repository = new AuthRepository();
    private EditText confirmInput;
    private TextView matchText;
    private String mobile;
    private String code;
    /**
     * Password chosen on the previous screen; both the live hint and the submit check compare
     * against it.
     */
    private String newPassword;
    /**
     * Whether the confirmation field currently shows plain text; it starts false, so the first eye
     * tap reveals the text.
     */
    private boolean visible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_new_password);
        InsetsUtils.applyTopInset(findViewById(R.id.reset_toolbar));
        InsetsUtils.applyBottomInset(findViewById(R.id.reset_root));
        mobile = getIntent().getStringExtra("mobile");
        code = getIntent().getStringExtra("code");
        newPassword = getIntent().getStringExtra("newPassword");
        confirmInput = findViewById(R.id.et_confirm);
        matchText = findViewById(R.id.txt_match);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_eye).setOnClickListener(v -> togglePassword((ImageView) v));
        findViewById(R.id.btn_next).setOnClickListener(v -> next());
        // 输入即校验是否与上一页密码一致
        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so the hint follows the text as typed, before any
                // trimming.
                updateMatch(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void next() {
        String confirm = text();
        // The trimmed text is checked before any request is made: empty input and mismatching
        // input each stop here with a toast.
        if (confirm.isEmpty()) {
            toast("请再次输入新密码");
            return;
        }
        if (!confirm.equals(newPassword)) {
            toast("两次输入的密码不一致");
            return;
        }
        UiExecutor.run(() -> repository.resetPassword(mobile, code, newPassword, confirm), success -> {
            // The result is ignored once the activity is finishing or destroyed, so a closed
            // screen shows no toast and starts no navigation.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (success) {
                startActivity(new Intent(this, ResetPasswordSuccessActivity.class));
            } else {
                toast("密码重置失败，请稍后重试");
            }
        });
    }

    private void updateMatch(String value) {
        // Three states: empty input shows the neutral hint, a match shows the primary color, and
        // anything else shows the mismatch message in the weak color.
        if (value.isEmpty()) {
            matchText.setText("请确保两次输入的密码一致");
            matchText.setTextColor(getColor(R.color.color_text_weak));
        } else if (value.equals(newPassword)) {
            matchText.setText("两次密码一致");
            matchText.setTextColor(getColor(R.color.color_primary));
        } else {
            matchText.setText("两次输入的密码不一致");
            matchText.setTextColor(getColor(R.color.color_text_weak));
        }
    }

    private void togglePassword(ImageView icon) {
        visible = !visible;
        confirmInput.setTransformationMethod(visible
                ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        icon.setImageResource(visible ? R.drawable.ic_eye : R.drawable.ic_eye_off);
        // Keeps the cursor at the end of the text after the transformation method is swapped.
        confirmInput.setSelection(confirmInput.length());
    }

    private String text() {
        return confirmInput.getText() == null ? "" : confirmInput.getText().toString().trim();
    }
}
