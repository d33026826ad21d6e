/*
 * Password step for turning teen mode on or off, chosen by the EXTRA_MODE string in the launching
 * intent. In open mode the entered password is stored and the flag is set. In close mode the
 * password must match the stored one before the flag is cleared. Either way the local change is
 * written first, then pushed to the server through TeenModeRepository, and the activity finishes
 * without waiting for that call.
 */
package com.example.caiyi.ui.teen;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.TeenModeRepository;
import com.example.caiyi.utils.InsetsUtils;

public class TeenModePasswordActivity extends BaseActivity {
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_OPEN = "open";
    public static final String MODE_CLOSE = "close";

    private boolean closeMode;
    private PasswordInputView passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teen_mode_password);
        getWindow().setNavigationBarColor(getColor(R.color.teen_bg));
        InsetsUtils.applyTopInset(findViewById(R.id.password_toolbar));
        // Any extra other than MODE_CLOSE, including a missing one, leads to open mode.
        closeMode = MODE_CLOSE.equals(getIntent().getStringExtra(EXTRA_MODE));
        passwordInput = findViewById(R.id.password_input);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.password_toolbar_title)).setText(closeMode ? "关闭未成年模式" : "设置密码");
        ((TextView) findViewById(R.id.tv_password_title)).setText(closeMode ? "关闭未成年模式" : "设置密码");
        ((TextView) findViewById(R.id.tv_password_subtitle)).setText(closeMode
                ? "请输入密码确认"
                : "设置密码后即可开启未成年模式");
        TextView action = findViewById(R.id.btn_password_action);
        action.setText(closeMode ? "关闭未成年模式" : "开启未成年模式");
        action.setOnClickListener(v -> submit());
    }

    private void submit() {
        String password = passwordInput.getPassword();
        // Input shorter than four characters is rejected before storage is touched; nothing here
        // limits the length to exactly four.
        if (password.length() < 4) {
            Toast.makeText(this, "请输入 4 位密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (closeMode) {
            if (!TeenModeStorage.verifyPassword(this, password)) {
                Toast.makeText(this, "密码错误，请重新输入", Toast.LENGTH_SHORT).show();
                // A wrong password clears the field so the user starts over, and the screen stays
                // open.
                passwordInput.clearPassword();
                return;
            }
            TeenModeStorage.setOpen(this, false);
            syncTeenMode(false);
            Toast.makeText(this, "已关闭未成年模式", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            TeenModeStorage.setPassword(this, password);
            TeenModeStorage.setOpen(this, true);
            syncTeenMode(true);
            Toast.makeText(this, "开启成功", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The server update is best-effort because the flag is already saved locally. Any result other
     * than Boolean.TRUE, null included, only shows a toast saying the local state was kept.
     */
    private void syncTeenMode(boolean enabled) {
        UiExecutor.run(() -> new TeenModeRepository().updateTeenMode(enabled), success -> {
            if (!Boolean.TRUE.equals(success)) {
                Toast.makeText(this, "未成年人模式状态已本地保存，接口同步失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
