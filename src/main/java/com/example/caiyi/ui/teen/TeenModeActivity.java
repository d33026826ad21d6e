/*
 * Status screen for teen mode, whose on/off flag lives in TeenModeStorage. The action button opens
 * TeenModePasswordActivity in close mode when the flag is on and in open mode when it is off. The
 * password screen changes the stored flag, and onResume reads it again, so coming back here
 * updates the status label, its color and the button text.
 */
package com.example.caiyi.ui.teen;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.utils.InsetsUtils;

public class TeenModeActivity extends BaseActivity {
    private TextView statusText;
    private TextView actionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teen_mode);
        getWindow().setNavigationBarColor(getColor(R.color.teen_bg));
        InsetsUtils.applyTopInset(findViewById(R.id.teen_toolbar));
        InsetsUtils.applyBottomInset(findViewById(R.id.teen_bottom_area));
        statusText = findViewById(R.id.tv_teen_status);
        actionButton = findViewById(R.id.btn_teen_action);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // The mode is read when the button is clicked, not cached, so it matches the stored flag
        // even if the flag changed after the screen was drawn.
        actionButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, TeenModePasswordActivity.class);
            intent.putExtra(TeenModePasswordActivity.EXTRA_MODE,
                    TeenModeStorage.isOpen(this) ? TeenModePasswordActivity.MODE_CLOSE
                            : TeenModePasswordActivity.MODE_OPEN);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate is what picks up a change the password screen
        // made before it finished.
        refreshState();
    }

    private void refreshState() {
        boolean open = TeenModeStorage.isOpen(this);
        statusText.setText(open ? "已开启  ›" : "未开启  ›");
        statusText.setTextColor(getColor(open ? R.color.teen_primary : R.color.teen_text_second));
        actionButton.setText(open ? "关闭未成年模式" : "开启未成年模式");
    }
}
