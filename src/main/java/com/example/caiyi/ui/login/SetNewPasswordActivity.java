/*
 * Collects a new password during the reset flow and passes the mobile and code extras from its
 * intent on to ConfirmNewPasswordActivity, together with the chosen password. A TextWatcher
 * re-runs updateRules on every edit to redraw a four-item checklist and a strength label. next()
 * applies the same four rules through valid() before moving on.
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
import com.example.caiyi.utils.InsetsUtils;

public class SetNewPasswordActivity extends BaseActivity {

    private String mobile;
    private String code;
    private EditText passwordInput;
    private TextView strengthText;
    private TextView ruleLength;
    private TextView ruleLetter;
    private TextView ruleDigit;
    private TextView ruleSpecial;
    private boolean visible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_new_password);
        InsetsUtils.applyTopInset(findViewById(R.id.reset_toolbar));
        InsetsUtils.applyBottomInset(findViewById(R.id.reset_root));
        // Either extra may be null if absent; both are passed along unchanged.
        mobile = getIntent().getStringExtra("mobile");
        code = getIntent().getStringExtra("code");

        passwordInput = findViewById(R.id.et_password);
        strengthText = findViewById(R.id.txt_strength);
        ruleLength = findViewById(R.id.rule_length);
        ruleLetter = findViewById(R.id.rule_letter);
        ruleDigit = findViewById(R.id.rule_digit);
        ruleSpecial = findViewById(R.id.rule_special);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_eye).setOnClickListener(v -> togglePassword((ImageView) v));
        findViewById(R.id.btn_next).setOnClickListener(v -> next());
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sees the raw text including surrounding spaces, whereas next() validates the
                // trimmed text.
                updateRules(s.toString());
            }
            @Override public void afterTextChanged(Editable s) { }
        });
    }

    private void next() {
        String password = text();
        if (password.isEmpty()) {
            toast("请输入新密码");
            return;
        }
        if (!valid(password)) {
            toast("密码需为 8-16 位，包含字母、数字和特殊字符");
            return;
        }
        Intent intent = new Intent(this, ConfirmNewPasswordActivity.class);
        intent.putExtra("mobile", mobile);
        intent.putExtra("code", code);
        intent.putExtra("newPassword", password);
        startActivity(intent);
    }

    private void updateRules(String password) {
        boolean length = password.length() >= 8 && password.length() <= 16;
        boolean letter = password.matches(".*[A-Za-z].*");
        boolean digit = password.matches(".*\\d.*");
        // Any character other than an ASCII letter or digit counts as special, including spaces
        // and non-Latin characters.
        boolean special = password.matches(".*[^A-Za-z0-9].*");
        setRule(ruleLength, length, "长度为 8-16 位");
        setRule(ruleLetter, letter, "包含字母");
        setRule(ruleDigit, digit, "包含数字");
        setRule(ruleSpecial, special, "包含特殊字符");
        // Strong needs letter, digit and special plus at least 8 characters, even when there are
        // more than 16. Letter and digit alone give medium, e.g. abc123. Anything else is weak,
        // e.g. abc! with no digit.
        int score = (letter ? 1 : 0) + (digit ? 1 : 0) + (special ? 1 : 0);
        if (score >= 3 && password.length() >= 8) {
            strengthText.setText("强");
        } else if (letter && digit) {
            strengthText.setText("中");
        } else {
            strengthText.setText("弱");
        }
    }

    private void setRule(TextView view, boolean ok, String text) {
        // Marks a met rule with a check mark and the primary color, and an unmet one with a circle
        // and the weak text color.
        view.setText((ok ? "✓  " : "○  ") + text);
        view.setTextColor(getColor(ok ? R.color.color_primary : R.color.color_text_weak));
    }

    private boolean valid(String password) {
        // Requires all four checklist rules at once; for example, abcd1234 fails for lacking a
        // special character, and a 17-character password fails on length.
        return password.length() >= 8 && password.length() <= 16
                && password.matches(".*[A-Za-z].*")
                && password.matches(".*\\d.*")
                && password.matches(".*[^A-Za-z0-9].*");
    }

    private void togglePassword(ImageView icon) {
        visible = !visible;
        passwordInput.setTransformationMethod(visible
                ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        icon.setImageResource(visible ? R.drawable.ic_eye : R.drawable.ic_eye_off);
        // Moves the cursor back to the end after the display mode changes.
        passwordInput.setSelection(passwordInput.length());
    }

    private String text() {
        return passwordInput.getText() == null ? "" : passwordInput.getText().toString().trim();
    }
}
