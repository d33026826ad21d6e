/*
 * Shows the shared placeholder layout with a fixed forgot-password title and a no-data message;
 * the only action is the back button, which finishes the activity.
 */
package com.example.caiyi.ui.login;

import android.os.Bundle;
import android.widget.TextView;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.utils.InsetsUtils;

public class ForgotPasswordActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_placeholder);
        // Only the top inset is applied, and only to the toolbar.
        InsetsUtils.applyTopInset(findViewById(R.id.placeholder_toolbar));
        TextView title = findViewById(R.id.placeholder_title);
        title.setText("忘记密码");
        TextView content = findViewById(R.id.placeholder_content);
        content.setText("暂无数据");
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }
}
