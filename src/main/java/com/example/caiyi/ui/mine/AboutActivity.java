/*
 * Shows an about page with a back button. The version line is built from the app_version_name
 * string resource: a value of X is shown as "Version X".
 */
package com.example.caiyi.ui.mine;

import android.os.Bundle;
import android.widget.TextView;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.utils.InsetsUtils;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_dark);
        InsetsUtils.applyTopInset(findViewById(R.id.about_toolbar));
        // Tints the navigation bar with the settings_bg color resource instead of leaving the
        // window default.
        getWindow().setNavigationBarColor(getColor(R.color.settings_bg));
        ((TextView) findViewById(R.id.about_version))
                .setText("Version " + getString(R.string.app_version_name));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }
}
