/*
 * Shows the end screen of a password reset with three exits. Back simply closes it. The login and
 * home buttons open LoginActivity or MainActivity in a new task that clears the screens left from
 * the reset flow, so pressing back from there does not return to them.
 */
package com.example.caiyi.ui.login;

import android.content.Intent;
import android.os.Bundle;

import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.utils.InsetsUtils;

public class ResetPasswordSuccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_success);
        InsetsUtils.applyTopInset(findViewById(R.id.reset_toolbar));
        InsetsUtils.applyBottomInset(findViewById(R.id.reset_root));

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_login).setOnClickListener(v -> {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });
        findViewById(R.id.btn_home).setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });
    }
}
